package org.dordetix.jbb.hq.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dordetix.jbb.core.collections.HashMultiMap;
import org.dordetix.jbb.sm.coupon.GenericCoupon;
import org.dordetix.jbb.sm.coupon.SpecificCoupon;

/**
 * Receipt of one purchase by one customer. Its lines are keyed by the name of the supermarket
 * whose stock they were taken from, which for online purchases need not be the supermarket that
 * issued the receipt.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Receipt implements Serializable {

    private static final long serialVersionUID = 4919829271540497531L;

    private long id;
    private String smName;
    private long customerId;

    /**
     * The map of lines has no direct XML form, so LinesAdapter writes it as one sm element per
     * key.
     */
    @XmlJavaTypeAdapter(LinesAdapter.class)
    private HashMultiMap<String, ReceiptLine> lines;

    @XmlElement(name = "specificCoupon")
    private Set<SpecificCoupon> specificCoupons;

    @XmlElement(name = "barcode")
    private Set<Long> allBarcodes;

    private long timestamp;
    private BigDecimal totalAmount;
    private GenericCoupon genericCoupon;

    /**
     * Empty collections mean a document without lines, coupons or barcodes still gives empty
     * collections, not null.
     */
    private Receipt() {
        // JAXB
        lines = new HashMultiMap<>();
        specificCoupons = new HashSet<>();
        allBarcodes = new HashSet<>();
    }

    /**
     * @param id              receipt id
     * @param smName          supermarket that issued the receipt
     * @param customerId      customer who paid
     * @param lines           lines keyed by the supermarket whose stock was used
     * @param specificCoupons specific coupons applied to the lines
     * @param allBarcodes     barcodes of all lines
     * @param timestamp       time of the purchase, in milliseconds
     * @param totalAmount     amount paid
     * @param genericCoupon   generic coupon applied to the total, or null
     */
    public Receipt(long id, String smName, long customerId, HashMultiMap<String, ReceiptLine> lines,
            Set<SpecificCoupon> specificCoupons, Set<Long> allBarcodes, long timestamp, BigDecimal totalAmount,
            GenericCoupon genericCoupon) {
        this.id = id;
        this.smName = smName;
        this.customerId = customerId;
        // The lines and both sets are kept as passed, not copied, so the receipt shares them with
        // the caller.
        this.lines = lines;
        this.specificCoupons = specificCoupons;
        this.allBarcodes = allBarcodes;
        this.timestamp = timestamp;
        this.totalAmount = totalAmount;
        this.genericCoupon = genericCoupon;
    }

    public String getSmName() {
        return smName;
    }

    public long getCustomerId() {
        return customerId;
    }

    public HashMultiMap<String, ReceiptLine> getLines() {
        return lines;
    }

    public Set<SpecificCoupon> getSpecificCoupons() {
        return specificCoupons;
    }

    /**
     * Each barcode appears once, because the field is a set.
     */
    public Collection<Long> getAllBarcodes() {
        return allBarcodes;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public GenericCoupon getGenericCoupon() {
        return genericCoupon;
    }

    @Override
    public boolean equals(Object o) {
        // Every field takes part, including lines, coupons, barcodes and timestamp, so two
        // receipts with the same id but different contents are unequal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return "Receipt{id=" + id + ", sm=" + smName + ", customer=" + customerId + ", total=" + totalAmount
                + ", lines=" + lines + "}";
    }

    /**
     * Binds the lines as one entry per supermarket with its lines.
     */
    public static class LinesAdapter extends XmlAdapter<LinesAdapter.Entries, HashMultiMap<String, ReceiptLine>> {

        /**
         * Named XML types keep these helper classes apart from other types in the same schema.
         */
        @XmlType(name = "receiptLines")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Entries {
            @XmlElement(name = "sm")
            List<Entry> entries = new ArrayList<>();
        }

        @XmlType(name = "receiptLinesOfSM")
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Entry {
            /**
             * The supermarket name is written as an attribute of its sm element, and its lines as
             * line children.
             */
            @XmlAttribute
            String name;
            @XmlElement(name = "line")
            List<ReceiptLine> lines = new ArrayList<>();
        }

        @Override
        public HashMultiMap<String, ReceiptLine> unmarshal(Entries v) {
            HashMultiMap<String, ReceiptLine> map = new HashMultiMap<>();
            for (Entry entry : v.entries) {
                map.putAll(entry.name, entry.lines);
            }
            return map;
        }

        @Override
        public Entries marshal(HashMultiMap<String, ReceiptLine> v) {
            Entries entries = new Entries();
            for (String name : v.keySet()) {
                Entry entry = new Entry();
                entry.name = name;
                entry.lines.addAll(v.get(name));
                entries.entries.add(entry);
            }
            return entries;
        }
    }
}
