/*
 * Serializable, XML-bindable value object holding a purchase's amounts and the customer id. JAXB
 * fills its fields directly after the private constructor runs, while code builds it with the
 * four-argument constructor and reads it through getters, and equality compares every field.
 */
package org.dordetix.jbb.sm;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A purchase paid in installments: the amount bought, the part already paid, the fee charged with
 * each installment and the customer who owes the rest.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class InstallmentPurchase implements Serializable {

    private static final long serialVersionUID = 1808468004413393393L;

    /**
     * Not final, since field-level JAXB binding writes these after the no-argument constructor has
     * run.
     */
    private BigDecimal totalAmount;
    private BigDecimal paidAmount;
    private BigDecimal fee;
    private long customerId;

    private InstallmentPurchase() {
        // JAXB
    }

    public InstallmentPurchase(BigDecimal totalAmount, BigDecimal paidAmount, BigDecimal fee, long customerId) {
        this.totalAmount = totalAmount;
        this.paidAmount = paidAmount;
        this.fee = fee;
        this.customerId = customerId;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getPaidAmount() {
        return paidAmount;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public long getCustomerId() {
        return customerId;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all four instance fields by reflection; BigDecimal equality counts scale, so
        // totals of 1.0 and 1.00 make two purchases unequal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent in hash-based
        // collections.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return "InstallmentPurchase{customer=" + customerId + ", total=" + totalAmount + ", paid=" + paidAmount
                + ", fee=" + fee + "}";
    }
}
