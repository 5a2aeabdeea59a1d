/*
 * Request for one customer's profile by customer id. It builds a GetCustomerProfileTransaction for
 * the HQ and context, and through getTransportHint it asks the transport layer for serialized,
 * encrypted delivery.
 */
package org.dordetix.jbb.hq.tx.request;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.hq.HQ;
import org.dordetix.jbb.hq.tx.GetCustomerProfileTransaction;

@XmlRootElement
public class GetCustomerProfileRequest extends AbstractRequest {
    private static final long serialVersionUID = -791031430546419269L;

    @XmlElement
    private final long customerId;

    // this special constructor needed for JAXB
    private GetCustomerProfileRequest(){
        // On the JAXB path the id starts at 0 and is replaced when the element is unmarshalled.
        this(0);
    }

    public GetCustomerProfileRequest(final long customerId) {
        this.customerId = customerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GetCustomerProfileRequest that = (GetCustomerProfileRequest) o;

        // Equality rests on the customer id alone, so two requests for id 42 are equal whatever
        // else differs.
        if (customerId != that.customerId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the long and gives 31 + Long.hashCode(id); for id 42 that is 31 + 42
        // = 73, consistent with equals.
        return Objects.hash(customerId);
    }

    @Override
    public String toString() {
        return "Request profile for customer #" + customerId;
    }

    @Override
    public Transaction getTransaction(HQ hq, TransactionContext ctx) {
        return new GetCustomerProfileTransaction(hq, this, ctx);
    }

    @Override
    public TransportType getTransportHint() {
        return TransportType.SERIALIZED_ENCRYPTED;
    }
}
