/*
 * Request that asks headquarters to resolve a product from a customer rating. It carries only the
 * rating and builds a CustomerRatingProductResolveTransaction bound to itself.
 */
package org.dordetix.jbb.hq.tx.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.CustomerRatingProductResolveTransaction;

@XmlRootElement
public class CustomerRatingProductResolveRequest extends AbstractRequest {
    private static final long serialVersionUID = 8885680164983001887L;

    @XmlElement
    private final int rating;

    // this special constructor needed for JAXB
    private CustomerRatingProductResolveRequest(){
        // On the JAXB path the rating starts at 0 until unmarshalling sets the element.
        this(0);
    }

    public CustomerRatingProductResolveRequest(final int rating) {
        this.rating = rating;
    }

    public int getRating() { return rating; }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        // The transaction receives this request and can read the rating through getRating.
        return new CustomerRatingProductResolveTransaction(hq, this, ctx);
    }

    @Override
    public String toString() {
        return "Get product for rating = " + rating;
    }
}
