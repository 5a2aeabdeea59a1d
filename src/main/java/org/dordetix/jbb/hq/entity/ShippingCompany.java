/*
 * Holds a shipping company's id and zip code as a JAXB root element bound by field, with getters
 * for both and reflective equality over the two fields.
 */
package org.dordetix.jbb.hq.entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A company the order fulfillment unit can ship online orders with; shipping costs depend on the
 * zip code it ships from.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ShippingCompany implements Serializable {

    private static final long serialVersionUID = -8400834915472532744L;

    private long id;
    /**
     * A String, so a zip such as "01234" keeps its leading zero.
     */
    private String zip;

    /**
     * Private, for JAXB by reflection; zip stays null until unmarshalling fills it.
     */
    private ShippingCompany() {
        // JAXB
    }

    public ShippingCompany(long id, String zip) {
        this.id = id;
        this.zip = zip;
    }

    public long getId() {
        return id;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public boolean equals(Object o) {
        // Both fields are compared, so two companies with the same id but different zip codes are
        // unequal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return "ShippingCompany{id=" + id + ", zip=" + zip + "}";
    }
}
