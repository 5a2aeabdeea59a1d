/*
 * Request with no fields, built on AbstractServiceTxInjectorRequest. Its only work is to create a
 * ProcessHQInvoicesTransaction for the given HQ and context, passing itself along; toString
 * returns a fixed label.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.ProcessHQInvoicesTransaction;
import org.dordetix.jbb.sm.tx.request.AbstractServiceTxInjectorRequest;

@XmlRootElement
public class ProcessHQInvoicesRequest extends AbstractServiceTxInjectorRequest {
    private static final long serialVersionUID = -6152256680285793292L;

    @Override
    public Transaction getTransaction(final HQ hq, final TransactionContext ctx) {
        return new ProcessHQInvoicesTransaction(hq, ProcessHQInvoicesRequest.this, ctx);
    }

    @Override
    public String toString() {
        return "ProcessHQInvoices";
    }


}
