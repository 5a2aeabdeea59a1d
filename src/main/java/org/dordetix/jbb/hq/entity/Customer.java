/*
 * Immutable record of one customer's details: id, name, address, card company and starting credit
 * limit. JAXB fills the fields directly through FIELD access, and equality and hashing both
 * reflect over every field, so two records with the same id but any other differing field are
 * unequal.
 */
package org.dordetix.jbb.hq.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A customer as registered at his home HQ: name, address, credit card company and the credit
 * limit the card started with.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Customer implements Serializable {

    private static final long serialVersionUID = 6040582387735384394L;

    private long id;
    private String name;
    private String street;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String creditCardCompany;
    private BigDecimal creditLimit;

    private Customer() {
        // JAXB
    }

    public Customer(long id, String name, String street, String city, String state, String zip, String country,
            String creditCardCompany, BigDecimal creditLimit) {
        this.id = id;
        this.name = name;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
        this.creditCardCompany = creditCardCompany;
        this.creditLimit = creditLimit;
    }

    public long getId() {
        return id;
    }

    public String getZip() {
        return zip;
    }

    /**
     * Only the starting limit; Storage builds each customer's Credit from it, and later
     * reservations or draws never change this value.
     */
    public BigDecimal getCreditLimit() {
        return creditLimit;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field, creditLimit with BigDecimal.equals, which also compares scale, so
        // limits of 100.0 and 100.00 make otherwise identical customers unequal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        // Address, card company and credit limit are left out of the text.
        return "Customer{id=" + id + ", name=" + name + ", zip=" + zip + "}";
    }
}
