/*
 * Field-less request for a random receipt from headquarters. getTransaction builds a
 * RandomReceiptTransaction bound to this request, and toString gives a fixed label.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.RandomReceiptTransaction;

@XmlRootElement
public class RandomReceiptRequest extends AbstractRequest {
    private static final long serialVersionUID = -8258307855020544143L;

    @Override
    public Transaction getTransaction(final HQ hq, final TransactionContext ctx) {
        // The qualified this is simply this request instance.
        return new RandomReceiptTransaction(hq, RandomReceiptRequest.this, ctx);
    }

    @Override
    public String toString() {
        return "Get random receipt";
    }
}
