/*
 * Final request to process an online order, built on AbstractServiceTxInjectorRequest and carrying
 * one in-store pickup flag. getTransaction passes this request to an
 * OnlineOrderProcessTransaction, which can read the flag through isInstorePickup.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.OnlineOrderProcessTransaction;
import org.dordetix.jbb.sm.tx.request.AbstractServiceTxInjectorRequest;

@XmlRootElement
public final class OnlineOrderProcessRequest extends AbstractServiceTxInjectorRequest {
    private static final long serialVersionUID = 1438138471882010833L;

    //true if customer wants to pick up goods from local store. false by default
    @XmlElement
    private final boolean instorePickup;

    // this special constructor needed for JAXB
    private OnlineOrderProcessRequest(){
        // The JAXB path starts with pickup false, matching the default stated on the field;
        // unmarshalling overwrites it.
        this(false);
    }

    public OnlineOrderProcessRequest(final boolean instorePickup) {
        this.instorePickup = instorePickup;
    }

    public boolean isInstorePickup() {
        return instorePickup;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // OnlineOrderProcessRequest.this is the same object as plain this here, because the class
        // is not an inner class.
        return new OnlineOrderProcessTransaction(hq, OnlineOrderProcessRequest.this, ctx);
    }

    @Override
    public String toString() {
        return "Online order process, inStorePickup = " + instorePickup ;
    }
}
