/*
 * Abstract contract test run against each Inventory implementation: the nested subclasses supply
 * LOCKED_RANDOM, RANDOM and PARTITIONED_RANDOM inventories through getInventory, and every test
 * starts from makeInventory, which moves 100 units of barcode 777 into a fresh inventory. The
 * tests require that getQuantity ignores reservations, that moveOut only removes reserved units,
 * that negative quantities throw IllegalArgumentException, and that an unknown barcode makes
 * moveOut, reserve, unreserve and in-flight updates throw IllegalStateException while moveIn adds
 * it. They also cover discounts, in-flight replenish counts, size and a round trip through the
 * serialized byte transport.
 */
package org.dordetix.jbb.sm.inventory;

import java.util.HashSet;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.Transport;
import org.dordetix.jbb.core.comm.transport.TransportFactory;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.sm.discount.Discount;

public abstract class InventoryTest {

    /**
     * Barcode stocked with 100 units by makeInventory, so every test starts with it present.
     */
    private static final long existingBarcode = 777L;
    /**
     * Barcode never moved in by makeInventory, used for the unknown-barcode cases.
     */
    private static final long notExistingBarcode = 999L;
    /**
     * Anonymous Discount reporting the stocked barcode; testSetDiscount expects getDiscount to
     * return this exact instance.
     */
    private static final Discount discountForExisting = new Discount() {
        public long getBarcode() { return existingBarcode; }
    };
    private static final Discount discountForNonExisting = new Discount() {
        public long getBarcode() { return notExistingBarcode; }
    };

    @Test
    public void testInstantiate() {
        makeInventory();
    }

    @Test
    public void testMoveIn() {
        Inventory i = makeInventory();

        int before = i.getQuantity(existingBarcode);
        int diff = i.moveIn(existingBarcode, 1);
        int after = i.getQuantity(existingBarcode);

        // moveIn returns the amount added and getQuantity grows by it: 100 before gives 101 after.
        Assert.assertEquals(1, diff);
        Assert.assertEquals(before + 1, after);
    }

    @Test
    public void testMoveIn_Negative() {
        Inventory i = makeInventory();

        // A negative quantity must raise IllegalArgumentException; reaching fail means the call
        // accepted it.
        try {
            i.moveIn(existingBarcode, -1);
            Assert.fail();
        } catch (IllegalArgumentException e) {}
    }

    @Test
    public void testMoveOut_Unreserved() {
        Inventory i = makeInventory();

        Assert.assertTrue(i.getQuantity(existingBarcode) > 0);
        int before = i.getQuantity(existingBarcode);
        // With nothing reserved, moveOut returns 0 and the count stays at 100, since only reserved
        // units may leave.
        int diff = i.moveOut(existingBarcode, 1);
        int after = i.getQuantity(existingBarcode);
        Assert.assertEquals(0, diff);
        Assert.assertEquals(before, after);
    }

    @Test
    public void testMoveOut_Reserved() {
        Inventory i = makeInventory();

        Assert.assertTrue(i.getQuantity(existingBarcode) > 0);
        int before = i.getQuantity(existingBarcode);
        // Reserving holds a unit without changing getQuantity, so 100 stays 100; only the
        // following moveOut of that reserved unit drops it to 99.
        int resDiff = i.reserve(existingBarcode, 1);
        int resAfter = i.getQuantity(existingBarcode);
        int outDiff = i.moveOut(existingBarcode, 1);
        int outAfter = i.getQuantity(existingBarcode);

        Assert.assertEquals(1, resDiff);
        Assert.assertEquals(1, outDiff);
        Assert.assertEquals(before, resAfter);
        Assert.assertEquals(before - 1, outAfter);
    }

    @Test
    public void testMoveOut_Negative() {
        Inventory i = makeInventory();

        try {
            i.moveOut(existingBarcode, -1);
            Assert.fail();
        } catch (IllegalArgumentException e) {}
    }

    @Test
    public void testReserve_Unreserve() {
        Inventory i = makeInventory();

        int before = i.getQuantity(existingBarcode);
        // A reserve then unreserve round trip returns 1 each time and leaves the quantity at 100
        // throughout.
        int resDiff = i.reserve(existingBarcode, 1);
        int after1 = i.getQuantity(existingBarcode);
        int unresDiff = i.unreserve(existingBarcode, 1);
        int after2 = i.getQuantity(existingBarcode);

        Assert.assertEquals(1, resDiff);
        Assert.assertEquals(1, unresDiff);
        Assert.assertEquals(before, after1);
        Assert.assertEquals(before, after2);
    }

    @Test
    public void testReserve_Negative() {
        Inventory i = makeInventory();

        try {
            i.reserve(existingBarcode, -1);
            Assert.fail();
        } catch (IllegalArgumentException e) {}
    }

    @Test
    public void testUnreserve() {
        Inventory i = makeInventory();

        int before = i.getQuantity(existingBarcode);
        // Unreserving with no prior reservation releases nothing: it returns 0 and the quantity is
        // unchanged.
        int unresDiff = i.unreserve(existingBarcode, 1);
        int after = i.getQuantity(existingBarcode);

        Assert.assertEquals(0, unresDiff);
        Assert.assertEquals(before, after);
    }

    @Test
    public void testUnreserve_Negative() {
        Inventory i = makeInventory();

        try {
            i.unreserve(existingBarcode, -1);
            Assert.fail();
        } catch (IllegalArgumentException e) {}
    }

    @Test
    public void testSerialize() {
        Inventory i = makeInventory();
        TransportFactory.getInstance();
        Transport<Inventory, Data> t = TransportFactory.getByteTransport(TransportType.SERIALIZED);

        // Converts the inventory down to Data and back, then requires the same barcode set, with
        // order ignored through HashSet, and the same quantity for each barcode.
        Inventory newi = t.convertUp(t.convertDown(i));

        Assert.assertEquals(new HashSet<>(i.toList()), new HashSet<>(newi.toList()));
        for(Long l : i.toList()) {
            int orgQuantity = i.getQuantity(l);
            int serQuantity = newi.getQuantity(l);

            Assert.assertEquals(orgQuantity, serQuantity);
        }
    }

    @Test
    public void testSetDiscount() {
        Inventory i = makeInventory();

        i.setDiscount(discountForExisting);

        Discount discount = i.getDiscount(existingBarcode);
        Assert.assertSame(discountForExisting, discount);
    }

    @Test
    public void testSetClearDiscount() {
        Inventory i = makeInventory();

        i.setDiscount(discountForExisting);
        // Clearing with the same discount removes it, so the lookup for its barcode gives null.
        i.clearDiscount(discountForExisting);

        Assert.assertNull(i.getDiscount(existingBarcode));
    }

    @Test
    public void testSize() {
        Inventory i = makeInventory();

        // makeInventory stocked a single barcode, so exactly one unique product is expected.
        Assert.assertEquals(1, i.size());
    }

    @Test
    public void testInflight() {
        Inventory i = makeInventory();

        Assert.assertEquals(0, i.getReplenishInFlightQuantity(existingBarcode));
        // In-flight updates accumulate: 0, then plus 1 gives 1, then plus 9 gives 10.
        i.updateReplenishInFlightQuantity(existingBarcode, 1);
        Assert.assertEquals(1, i.getReplenishInFlightQuantity(existingBarcode));
        i.updateReplenishInFlightQuantity(existingBarcode, 9);
        Assert.assertEquals(10, i.getReplenishInFlightQuantity(existingBarcode));
    }

    @Test
    public void testInflight_NonExistent() {
        Inventory i = makeInventory();

        try {
            // In-flight quantity can only be updated for a barcode already in the inventory.
            i.updateReplenishInFlightQuantity(notExistingBarcode, 1);
            Assert.fail();
        } catch (IllegalStateException e) {}
    }


    @Test
    public void testMoveIn_NonExistent() {
        Inventory i = makeInventory();

        // An unknown barcode reads as quantity 0 rather than throwing, and moveIn of 1 adds it
        // with quantity 1.
        Assert.assertEquals(0, i.getQuantity(notExistingBarcode));
        Assert.assertEquals(1, i.moveIn(notExistingBarcode, 1));
        Assert.assertEquals(1, i.getQuantity(notExistingBarcode));
    }

    @Test
    public void testMoveOut_NonExistent() {
        Inventory i = makeInventory();

        try {
            // Unlike moveIn, moving out an unknown barcode throws IllegalStateException instead of
            // returning 0.
            i.moveOut(notExistingBarcode, 1);
            Assert.fail();
        } catch (IllegalStateException e) {}
    }

    @Test
    public void testReserve_NonExistent() {
        Inventory i = makeInventory();

        try {
            i.reserve(notExistingBarcode, 1);
            Assert.fail();
        } catch (IllegalStateException e) {}
    }

    @Test
    public void testUnreserve_NonExistent() {
        Inventory i = makeInventory();

        try {
            i.unreserve(notExistingBarcode, 1);
            Assert.fail();
        } catch (IllegalStateException e) {}
    }

    /**
     * Each test calls this for its own instance, so no state carries from one test to the next.
     */
    public Inventory makeInventory() {
        Inventory i = getInventory();

        i.moveIn(existingBarcode, 100);

        return i;
    }

    /**
     * Returns a new inventory of the subclass's type; it must hold no barcodes, as testSize
     * expects exactly one after makeInventory.
     */
    public abstract Inventory getInventory();

    /**
     * Each nested subclass binds the whole test set to one InventoryType through InventoryFactory.
     */
    @ComplianceTest
    public static class LockedInventoryTest extends InventoryTest {
        @Override
        public Inventory getInventory() {
            return InventoryFactory.makeInventory(InventoryType.LOCKED_RANDOM);
        }
    }

    @ComplianceTest
    public static class RandomInventoryTest extends InventoryTest {
        @Override
        public Inventory getInventory() {
            return InventoryFactory.makeInventory(InventoryType.RANDOM);
        }
    }

    @ComplianceTest
    public static class PartitionedInventoryTest extends InventoryTest {
        @Override
        public Inventory getInventory() {
            return InventoryFactory.makeInventory(InventoryType.PARTITIONED_RANDOM);
        }
    }
}
