/*
 * Holds no fields of its own and, when dispatched, builds an InstallmentPurchaseVoidTransaction on
 * the HQ from itself.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.InstallmentPurchaseVoidTransaction;
import org.dordetix.jbb.sm.tx.request.AbstractServiceTxInjectorRequest;

/**
 * Service-injector request that makes the HQ void a batch of installment purchases.
 */
@XmlRootElement
public class InstallmentPurchaseVoidRequest extends AbstractServiceTxInjectorRequest {
    /**
     * Fixed so Java serialization can still read instances written earlier.
     */
    private static final long serialVersionUID = -303607657626656556L;

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // With no constructor declared, Java supplies a public no-arg one, which JAXB also uses.
        return new InstallmentPurchaseVoidTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Installment purchase void";
    }
}
