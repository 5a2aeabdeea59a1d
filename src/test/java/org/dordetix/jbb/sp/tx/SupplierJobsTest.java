/*
 * Runs the supplier path end to end on a LocalBackend started with LOW_STOCK. One in-store
 * purchase triggers replenishment, and each supplier's FakeSupplierStorage records the invoices it
 * adds. Two ProcessHQInvoicesRequest rounds are then checked against what each supplier churned:
 * the first round must churn exactly the added invoices, each once, and the second must churn
 * nothing more.
 */
package org.dordetix.jbb.sp.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.fixtures.LocalBackend;
import org.dordetix.jbb.hq.tx.request.ProcessHQInvoicesRequest;
import org.dordetix.jbb.sm.tx.request.InStorePurchaseRequest;
import org.dordetix.jbb.sp.FakeSupplierStorage;
import org.dordetix.jbb.sp.Invoice;
import org.dordetix.jbb.sp.SP;

/**
 * A supermarket short of stock orders from its suppliers; they deliver with an invoice, and the HQ
 * pays the invoices, which closes them at the suppliers.
 */
public class SupplierJobsTest {

    @Test
    public void replenishedInvoicesAreClosedWhenTheHQPaysThem() {
        try (LocalBackend backend = new LocalBackend(true, LocalBackend.LOW_STOCK)) {
            String sm = backend.sm(1).getName();
            assertTrue(backend.send(sm, new InStorePurchaseRequest(false)) instanceof OkResponse);
            // Waiting for the HQ mirror to match the stock is what ensures the deliveries have
            // arrived before the invoices are counted.
            LocalBackend.await("the deliveries are in stock and mirrored", backend::mirrorsMatchStock);
            List<Invoice> invoices = new ArrayList<>();
            for (SP sp : backend.sps.values()) {
                invoices.addAll(((FakeSupplierStorage) sp.getStorage()).getInvoicesAdded());
            }
            assertFalse(invoices.isEmpty());
            // The HQ must hold as many latest invoices for this SM as all suppliers added in
            // total.
            assertEquals(invoices.size(), backend.hq.getStorage().getLatestInvoices(sm).size());

            assertTrue(backend.send(backend.hq.getName(), new ProcessHQInvoicesRequest()) instanceof OkResponse);
            for (SP sp : backend.sps.values()) {
                FakeSupplierStorage storage = (FakeSupplierStorage) sp.getStorage();
                List<Invoice.Key> added = new ArrayList<>();
                storage.getInvoicesAdded().forEach(invoice -> added.add(invoice.getKey()));
                // Set equality shows the same invoices were churned as were added. The size check
                // on the next line catches an invoice churned twice, which the set would hide.
                assertEquals(sp.getName(), new HashSet<>(added), new HashSet<>(storage.getInvoicesChurned()));
                assertEquals(added.size(), storage.getInvoicesChurned().size());
            }
            // Paid invoices are not paid again.
            assertTrue(backend.send(backend.hq.getName(), new ProcessHQInvoicesRequest()) instanceof OkResponse);
            int churned = 0;
            for (SP sp : backend.sps.values()) {
                churned += ((FakeSupplierStorage) sp.getStorage()).getInvoicesChurned().size();
            }
            // The total churned across all suppliers is unchanged by the second round, so no
            // invoice was paid again.
            assertEquals(invoices.size(), churned);
        }
    }
}
