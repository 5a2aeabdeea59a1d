/*
 * Holds one receipt line as a JAXB root element bound by field: a barcode, a quantity and a
 * BigDecimal amount. It has getters but no setters, and equality, hash code and toString cover all
 * three fields.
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
 * One line of a receipt: the quantity bought of one barcode and the amount paid for it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReceiptLine implements Serializable {

    private static final long serialVersionUID = -3322532197062436196L;

    private long barcode;
    private int quantity;
    private BigDecimal amount;

    /**
     * Private, for JAXB by reflection; amount stays null until unmarshalling fills it.
     */
    private ReceiptLine() {
        // JAXB
    }

    public ReceiptLine(long barcode, int quantity, BigDecimal amount) {
        this.barcode = barcode;
        this.quantity = quantity;
        this.amount = amount;
    }

    public long getBarcode() {
        return barcode;
    }

    public int getQuantity() {
        return quantity;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public boolean equals(Object o) {
        // The amount is compared with BigDecimal.equals, which is scale-sensitive, so a line of
        // 2.0 and one of 2.00 with the same barcode and quantity are unequal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return "ReceiptLine{barcode=" + barcode + ", quantity=" + quantity + ", amount=" + amount + "}";
    }
}
