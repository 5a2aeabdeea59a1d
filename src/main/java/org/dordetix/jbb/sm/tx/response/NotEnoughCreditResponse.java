package org.dordetix.jbb.sm.tx.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.response.FailedResponse;

/**
 * The customer has not enough credit for the purchase.
 */
@XmlRootElement
public class NotEnoughCreditResponse extends FailedResponse {
    private static final long serialVersionUID = -6468591620733716563L;

    /**
     * Adds no fields of its own; the type alone tells the caller why it failed.
     */
    @Override
    public String toString() {
        return "NotEnoughCreditResponse";
    }
}
