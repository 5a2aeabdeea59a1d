/*
 * Carries one advertisement as a category and a list of barcodes. It can be sent by Java
 * serialization or as JAXB XML, and its equality comes from its field values.
 */
package org.dordetix.jbb.sm.advertisement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dordetix.jbb.hq.entity.Category;

/**
 * A batch of advertised products, all from one category.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IssuedAdvertisement implements Serializable {

    private static final long serialVersionUID = -3370264311790463541L;

    private Category category;

    @XmlElement(name = "barcode")
    private List<Long> barcodes;

    /**
     * Starts with an empty list rather than null for JAXB to fill.
     */
    private IssuedAdvertisement() {
        // JAXB
        barcodes = new ArrayList<>();
    }

    public IssuedAdvertisement(Category category, List<Long> barcodes) {
        this.category = category;
        // Copied, so later changes to the caller's list do not alter this advertisement.
        this.barcodes = new ArrayList<>(barcodes);
    }

    /**
     * Returns the held list itself, so changes made through it change this advertisement and its
     * equality.
     */
    public List<Long> getBarcodes() {
        return barcodes;
    }

    @Override
    public boolean equals(Object o) {
        // Compares category and barcodes reflectively, skipping the static serialVersionUID;
        // barcodes must match in order.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return "IssuedAdvertisement{category=" + category + ", barcodes=" + barcodes + "}";
    }
}
