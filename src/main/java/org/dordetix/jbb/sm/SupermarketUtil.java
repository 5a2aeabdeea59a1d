package org.dordetix.jbb.sm;

import java.util.Random;

import org.dordetix.jbb.core.generator.ProductGenerator;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.sm.inventory.InventoryFactory;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Helpers shared by the supermarkets and the HQ mirrors of their stock.
 */
public final class SupermarketUtil {

    private SupermarketUtil() {
    }

    /**
     * Makes the starting stock of a supermarket: every generated product, each with a quantity
     * between the configured minimum and maximum. The quantities come from the run's random seed,
     * so every call returns the same stock and an HQ can mirror it without asking the SM.
     */
    public static Inventory createInventory() {
        JbbProperties props = JbbProperties.getInstance();
        Inventory inventory = InventoryFactory.makeInventory(props.getSupermarketInventoryType());
        // A fresh Random on the run's seed gives the same sequence on every call. The quantities
        // also follow the barcode order, so generateBarcodes must keep a fixed order.
        Random random = new Random(props.getRandomSeed());
        int min = props.getMinProductQuantity();
        // Both bounds are inclusive: min 10 and max 20 give range 11, and nextInt yields 0..10, so
        // 10..20. Max below min makes nextInt throw.
        int range = props.getMaxProductQuantity() - min + 1;
        for (long barcode : new ProductGenerator().generateBarcodes()) {
            inventory.moveIn(barcode, min + random.nextInt(range));
        }
        return inventory;
    }
}
