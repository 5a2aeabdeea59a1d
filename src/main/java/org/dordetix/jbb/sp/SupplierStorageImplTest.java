/*
 * Compliance tests for SupplierStorageImpl. One only adds an invoice. The other adds an invoice,
 * snapshots the storage through an in-memory manager using serialized transport, reads it back,
 * checks that it deeply equals the original, and then churns the same key on the copy.
 */
package org.dordetix.jbb.sp;

import org.junit.Assert;
import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.generator.DeepEquals;
import org.dordetix.jbb.infra.snapshot.InMemorySnapshotManager;
import org.dordetix.jbb.infra.snapshot.SnapshotManager;
import org.dordetix.jbb.sp.storage.SupplierStorageImpl;

@ComplianceTest
public class SupplierStorageImplTest {

    @Test
    public void testNoSnapshot() {
        SupplierStorageImpl storage = new SupplierStorageImpl();
        // Passes as long as addInvoice does not throw; nothing is asserted.
        storage.addInvoice(new Invoice(new Invoice.Key(1), "SP", "SM"));
    }

    @Test
    public void testSnapshot() {
        SupplierStorageImpl storage = new SupplierStorageImpl();
        storage.addInvoice(new Invoice(new Invoice.Key(1), "SP", "SM"));
        SnapshotManager manager = new InMemorySnapshotManager(TransportType.SERIALIZED);
        manager.snapshot("storage", storage);
        manager.commitAll();
        SupplierStorageImpl storage1 = (SupplierStorageImpl)manager.read("storage");
        Assert.assertTrue(DeepEquals.deepEquals(storage, storage1));
        // Key 1 matches the invoice added before the snapshot, so the churn targets an invoice
        // present in the restored copy; this step passes if it does not throw.
        storage1.churnInvoice(new Invoice.Key(1));
    }

}
