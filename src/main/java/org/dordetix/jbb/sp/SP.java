/*
 * Batch executor of entity type EntityType.SP that runs incoming requests as transactions and
 * keeps invoices in a SupplierStorage. execute turns each Incoming into a Transaction bound to
 * this executor and to a context for the given tier, then runs it on the transaction executor. The
 * invoice methods delegate to the storage and increment probe counters, while sample and
 * instrument call the parent first and then the storage.
 */
package org.dordetix.jbb.sp;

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
import org.dordetix.jbb.sp.storage.SupplierStorage;
import org.dordetix.jbb.sp.storage.SupplierStorageImpl;

public class SP extends AbstractBatchExecutor {

  private final SupplierStorage storage;

  public SP(Tiers tiers, String name) {
    this(tiers, name, null);
  }

  public SP(Tiers tiers, String name, SupplierStorage storage) {
    super(EntityType.SP, name, tiers);
    // A null storage, as the two-argument constructor always passes, falls back to a new
    // SupplierStorageImpl.
    if (storage == null) {
      storage = new SupplierStorageImpl();
    }
    this.storage = storage;
  }

  public SupplierStorage getStorage() {
    return storage;
  }

  @Override
  public Outgoing execute(int tier, Incoming incoming) throws TransactionException {
    TransactionExecutor executor = getTransactionExecutor();

    // The context carries this entity's link and the tier the call arrived on.
    Transaction tx = incoming.getTransaction(this, new TransactionContext(getLink(), tier));
    return executor.execute(tx);
  }

  public void addInvoice(Invoice invoice) {
    storage.addInvoice(invoice);
    // The counter is incremented after the storage call, so it counts only additions that returned
    // without throwing.
    getProbe().inc("invoices.submitted");
  }

  @Override
  public void sample() {
    super.sample();
    storage.sample();
  }

  @Override
  public void instrument(Probe probe) {
    super.instrument(probe);
    storage.instrument(probe);
  }

  public void churnInvoice(Invoice.Key key) {
    storage.churnInvoice(key);
    // Same ordering as addInvoice: the processed counter moves only after the storage accepted the
    // churn.
    getProbe().inc("invoices.processed");
  }

  public Invoice newInvoice(String destinationAddress) {
    // The key id is the storage's next sequence; with FakeSupplierStorage the first invoice gets
    // key 1. The invoice is only built here and is not stored until addInvoice is called.
    return new Invoice(new Invoice.Key(storage.getNextSequence()), getName(), destinationAddress);
  }
}
