package org.dordetix.jbb.sp.storage;

import org.dordetix.jbb.core.Measurable;
import org.dordetix.jbb.infra.snapshot.Snapshottable;
import org.dordetix.jbb.sp.Invoice;

/**
 * All state of one supplier: the invoice sequence and the invoices not paid yet.
 */
public interface SupplierStorage extends Snapshottable, Measurable {

    /**
     * Returns the next number of the invoice sequence.
     */
    Long getNextSequence();

    /**
     * Keeps the invoice open until it is paid.
     */
    void addInvoice(Invoice invoice);

    /**
     * Drops the paid invoice with this key.
     */
    void churnInvoice(Invoice.Key key);
}
