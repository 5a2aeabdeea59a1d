/*
 * Field-less request built on AbstractServiceTxInjectorRequest. Its only work is to turn itself
 * into an InstallmentPurchasePaymentTransaction bound to the given HQ and context, with a fixed
 * label from toString.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.InstallmentPurchasePaymentTransaction;
import org.dordetix.jbb.sm.tx.request.AbstractServiceTxInjectorRequest;

@XmlRootElement
public class InstallmentPurchasePaymentRequest extends AbstractServiceTxInjectorRequest {
    private static final long serialVersionUID = 5015038562011295649L;

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        return new InstallmentPurchasePaymentTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Installment purchase payment";
    }
}
