/*
 * Holds the customer id kept by Order plus a zip code; Order's reflection-based equals and
 * hashCode look at every field, so two shipping orders match only with the same customer and zip
 * code.
 */
package org.dordetix.jbb.sm.entity;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An online order shipped to the customer's zip code.
 */
@XmlRootElement
public class ShippingOrder extends Order {

    private static final long serialVersionUID = -1462920744101395167L;

    private String zipcode;

    /**
     * The zip code stays null until JAXB fills the fields directly.
     */
    private ShippingOrder() {
        // JAXB
    }

    public ShippingOrder(long customerId, String zipcode) {
        super(customerId);
        this.zipcode = zipcode;
    }

    public String getZipcode() {
        return zipcode;
    }

    @Override
    public String toString() {
        return "ShippingOrder{customer=" + getCustomerId() + ", zip=" + zipcode + "}";
    }
}
