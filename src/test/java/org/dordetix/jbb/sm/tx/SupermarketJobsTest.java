/*
 * Sends each job a supermarket receives to a LocalBackend and checks its effects on SM stock, the
 * HQ's storage and the HQ's mirror of the stock. The static helpers form the usual check.
 * awaitReceipts waits for the receipts, sold totals one SM's receipt lines by barcode, and
 * assertStockLess compares the SM's stock with its earlier snapshot minus those totals. Effects at
 * the HQ can show up after the job's response, so the tests poll them through LocalBackend.await.
 * Several tests pass property name/value pairs to the backend to steer online purchases between
 * SMs and HQs.
 */
package org.dordetix.jbb.sm.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.fixtures.LocalBackend;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.sm.InstallmentPurchase;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.inventory.Inventory;
import org.dordetix.jbb.sm.tx.request.AdvertisementIssueRequest;
import org.dordetix.jbb.sm.tx.request.AdvertisementRemoveRequest;
import org.dordetix.jbb.sm.tx.request.DiscountIssueRequest;
import org.dordetix.jbb.sm.tx.request.DiscountRemoveRequest;
import org.dordetix.jbb.sm.tx.request.InStorePurchaseRequest;
import org.dordetix.jbb.sm.tx.request.InstallmentPurchaseRequest;
import org.dordetix.jbb.sm.tx.request.OnlinePurchaseRequest;
import org.dordetix.jbb.sm.tx.request.ProductReturnRequest;
import org.dordetix.jbb.sm.tx.response.AdvertisementIssueResponse;
import org.dordetix.jbb.sm.tx.response.DiscountIssueResponse;

/**
 * The jobs the injector sends to a supermarket, each run once on a backend wired as in a run.
 */
public class SupermarketJobsTest {

    /**
     * Waits for the HQ to hold the given number of receipts and returns the latest.
     */
    static Receipt awaitReceipts(LocalBackend backend, int count) {
        Storage storage = backend.hq.getStorage();
        // The wait accepts at least count receipts. The exact equality on the next line then
        // catches any receipts beyond the expected number.
        LocalBackend.await(count + " receipts at the HQ", () -> storage.getStatistics().getReceiptsNum() >= count);
        assertEquals(count, storage.getStatistics().getReceiptsNum());
        // The predicate accepts every receipt, so this returns simply the latest one stored.
        return storage.getLatestReceipt(r -> true);
    }

    /**
     * The quantities of the receipt taken from the stock of the SM, by barcode.
     */
    static Map<Long, Integer> sold(Receipt receipt, String sm) {
        Map<Long, Integer> sold = new HashMap<>();
        // getLines is keyed by SM name. If the receipt has no entry for sm, get returns null and
        // the loop throws.
        for (ReceiptLine line : receipt.getLines().get(sm)) {
            // merge with Integer::sum adds up repeated barcodes, so a product on two lines counts
            // once, with the total of their quantities.
            sold.merge(line.getBarcode(), line.getQuantity(), Integer::sum);
        }
        return sold;
    }

    static void assertStockLess(Map<Long, Integer> before, Map<Long, Integer> sold, SM sm) {
        // Starts from a copy of the snapshot and subtracts each sold quantity; for example, 20
        // before and 3 sold gives 17. Barcodes that were not sold keep their old value. A sold
        // barcode missing from before would appear with a negative count and fail the comparison.
        Map<Long, Integer> expected = new HashMap<>(before);
        sold.forEach((barcode, quantity) -> expected.merge(barcode, -quantity, Integer::sum));
        assertEquals(expected, LocalBackend.stock(sm));
    }

    @Test
    public void inStorePurchaseSellsFromStockAndReportsTheReceipt() {
        try (LocalBackend backend = new LocalBackend()) {
            SM sm = backend.sm(1);
            Map<Long, Integer> before = LocalBackend.stock(sm);
            // The job answers OkResponse, but its receipt is only awaited afterwards, because it
            // may reach the HQ later.
            assertTrue(backend.send(sm.getName(), new InStorePurchaseRequest(false)) instanceof OkResponse);
            Receipt receipt = awaitReceipts(backend, 1);
            assertEquals(sm.getName(), receipt.getSmName());
            assertFalse(receipt.getAllBarcodes().isEmpty());
            assertStockLess(before, sold(receipt, sm.getName()), sm);
            // mirrorsMatchStock is polled until the HQ's record of stock catches up with the SM's.
            LocalBackend.await("the HQ mirror follows the stock", backend::mirrorsMatchStock);
        }
    }

    @Test
    public void installmentPurchaseSellsFromStockAndQueuesItsInstallmentsAtTheHQ() {
        try (LocalBackend backend = new LocalBackend()) {
            SM sm = backend.sm(1);
            Map<Long, Integer> before = LocalBackend.stock(sm);
            assertTrue(backend.send(sm.getName(), new InstallmentPurchaseRequest(false)) instanceof OkResponse);
            Receipt receipt = awaitReceipts(backend, 1);
            assertStockLess(before, sold(receipt, sm.getName()), sm);
            Storage storage = backend.hq.getStorage();
            LocalBackend.await("the installment purchase is queued",
                    () -> !storage.getInstallmentPurchases().isEmpty());
            // peek reads the queued purchase without removing it.
            InstallmentPurchase purchase = storage.getInstallmentPurchases().peek();
            assertEquals(receipt.getCustomerId(), purchase.getCustomerId());
            // The BigDecimal amounts are compared with compareTo rather than equals, because
            // equals also compares scale and would treat 5.0 and 5.00 as different.
            assertEquals(0, receipt.getTotalAmount().compareTo(purchase.getTotalAmount()));
            assertEquals(0, BigDecimal.ZERO.compareTo(purchase.getPaidAmount()));
            // Here equals is used, so the fee must be exactly 0.01 with a scale of 2.
            assertEquals(new BigDecimal("0.01"), purchase.getFee());
        }
    }

    @Test
    public void onlinePurchaseTakesTheStockOfAnotherSMAndQueuesTheOrder() {
        // These settings make the purchase at SM 1 draw on the stock of SM 2, as the assertions
        // below check.
        try (LocalBackend backend = new LocalBackend("specjbb.onlinepurchase.sameSM", "0",
                "specjbb.onlinepurchase.sameHQ", "1")) {
            SM buyer = backend.sm(1);
            SM stock = backend.sm(2);
            Map<Long, Integer> buyerBefore = LocalBackend.stock(buyer);
            Map<Long, Integer> stockBefore = LocalBackend.stock(stock);
            assertTrue(backend.send(buyer.getName(), new OnlinePurchaseRequest(false)) instanceof OkResponse);
            Receipt receipt = awaitReceipts(backend, 1);
            assertEquals(buyer.getName(), receipt.getSmName());
            // The receipt belongs to the buyer but lists nothing under the buyer's own name,
            // because the goods came from the other SM.
            assertTrue(receipt.getLines().get(buyer.getName()).isEmpty());
            assertStockLess(stockBefore, sold(receipt, stock.getName()), stock);
            // The buyer's own stock is untouched.
            assertEquals(buyerBefore, LocalBackend.stock(buyer));
            Storage storage = backend.hq.getStorage();
            LocalBackend.await("the order is queued at the HQ",
                    () -> storage.pollPickupOrder() != null || storage.pollShippingOrder() != null);
            LocalBackend.await("the HQ mirror follows the stock", backend::mirrorsMatchStock);
        }
    }

    @Test
    public void productReturnPutsTheGoodsOfAReceiptBackOnlyOnceThereIsOne() {
        try (LocalBackend backend = new LocalBackend()) {
            SM sm = backend.sm(1);
            Map<Long, Integer> before = LocalBackend.stock(sm);
            assertTrue(backend.send(sm.getName(), new ProductReturnRequest(false)) instanceof OkResponse);
            // With no receipt yet there is nothing to return. The job still answers OkResponse,
            // and the stock stays as before.
            assertEquals(before, LocalBackend.stock(sm));

            assertTrue(backend.send(sm.getName(), new InStorePurchaseRequest(false)) instanceof OkResponse);
            awaitReceipts(backend, 1);
            assertTrue(backend.send(sm.getName(), new ProductReturnRequest(false)) instanceof OkResponse);
            // After the purchase, the return brings the stock back to the snapshot taken before
            // the sale, so every item on the receipt comes back.
            assertEquals(before, LocalBackend.stock(sm));
            LocalBackend.await("the HQ mirror follows the stock", backend::mirrorsMatchStock);
        }
    }

    @Test
    public void returnedGoodsGoBackToTheSMWhoseStockTheyCameFrom() {
        try (LocalBackend backend = new LocalBackend("specjbb.onlinepurchase.sameSM", "0",
                "specjbb.onlinepurchase.sameHQ", "1")) {
            SM buyer = backend.sm(1);
            SM stock = backend.sm(2);
            Map<Long, Integer> buyerBefore = LocalBackend.stock(buyer);
            Map<Long, Integer> stockBefore = LocalBackend.stock(stock);
            assertTrue(backend.send(buyer.getName(), new OnlinePurchaseRequest(false)) instanceof OkResponse);
            awaitReceipts(backend, 1);
            assertTrue(backend.send(buyer.getName(), new ProductReturnRequest(false)) instanceof OkResponse);
            // The stock SM's stock is polled until it equals its earlier snapshot, and the buyer's
            // stock stays unchanged throughout.
            LocalBackend.await("the goods are back", () -> stockBefore.equals(LocalBackend.stock(stock)));
            assertEquals(buyerBefore, LocalBackend.stock(buyer));
            LocalBackend.await("the HQ mirror follows the stock", backend::mirrorsMatchStock);
        }
    }

    @Test
    public void onlinePurchaseFromAnotherCompanyIsMirroredAtBothHQsAndReturnedThere() {
        // Two groups, with otherHQ as the only nonzero route, make the purchase draw on an SM
        // under a different HQ, as the check on owning HQ names below confirms.
        try (LocalBackend backend = new LocalBackend("specjbb.group.count", "2", "specjbb.onlinepurchase.onlyLocal",
                "false", "specjbb.onlinepurchase.sameSM", "0", "specjbb.onlinepurchase.sameHQ", "0",
                "specjbb.onlinepurchase.otherHQ", "1")) {
            SM buyer = backend.sm(1);
            Map<String, Map<Long, Integer>> before = new HashMap<>();
            // Every SM's stock is taken as a snapshot, since the SM that supplies the goods is
            // known only from the receipt.
            backend.sms.values().forEach(sm -> before.put(sm.getName(), LocalBackend.stock(sm)));
            assertTrue(backend.send(buyer.getName(), new OnlinePurchaseRequest(false)) instanceof OkResponse);
            Receipt receipt = awaitReceipts(backend, 1);
            // The first SM named in the receipt's lines is taken as the supplier, and the next
            // line requires it to belong to another HQ.
            String stockSM = receipt.getLines().keySet().iterator().next();
            assertFalse(buyer.getOwningHQname().equals(backend.sms.get(stockSM).getOwningHQname()));
            assertStockLess(before.get(stockSM), sold(receipt, stockSM), backend.sms.get(stockSM));
            LocalBackend.await("both HQ mirrors follow the stock", backend::mirrorsMatchStock);

            assertTrue(backend.send(buyer.getName(), new ProductReturnRequest(false)) instanceof OkResponse);
            SM stock = backend.sms.get(stockSM);
            LocalBackend.await("the goods are back", () -> before.get(stockSM).equals(LocalBackend.stock(stock)));
            LocalBackend.await("both HQ mirrors follow the stock", backend::mirrorsMatchStock);
        }
    }

    @Test
    public void discountIssuePutsABatchInForceUntilRemoved() {
        try (LocalBackend backend = new LocalBackend()) {
            SM sm = backend.sm(1);
            Inventory inventory = sm.getStorage().getInventory();
            Response issued = backend.send(sm.getName(), new DiscountIssueRequest());
            assertTrue(((DiscountIssueResponse) issued).isIssued());
            // Counts the barcodes with a non-null discount; at least one must be discounted after
            // the issue.
            long discounted = inventory.toList().stream().filter(b -> inventory.getDiscount(b) != null).count();
            assertTrue(discounted > 0);
            // The queue holds one batch by default.
            assertFalse(((DiscountIssueResponse) backend.send(sm.getName(), new DiscountIssueRequest())).isIssued());

            // Removing the discounts clears them from every barcode, after which a new issue
            // succeeds again.
            assertTrue(backend.send(sm.getName(), new DiscountRemoveRequest()) instanceof OkResponse);
            for (long barcode : inventory.toList()) {
                assertNull(inventory.getDiscount(barcode));
            }
            assertTrue(((DiscountIssueResponse) backend.send(sm.getName(), new DiscountIssueRequest())).isIssued());
        }
    }

    /**
     * Sends one advertisement issue and returns whether the SM reports it as issued.
     */
    private static boolean issueAdvertisement(LocalBackend backend, SM sm) {
        return ((AdvertisementIssueResponse) backend.send(sm.getName(), new AdvertisementIssueRequest())).isIssued();
    }

    @Test
    public void advertisementIssueNeedsSalesDataAndHoldsItsSlotUntilRemoved() {
        // With this setting, a single receipt at the HQ is enough for an advertisement to be
        // issued, as the steps below show.
        try (LocalBackend backend = new LocalBackend("specjbb.datamining.receipts", "1")) {
            SM sm = backend.sm(1);
            // Before any sale the issue fails.
            assertFalse(issueAdvertisement(backend, sm));
            assertTrue(backend.send(sm.getName(), new InStorePurchaseRequest(false)) instanceof OkResponse);
            awaitReceipts(backend, 1);

            assertTrue(issueAdvertisement(backend, sm));
            // A second issue fails while one advertisement is in place. Only after the removal
            // does the next issue succeed.
            assertFalse(issueAdvertisement(backend, sm));
            assertTrue(backend.send(sm.getName(), new AdvertisementRemoveRequest()) instanceof OkResponse);
            assertTrue(issueAdvertisement(backend, sm));
        }
    }
}
