package org.dordetix.jbb.hq;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Outgoing;
import org.dordetix.jbb.core.executor.AbstractBatchExecutor;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.threadpools.Tiers;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.core.tx.TransactionException;
import org.dordetix.jbb.core.tx.TransactionExecutor;
import org.dordetix.jbb.hq.db.Storage;
import org.dordetix.jbb.sm.InstallmentPurchase;

/**
 * Batch executor for the headquarters transactions of a company: customers, products, receipts and
 * the mirror of its supermarkets' stock. It sends online orders to its order fulfilment unit.
 */
public class HQ extends AbstractBatchExecutor {

    /**
     * Direction of a stock movement in a supermarket, as reported to the HQ mirror.
     */
    public enum SMInventoryDirection {
        /**
         * IN adds the quantities to a supermarket's mirror, and OUT subtracts them.
         */
        IN, OUT
    }

    private final String ofName;
    private final Storage storage;

    public HQ(Tiers tiers, String name, String ofName, Storage storage) {
        super(EntityType.HQ, name, tiers);
        this.ofName = ofName;
        // Without a snapshot to restore from, the HQ starts with fresh storage.
        this.storage = storage != null ? storage : new Storage(name);
    }

    @Override
    public Outgoing execute(int tier, Incoming incoming) throws TransactionException {
        TransactionExecutor executor = getTransactionExecutor();
        // Each request gets a new context holding this executor's link and the tier it came in on.
        Transaction tx = incoming.getTransaction(this, new TransactionContext(getLink(), tier));
        return executor.execute(tx);
    }

    /**
     * Name of the order fulfilment unit of this HQ.
     */
    public String getOFName() {
        return ofName;
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Returns a copy of the receipt counts, so callers see the values of this moment.
     */
    public HQStatistics getStatistics() {
        return new HQStatistics(storage.getStatistics());
    }

    public void add(InstallmentPurchase purchase) {
        storage.addInstallmentPurchase(purchase);
    }

    public int getCustomerReviewScore(long barcode) {
        return storage.getCustomerReviewScore(barcode);
    }

    /**
     * The live quantities by barcode the HQ believes the supermarket holds.
     */
    public Map<Long, AtomicLong> getSupermarketInventoryMirror(String sm) {
        // Null for a supermarket that does not belong to this HQ. The map is live, so changes show
        // at once.
        return storage.getInventoryMirror(sm);
    }

    @Override
    public void sample() {
        // Sampling covers both the executor and its storage, which holds the lock managers and
        // queues.
        super.sample();
        storage.sample();
    }

    @Override
    public void instrument(Probe probe) {
        // Until this runs, Storage.sample records no storage values to the probe.
        super.instrument(probe);
        storage.instrument(probe);
    }
}
