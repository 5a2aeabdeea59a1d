/*
 * Drives an online order through a local backend, from placement to the customer's product
 * ratings, once for in-store pickup and once for shipping. The order helper places purchases at
 * the first SM until one of the wanted kind lands in the HQ storage, puts it back and waits for
 * its receipt. processOrder then sends a processing request for the other kind, checks that the
 * order is still queued, and sends one for its own kind. It waits until each barcode on the
 * receipt has a review score above zero. The run ends by checking that both HQ order queues are
 * empty.
 */
package org.dordetix.jbb.of.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.fixtures.LocalBackend;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.tx.request.OnlineOrderProcessRequest;
import org.dordetix.jbb.sm.entity.InStorePickupOrder;
import org.dordetix.jbb.sm.entity.Order;
import org.dordetix.jbb.sm.tx.request.OnlinePurchaseRequest;

/**
 * The HQ hands the queued online orders to its order fulfilment unit, whose customers then rate
 * the products of their purchase.
 */
public class OrderFulfillmentJobsTest {

    /**
     * Places online orders until one of the wanted kind is queued at the HQ; returns its receipt.
     */
    private static Receipt order(LocalBackend backend, boolean instorePickup) {
        Storage storage = backend.hq.getStorage();
        // An order of the other kind has already been polled out and is dropped; the loop places
        // another purchase, up to ten times.
        for (int placed = 1; placed <= 10; placed++) {
            assertTrue(backend.send(backend.sm(1).getName(), new OnlinePurchaseRequest(false)) instanceof OkResponse);
            Order[] queued = new Order[1];
            // Polling removes the order from storage, so the one-element array keeps it for the
            // kind check and for putting it back; the array also lets the lambda assign it.
            LocalBackend.await("the order is queued", () -> (queued[0] = storage.pollPickupOrder()) != null
                    || (queued[0] = storage.pollShippingOrder()) != null);
            // The two booleans compare equal exactly when the queued order's kind, pickup or not,
            // is the one wanted.
            if (queued[0] instanceof InStorePickupOrder == instorePickup) {
                // Put back, because the poll above took it out of the queue that processing reads
                // from.
                storage.addOrder(queued[0]);
                // The receipt may come after the order.
                Receipt[] receipt = new Receipt[1];
                // The receipt is matched to the order by customer id.
                LocalBackend.await("the receipt is kept", () -> (receipt[0] = storage.getLatestReceipt(
                        r -> r.getCustomerId() == queued[0].getCustomerId())) != null);
                return receipt[0];
            }
        }
        // Reached only when all ten purchases gave an order of the other kind.
        throw new AssertionError("No order of the wanted kind");
    }

    private static void processOrder(boolean instorePickup) {
        // Every customer rates their purchase. The pickup share is 100% for pickup runs and 1%
        // otherwise, so the first order is usually of the wanted kind. Closing the backend ends
        // each run.
        try (LocalBackend backend = new LocalBackend("specjbb.customer.rating.percent", "100",
                "specjbb.onlinepurchase.instore_pickup", instorePickup ? "100" : "1")) {
            HQ hq = backend.hq;
            Receipt receipt = order(backend, instorePickup);
            // Processing orders of the other kind leaves this one queued.
            assertTrue(backend.send(hq.getName(), new OnlineOrderProcessRequest(!instorePickup)) instanceof OkResponse);
            // Polls the queue of this order's kind to prove the earlier request left it there,
            // then puts it back below for the real processing.
            Order queued = instorePickup ? hq.getStorage().pollPickupOrder() : hq.getStorage().pollShippingOrder();
            assertEquals(receipt.getCustomerId(), queued.getCustomerId());
            hq.getStorage().addOrder(queued);
            assertTrue(backend.send(hq.getName(), new OnlineOrderProcessRequest(instorePickup)) instanceof OkResponse);
            // Ratings may come after the OK response, hence the wait; a score above zero for every
            // barcode shows all of them were rated.
            LocalBackend.await("the customer rated the products",
                    () -> receipt.getAllBarcodes().stream().allMatch(b -> hq.getCustomerReviewScore(b) > 0));
            // Both queues are empty, so the processed order was taken off and nothing else stayed
            // queued.
            assertNull(hq.getStorage().pollPickupOrder());
            assertNull(hq.getStorage().pollShippingOrder());
        }
    }

    @Test
    public void inStorePickupOrderIsRatedByItsCustomer() {
        processOrder(true);
    }

    @Test
    public void shippingOrderIsRatedByItsCustomer() {
        processOrder(false);
    }
}
