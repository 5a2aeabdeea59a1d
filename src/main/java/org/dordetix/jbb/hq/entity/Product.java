/*
 * Holds one catalogue entry (barcode, name, price, weight, volume, description and a set of
 * categories) as a JAXB root element whose categories appear as repeated category elements. Only
 * barcode, price and categories have getters. Equality and hash code compare every field
 * reflectively, so two products with the same barcode but different prices or names are unequal.
 */
package org.dordetix.jbb.hq.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A product of the catalogue kept by the HQ and resolved by supermarkets by its barcode.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Product implements Serializable {

    private static final long serialVersionUID = -2530853436470468917L;

    private long barcode;
    private String name;
    private BigDecimal price;
    private int weight;
    private int volume;
    private String description;

    @XmlElement(name = "category")
    private Set<Category> categories;

    /**
     * Private, for JAXB by reflection; starts with an empty set so a product without category
     * elements has no categories rather than null.
     */
    private Product() {
        // JAXB
        categories = new HashSet<>();
    }

    /**
     * @param weight   weight in grams
     * @param volume   volume in cubic centimetres
     */
    public Product(long barcode, String name, BigDecimal price, int weight, int volume, String description,
            Set<Category> categories) {
        this.barcode = barcode;
        this.name = name;
        this.price = price;
        this.weight = weight;
        this.volume = volume;
        this.description = description;
        // Copies into a new HashSet, so duplicate categories collapse and the caller's set stays
        // separate; a null set throws NullPointerException.
        this.categories = new HashSet<>(categories);
    }

    public long getBarcode() {
        return barcode;
    }

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Returns the internal set itself, so a caller that adds to it changes this product's equality
     * and hash code, which breaks lookups of a product already stored in a hash-based collection.
     */
    public Set<Category> getCategories() {
        return categories;
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return "Product{barcode=" + barcode + ", name=" + name + ", price=" + price + ", categories=" + categories + "}";
    }
}
