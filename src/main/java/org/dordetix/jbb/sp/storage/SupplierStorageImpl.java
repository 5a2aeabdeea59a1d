package org.dordetix.jbb.sp.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.sp.Invoice;

/**
 * Supplier storage in memory: a sequence and the open invoices by key. All state is serializable,
 * so a restored copy works as the original.
 */
public class SupplierStorageImpl implements SupplierStorage {
    private static final long serialVersionUID = 6237019742480851311L;

    /**
     * Read and incremented only inside the synchronized getNextSequence, so no volatile is needed.
     */
    private long sequence;
    private final Map<Invoice.Key, Invoice> openInvoices = new ConcurrentHashMap<>();
    /**
     * Transient: a restored copy has no probe, and sample() does nothing until instrument is
     * called again.
     */
    private transient Probe probe;

    /**
     * Synchronized because ++ is a read-modify-write; two callers never get the same number. The
     * first call returns 1.
     */
    @Override
    public synchronized Long getNextSequence() {
        return ++sequence;
    }

    @Override
    public void addInvoice(Invoice invoice) {
        // An invoice with an equal key replaces the one already held.
        openInvoices.put(invoice.getKey(), invoice);
    }

    @Override
    public void churnInvoice(Invoice.Key key) {
        // Removing a key that is not held does nothing.
        openInvoices.remove(key);
    }

    @Override
    public void instrument(Probe probe) {
        this.probe = probe;
    }

    @Override
    public void sample() {
        if (probe != null) {
            probe.sample("invoices.outstanding", openInvoices.size());
        }
    }

    @Override
    public void preSnapshot() {
        // nothing to flush
    }

    @Override
    public void postSnapshot() {
        // nothing to resume
    }

    @Override
    public void postRecover() {
        // no transient state to rebuild
    }
}
