/*
 * Holds the figures for one supermarket: counts as longs, an average as a double, total sales as a
 * BigDecimal, and the best-selling, least-selling and most replenished products plus the best
 * customer as nested objects. It is filled once through the all-argument constructor and has no
 * getters, so its data leaves it through JAXB field binding, equality, hash code and toString.
 * Equality compares every field reflectively, including the nested Product and Customer through
 * their own equals.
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
 * Business figures of one supermarket as its HQ sees them from receipts, supplier invoices and the
 * inventory mirror. The amount and the products and customer may be null when there is no data.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SMBusinessReport implements Serializable {

    private static final long serialVersionUID = 2235785466071547624L;

    private long receiptCount;
    private long itemsSold;
    private long customerCount;
    private long productsSold;
    private long invoiceCount;
    private long itemsReplenished;
    private long genericCouponsUsed;
    private long specificCouponsUsed;
    private long inventoryProducts;
    private long inventoryItems;
    /**
     * Stored as given with no rounding; a caller passing 6 items over 4 receipts stores 1.5.
     */
    private double averageItemsPerReceipt;
    /**
     * May be null; JAXB omits a null field from the XML instead of writing an empty element.
     */
    private BigDecimal totalSales;
    private Product bestSellingProduct;
    private Product leastSellingProduct;
    private String smName;
    private Product mostReplenishedProduct;
    private Customer bestCustomer;

    private SMBusinessReport() {
        // JAXB
    }

    /**
     * Seventeen positional arguments, many of them longs, so swapping two counts still compiles;
     * call sites must keep exactly this order.
     */
    public SMBusinessReport(long receiptCount, long itemsSold, long customerCount, long productsSold,
            long invoiceCount, long itemsReplenished, long genericCouponsUsed, long specificCouponsUsed,
            long inventoryProducts, long inventoryItems, double averageItemsPerReceipt, BigDecimal totalSales,
            Product bestSellingProduct, Product leastSellingProduct, String smName, Product mostReplenishedProduct,
            Customer bestCustomer) {
        this.receiptCount = receiptCount;
        this.itemsSold = itemsSold;
        this.customerCount = customerCount;
        this.productsSold = productsSold;
        this.invoiceCount = invoiceCount;
        this.itemsReplenished = itemsReplenished;
        this.genericCouponsUsed = genericCouponsUsed;
        this.specificCouponsUsed = specificCouponsUsed;
        this.inventoryProducts = inventoryProducts;
        this.inventoryItems = inventoryItems;
        this.averageItemsPerReceipt = averageItemsPerReceipt;
        this.totalSales = totalSales;
        this.bestSellingProduct = bestSellingProduct;
        this.leastSellingProduct = leastSellingProduct;
        this.smName = smName;
        this.mostReplenishedProduct = mostReplenishedProduct;
        this.bestCustomer = bestCustomer;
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
        // Shows only four of the fields, so two reports with the same output here can still be
        // unequal.
        return "SMBusinessReport{sm=" + smName + ", receipts=" + receiptCount + ", itemsSold=" + itemsSold
                + ", totalSales=" + totalSales + "}";
    }
}
