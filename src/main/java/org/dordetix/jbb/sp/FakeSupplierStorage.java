/*
 * SupplierStorage that only records what it is given: sequence numbers come from an AtomicLong,
 * added invoices and churned keys are appended to lists, and the probe, sampling and snapshot
 * hooks do nothing. The getters return the live counter and lists, so callers can inspect what was
 * passed in.
 */
package org.dordetix.jbb.sp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.sp.storage.SupplierStorage;

public class FakeSupplierStorage implements SupplierStorage {
    private static final long serialVersionUID = -2824672473789277986L;

    /**
     * Sequences start at 1: incrementAndGet on the initial 0 returns 1, then 2, and so on.
     */
    private AtomicLong counter = new AtomicLong();
    private List<Invoice> invoicesAdded = new ArrayList<>();
    /**
     * Churning a key does not remove its invoice from invoicesAdded; both lists keep every call in
     * order, duplicates included.
     */
    private List<Invoice.Key> invoicesChurned = new ArrayList<>();

    @Override
    public Long getNextSequence() {
        return counter.incrementAndGet();
    }

    @Override
    public void addInvoice(Invoice invoice) {
        invoicesAdded.add(invoice);
    }

    @Override
    public void churnInvoice(Invoice.Key key) {
        invoicesChurned.add(key);
    }

    @Override
    public void instrument(Probe probe) {
        //Nothing
    }

    @Override
    public void sample() {
        //Nothing
    }

    /**
     * These getters return the fields themselves, not copies, so a caller's changes alter this
     * storage.
     */
    public AtomicLong getCounter() {
        return counter;
    }

    public List<Invoice> getInvoicesAdded() {
        return invoicesAdded;
    }

    public List<Invoice.Key> getInvoicesChurned() {
        return invoicesChurned;
    }

    @Override
    public void preSnapshot() {
        // nothing
    }

    @Override
    public void postSnapshot() {
        // nothing
    }

    @Override
    public void postRecover() {
        // nothing
    }
}
