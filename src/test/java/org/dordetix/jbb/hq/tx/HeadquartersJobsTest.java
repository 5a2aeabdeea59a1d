package org.dordetix.jbb.hq.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.generator.CustomerGenerator;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.fixtures.LocalBackend;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.hq.entity.Customer;
import org.dordetix.jbb.hq.entity.Receipt;
import org.dordetix.jbb.hq.entity.ReceiptLine;
import org.dordetix.jbb.hq.tx.request.AssociativityOfCategoryRequest;
import org.dordetix.jbb.hq.tx.request.AssociativityOfProductRequest;
import org.dordetix.jbb.hq.tx.request.BusinessReportRequest;
import org.dordetix.jbb.hq.tx.request.CheckAndReserveCreditRequest;
import org.dordetix.jbb.hq.tx.request.CustomerBuyingBehaviorRequest;
import org.dordetix.jbb.hq.tx.request.DrawCreditRequest;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchasePaymentRequest;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseVoidRequest;
import org.dordetix.jbb.hq.tx.request.InventoryValueRequest;
import org.dordetix.jbb.hq.tx.response.BusinessReportResponse;
import org.dordetix.jbb.hq.tx.response.InventoryValueResponse;
import org.dordetix.jbb.hq.tx.response.NoDataForDataMiningResponse;
import org.dordetix.jbb.sm.InstallmentPurchase;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.request.InStorePurchaseRequest;
import org.dordetix.jbb.sm.tx.request.InstallmentPurchaseRequest;
import org.dordetix.jbb.sm.tx.request.ProductReturnRequest;
import org.dordetix.jbb.sm.tx.request.ReserveInventoryRequest;
import org.dordetix.jbb.sm.tx.response.NotEnoughCreditResponse;
import org.dordetix.jbb.sm.tx.response.ReserveInventoryResponse;

/**
 * The jobs the injector sends to an HQ, and the rules of its credit, receipts and stock mirror, on
 * a backend wired as in a run.
 */
public class HeadquartersJobsTest {

    private static boolean ok(Response response) {
        return response instanceof OkResponse;
    }

    private static void awaitReceipts(LocalBackend backend, int count) {
        LocalBackend.await(count + " receipts at the HQ",
                () -> backend.hq.getStorage().getStatistics().getReceiptsNum() == count);
    }

    @Test
    public void creditIsReservedUpToTheLimitAndDrawnFromTheReservation() {
        try (LocalBackend backend = new LocalBackend()) {
            String hq = backend.hq.getName();
            Customer customer = new CustomerGenerator().generate().get(0);
            BigDecimal limit = customer.getCreditLimit();
            BigDecimal cent = new BigDecimal("0.01");
            long id = customer.getId();

            assertTrue(ok(backend.send(hq, new CheckAndReserveCreditRequest(id, limit))));
            assertTrue(backend.send(hq, new CheckAndReserveCreditRequest(id, cent)) instanceof NotEnoughCreditResponse);
            assertTrue(ok(backend.send(hq, new DrawCreditRequest(id, limit))));
            // What is drawn no longer counts against the limit, but more than the limit never fits.
            assertTrue(ok(backend.send(hq, new CheckAndReserveCreditRequest(id, cent))));
            assertTrue(backend.send(hq, new DrawCreditRequest(id, limit.add(cent).add(cent)))
                    instanceof NotEnoughCreditResponse);
            assertTrue(backend.send(hq, new CheckAndReserveCreditRequest(-1, cent)) instanceof NotEnoughCreditResponse);
        }
    }

    @Test
    public void purchaseWithoutCreditFailsAndReleasesTheStockItReserved() {
        try (LocalBackend backend = new LocalBackend()) {
            for (Customer customer : new CustomerGenerator().generate()) {
                assertTrue(ok(backend.send(backend.hq.getName(),
                        new CheckAndReserveCreditRequest(customer.getId(), customer.getCreditLimit()))));
            }
            SM sm = backend.sm(1);
            Map<Long, Integer> before = LocalBackend.stock(sm);
            assertTrue(backend.send(sm.getName(), new InStorePurchaseRequest(false))
                    instanceof NotEnoughCreditResponse);
            assertEquals(before, LocalBackend.stock(sm));
            before.forEach((barcode, quantity) -> assertTrue(backend.send(sm.getName(),
                    new ReserveInventoryRequest(barcode, quantity)) instanceof ReserveInventoryResponse));
        }
    }

    @Test
    public void dataMiningAnswersNoDataUntilTheSMHasEnoughReceipts() {
        try (LocalBackend backend = new LocalBackend("specjbb.datamining.receipts", "2")) {
            String hq = backend.hq.getName();
            String sm = backend.sm(1).getName();
            List<Request> probes = Arrays.asList(new AssociativityOfCategoryRequest(sm, false),
                    new AssociativityOfProductRequest(sm, false), new CustomerBuyingBehaviorRequest(sm, false));
            List<Request> saturating = Arrays.asList(new AssociativityOfCategoryRequest(sm, true),
                    new AssociativityOfProductRequest(sm, true), new CustomerBuyingBehaviorRequest(sm, true));
            assertTrue(ok(backend.send(sm, new InStorePurchaseRequest(false))));
            awaitReceipts(backend, 1);
            for (Request request : probes) {
                assertTrue(request.toString(), backend.send(hq, request) instanceof NoDataForDataMiningResponse);
            }
            for (Request request : saturating) {
                assertTrue(request.toString(), ok(backend.send(hq, request)));
            }
            // Receipts of the other SM do not count for this one.
            assertTrue(ok(backend.send(backend.sm(2).getName(), new InStorePurchaseRequest(false))));
            awaitReceipts(backend, 2);
            assertTrue(backend.send(hq, probes.get(0)) instanceof NoDataForDataMiningResponse);

            assertTrue(ok(backend.send(sm, new InStorePurchaseRequest(false))));
            awaitReceipts(backend, 3);
            for (Request request : probes) {
                assertTrue(request.toString(), ok(backend.send(hq, request)));
            }
        }
    }

    @Test
    public void businessReportAnswersAReportToProbesAndOkToSaturation() {
        try (LocalBackend backend = new LocalBackend()) {
            String sm = backend.sm(1).getName();
            assertTrue(ok(backend.send(sm, new InStorePurchaseRequest(false))));
            awaitReceipts(backend, 1);
            Response report = backend.send(backend.hq.getName(), new BusinessReportRequest(sm, false));
            assertTrue(((BusinessReportResponse) report).getReport().toString().contains(sm));
            assertTrue(ok(backend.send(backend.hq.getName(), new BusinessReportRequest(sm, true))));
        }
    }

    @Test
    public void receiptsBeyondThePurgeThresholdReplaceTheOldest() {
        try (LocalBackend backend = new LocalBackend("specjbb.HQ.accumulatedReceiptsPurgeThreshold", "2")) {
            String sm = backend.sm(1).getName();
            Storage storage = backend.hq.getStorage();
            assertTrue(ok(backend.send(sm, new InStorePurchaseRequest(false))));
            awaitReceipts(backend, 1);
            Receipt first = storage.getLatestReceipt(r -> true);
            assertTrue(ok(backend.send(sm, new InStorePurchaseRequest(false))));
            awaitReceipts(backend, 2);
            assertTrue(ok(backend.send(sm, new InStorePurchaseRequest(false))));
            awaitReceipts(backend, 3);

            List<Receipt> kept = storage.getLatestReceipts(sm, 10);
            assertEquals(2, kept.size());
            assertFalse(kept.contains(first));
            assertNull(storage.getLatestReceipt(r -> r.equals(first)));
        }
    }

    @Test
    public void inventoryValueIsTheMirroredStockAtCatalogPrices() {
        try (LocalBackend backend = new LocalBackend()) {
            SM sm = backend.sm(1);
            assertTrue(ok(backend.send(sm.getName(), new InStorePurchaseRequest(false))));
            LocalBackend.await("the HQ mirror follows the stock", backend::mirrorsMatchStock);
            BigDecimal expected = BigDecimal.ZERO;
            for (Map.Entry<Long, Integer> entry : LocalBackend.stock(sm).entrySet()) {
                expected = expected.add(backend.hq.getStorage().getProduct(entry.getKey()).getPrice()
                        .multiply(BigDecimal.valueOf(entry.getValue())));
            }
            Response value = backend.send(backend.hq.getName(), new InventoryValueRequest(sm.getName(), false));
            assertEquals(0, expected.compareTo(((InventoryValueResponse) value).getTotalValue()));
            assertTrue(backend.send(backend.hq.getName(), new InventoryValueRequest("NoSuchSM", false))
                    instanceof ErrorResponse);
        }
    }

    @Test
    public void installmentsAreChargedAQuarterAtATimeUntilPaidOff() {
        try (LocalBackend backend = new LocalBackend()) {
            Storage storage = backend.hq.getStorage();
            assertTrue(ok(backend.send(backend.sm(1).getName(), new InstallmentPurchaseRequest(false))));
            LocalBackend.await("the installment purchase is queued",
                    () -> !storage.getInstallmentPurchases().isEmpty());
            BigDecimal total = storage.getInstallmentPurchases().peek().getTotalAmount();

            assertTrue(ok(backend.send(backend.hq.getName(), new InstallmentPurchasePaymentRequest())));
            InstallmentPurchase purchase = storage.getInstallmentPurchases().peek();
            assertEquals(0, total.divide(BigDecimal.valueOf(4)).compareTo(purchase.getPaidAmount()));
            for (int i = 0; i < 3; i++) {
                assertTrue(ok(backend.send(backend.hq.getName(), new InstallmentPurchasePaymentRequest())));
            }
            assertTrue(storage.getInstallmentPurchases().isEmpty());
            assertTrue(storage.getDefaultedInstallmentPurchases().isEmpty());
        }
    }

    @Test
    public void mirrorEqualsStockAfterPurchasesReturnsReplenishmentAndInstallmentVoid() {
        // Every sale takes the stock below the reorder threshold.
        try (LocalBackend backend = new LocalBackend(LocalBackend.LOW_STOCK)) {
            SM sm = backend.sm(1);
            Storage storage = backend.hq.getStorage();
            for (int i = 0; i < 3; i++) {
                assertTrue(ok(backend.send(sm.getName(), new InStorePurchaseRequest(false))));
            }
            assertTrue(ok(backend.send(sm.getName(), new ProductReturnRequest(false))));
            assertTrue(ok(backend.send(sm.getName(), new InstallmentPurchaseRequest(false))));
            LocalBackend.await("the installment purchase is queued",
                    () -> !storage.getInstallmentPurchases().isEmpty());
            LocalBackend.await("the HQ mirror follows the stock", backend::mirrorsMatchStock);
            assertFalse(storage.getLatestInvoices(sm.getName()).isEmpty());

            // The customer defaults on the installment purchase, so it is voided.
            InstallmentPurchase purchase = storage.getInstallmentPurchases().poll();
            Receipt receipt = storage.getLatestReceipt(r -> r.getCustomerId() == purchase.getCustomerId()
                    && r.getTotalAmount().compareTo(purchase.getTotalAmount()) == 0);
            Map<Long, Integer> expected = LocalBackend.stock(sm);
            for (ReceiptLine line : receipt.getLines().get(sm.getName())) {
                expected.merge(line.getBarcode(), line.getQuantity(), Integer::sum);
            }
            storage.getDefaultedInstallmentPurchases().add(purchase);
            assertTrue(ok(backend.send(backend.hq.getName(), new InstallmentPurchaseVoidRequest())));
            LocalBackend.await("the voided goods are back in stock", () -> expected.equals(LocalBackend.stock(sm)));
            LocalBackend.await("the HQ mirror follows the stock", backend::mirrorsMatchStock);
        }
    }
}
