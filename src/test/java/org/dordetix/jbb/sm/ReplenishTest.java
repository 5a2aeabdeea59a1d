/*
 * Drives one SM through ten in-store purchases and then inspects the SupplyProductMessage orders
 * it sent. The SM is built on fake storage and a fake uplink that records outgoing messages. The
 * properties give every product a starting quantity of 20. Each order is checked against the
 * inventory's in-flight quantity for its barcode. JbbProperties is reset afterwards because values
 * set on the shared instance would otherwise stay for later tests.
 */
package org.dordetix.jbb.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.dordetix.jbb.core.Topology;
import org.dordetix.jbb.core.comm.Message;
import org.dordetix.jbb.core.generator.ProductGenerator;
import org.dordetix.jbb.core.threadpools.Tiers;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.sm.tx.request.InStorePurchaseRequest;
import org.dordetix.jbb.sp.tx.request.SupplyProductMessage;
import org.dordetix.jbb.util.JbbProperties;

/**
 * A supermarket reorders a product that runs low once, counting what is already on the way.
 */
public class ReplenishTest {

    @After
    public void tearDown() {
        JbbProperties.reset();
    }

    @Test
    public void lowStockIsReorderedOnceWhileTheDeliveryIsOnTheWay() {
        JbbProperties props = JbbProperties.getInstance();
        props.setPropValue("specjbb.input.number_customers", "100");
        props.setPropValue("specjbb.input.number_products", "100");
        // With min and max both 20, every product starts with exactly 20 units. Any sale therefore
        // puts a product below 20, and the last loop uses < 20 to decide which products should
        // have been ordered.
        props.setPropValue("specjbb.sm.inventory.product.quantity.min", "20");
        props.setPropValue("specjbb.sm.inventory.product.quantity.max", "20");
        props.setPropValue("specjbb.sm.product.order.property.threshold", "100");
        Topology topology = new Topology();
        String smName = topology.getSMnames().iterator().next();
        FakeSMUplink link = new FakeSMUplink(topology.getHQNameForSM(smName), new ProductGenerator().generate());
        SM sm = new SM(new Tiers(), smName, topology.getHQNameForSM(smName), new FakeSupermarketStorage());
        sm.setUplink(link);
        Inventory inventory = sm.getStorage().getInventory();

        for (int i = 0; i < 10; i++) {
            sm.execute(0, new InStorePurchaseRequest(false));
        }
        Set<Long> ordered = new HashSet<>();
        List<Message> messages = link.getMessages();
        for (Message message : messages) {
            if (message instanceof SupplyProductMessage) {
                SupplyProductMessage order = (SupplyProductMessage) message;
                // Set.add returns false for a barcode already seen, so a second order for the same
                // product fails with its barcode in the message.
                assertTrue("ordered twice: " + order.getBarcode(), ordered.add(order.getBarcode()));
                assertEquals(smName, order.getSmName());
                // The order's quantity must equal what the inventory counts as on the way for that
                // barcode, so the reorder has been recorded as in flight.
                assertEquals(order.getQuantity(), inventory.getReplenishInFlightQuantity(order.getBarcode()));
            }
        }
        assertFalse(ordered.isEmpty());
        for (long barcode : inventory.toList()) {
            // A product is ordered exactly when its stock fell below the starting 20. A sold
            // product with no order fails here, and so does an order for an untouched product.
            assertEquals(inventory.getQuantity(barcode) < 20, ordered.contains(barcode));
        }
    }
}
