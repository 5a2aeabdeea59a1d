package org.dordetix.jbb.sm.entity;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An online order the customer picks up in a store.
 */
@XmlRootElement
public class InStorePickupOrder extends Order {

    private static final long serialVersionUID = 5323567003427155312L;

    /**
     * JAXB creates the order through this constructor and then fills customerId from the XML.
     */
    private InStorePickupOrder() {
        // JAXB
    }

    public InStorePickupOrder(long customerId) {
        super(customerId);
    }

    @Override
    public String toString() {
        return "InStorePickupOrder{customer=" + getCustomerId() + "}";
    }
}
