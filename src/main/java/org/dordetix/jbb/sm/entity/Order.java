package org.dordetix.jbb.sm.entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An online order of one customer, either picked up in a store or shipped. Messages that take
 * either kind are typed by this class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ InStorePickupOrder.class, ShippingOrder.class })
public abstract class Order implements Serializable {

    private static final long serialVersionUID = -3016815806587372412L;

    // With field access, JAXB reads and writes this field directly, so it needs no setter.
    private long customerId;

    protected Order() {
        // JAXB
    }

    protected Order(long customerId) {
        this.customerId = customerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    // Compares every non-static, non-transient field by reflection, subclass fields such as the
    // zip code included. hashCode uses the same fields, so the two stay consistent.
    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
