package org.dordetix.jbb.core.purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.dordetix.jbb.core.generator.ProductGenerator;
import org.dordetix.jbb.hq.entity.CustomerProfile;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.random.SpecRandom;

/**
 * Purchase agent that picks barcodes from the array of all generated barcodes; the index
 * distribution is the {@link #random} each subclass sets in its constructor. A purchase has a
 * uniformly random size within the configured bounds and each item a quantity from 1 to the
 * configured maximum.
 */
public abstract class PurchaseAgentArrayBased implements PurchaseAgent {

    /**
     * Replaced as a whole by updateHotness, so readers always see a complete array.
     */
    protected volatile List<Long> barcodes;

    /**
     * Draws indexes into {@link #barcodes}.
     */
    protected SpecRandom random;

    private final int minPurchaseSize;
    private final int maxPurchaseSize;
    private final int maxQuantity;

    protected PurchaseAgentArrayBased() {
        JbbProperties props = JbbProperties.getInstance();
        // Each agent generates its own array; subclasses set random after this constructor runs.
        barcodes = new ProductGenerator().generateBarcodes();
        minPurchaseSize = props.getMinPurchaseSize();
        maxPurchaseSize = props.getMaxPurchaseSize();
        maxQuantity = props.getMaxQuantityNumber();
    }

    protected long getNextBarcode() {
        // The draw must lie in 0..size-1 of the current array; the cast truncates it to int.
        return barcodes.get((int) random.nextLong());
    }

    protected int getNextQuantity() {
        // Gives 1..maxQuantity; maxQuantity must be at least 1, as nextInt(0) throws.
        return 1 + ThreadLocalRandom.current().nextInt(maxQuantity);
    }

    /**
     * The profile is not used: the choice depends on the distribution alone.
     */
    @Override
    public Collection<PurchaseItem> getNextProducts(CustomerProfile profile) {
        int size = getPurchaseSize();
        List<PurchaseItem> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(new PurchaseItem(getNextBarcode(), getNextQuantity()));
        }
        return items;
    }

    @Override
    public int getPurchaseSize() {
        // Both bounds are inclusive: min 2 and max 5 give 2 to 5 items; max below min throws.
        return ThreadLocalRandom.current().nextInt(minPurchaseSize, maxPurchaseSize + 1);
    }

    /**
     * Moves the first newHotSetSize of the hot barcodes to the front of the array, keeping the
     * order of the rest, so distributions biased to low indexes favour them. Barcodes not in the
     * array are ignored.
     */
    @Override
    public void updateHotness(List<Long> hotBarcodes, int newHotSetSize) {
        // Read once so the whole update works on one array even if the field changes meanwhile.
        List<Long> current = barcodes;
        // Only the first newHotSetSize entries count; duplicates are dropped and their order kept.
        Set<Long> hot = new LinkedHashSet<>(hotBarcodes.subList(0, Math.min(newHotSetSize, hotBarcodes.size())));
        Set<Long> known = new HashSet<>();
        List<Long> rest = new ArrayList<>(current.size());
        for (Long barcode : current) {
            if (hot.contains(barcode)) {
                known.add(barcode);
            } else {
                rest.add(barcode);
            }
        }
        // Drops hot barcodes that are not in the array while keeping the hot order.
        hot.retainAll(known);
        List<Long> reordered = new ArrayList<>(hot);
        reordered.addAll(rest);
        // One volatile write publishes the new array. Example: array [1,2,3,4], hot [3,9,1], size
        // 2 gives [3,1,2,4].
        barcodes = reordered;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{products=" + barcodes.size() + ", purchaseSize=" + minPurchaseSize
                + ".." + maxPurchaseSize + ", maxQuantity=" + maxQuantity + "}";
    }
}
