package org.dordetix.jbb.core.purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.util.random.UniformRandom;

/**
 * Fills a purchase first with the products the customer holds specific coupons for, then with the
 * products advertised to him, and the rest with products picked uniformly from all barcodes.
 */
public class CustomerSpecificPurchaseAgent extends PurchaseAgentArrayBased {

    public CustomerSpecificPurchaseAgent() {
        // The index range is set from the array size at construction.
        random = new UniformRandom(0, barcodes.size());
    }

    @Override
    public Collection<PurchaseItem> getNextProducts(CustomerProfile profile) {
        int size = getPurchaseSize();
        List<PurchaseItem> items = new ArrayList<>(size);
        if (profile != null) {
            // Insertion order puts coupon barcodes first and drops advertised barcodes that repeat
            // them.
            Set<Long> preferred = new LinkedHashSet<>(profile.getBarcodesForSpecificCoupons());
            preferred.addAll(profile.getAdvertisementBarcodes());
            for (Long barcode : preferred) {
                // Preferred barcodes never push the purchase past its drawn size.
                if (items.size() == size) {
                    break;
                }
                items.add(new PurchaseItem(barcode, getNextQuantity()));
            }
        }
        // A null profile, or too few preferred barcodes, leaves the rest to uniform picks.
        while (items.size() < size) {
            items.add(new PurchaseItem(getNextBarcode(), getNextQuantity()));
        }
        return items;
    }
}
