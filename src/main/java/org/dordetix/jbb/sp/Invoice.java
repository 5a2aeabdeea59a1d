/*
 * Serializable record, bound to XML by JAXB, of quantities per barcode, tagged with a sender name,
 * a destination name and a Key. Equality and hashing use only the key, so two invoices with the
 * same key id are equal whatever their lines or names. Lines are written through add and read
 * through getBarcodes and getQuantity.
 */
package org.dordetix.jbb.sp;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.dordetix.jbb.core.comm.transport.encapsulation.JAXBAdapters;

/**
 * Invoice replenished by {@link SP} to corresponding SM.
 *
 */
@XmlRootElement
public class Invoice implements Serializable {
  private static final long serialVersionUID = -4709899591712951040L;

  @XmlElement private String SPName;
  @XmlElement private String destinationSM;
  
  /**
   * Maps barcode to quantity; the XML form goes through JAXBAdapters.HashMapAdapter.
   */
  @XmlJavaTypeAdapter(JAXBAdapters.HashMapAdapter.class)
  private Map<Long, Integer> lines;
  
  @XmlElement private Key key;

  /**
   * Used for deserialization; lines stays null here, so it must be filled in before add,
   * getBarcodes or getQuantity are called.
   */
  private Invoice() {
    // deserialization
  }

  public Invoice(Key key, String SPName, String destinationSM) {
    this.key = key;
    this.SPName = SPName;
    this.destinationSM = destinationSM;
    this.lines = new HashMap<Long, Integer>();
  }

  /**
   * put replaces any earlier line for the same barcode: adding barcode 5 with quantity 3 and then
   * with 2 leaves quantity 2, not 5.
   */
  public void add(long barcode, int quantity) {
    lines.put(barcode, quantity);
  }

  public Collection<Long> getBarcodes() {
    // Read-only view backed by the map, so later add calls show up in it.
    return Collections.unmodifiableSet(lines.keySet());
  }

  /**
   * The map result is unboxed to int, so a barcode not on the invoice throws NullPointerException
   * rather than returning 0.
   */
  public int getQuantity(long barcode) {
    return lines.get(barcode);
  }

  @Override
  public String toString() {
    return "Invoice{" + "supplier name='" + SPName + '\'' + ", destination supermarket="
        + destinationSM + ", lines=" + lines + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    Invoice invoice = (Invoice) o;
    // Only the key is compared; SPName, destinationSM and lines are ignored, which keeps this
    // consistent with hashCode.
    if ((key != null)? !key.equals(invoice.key) : invoice.key != null) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(key);
  }

  public String getSupplier() {
    return SPName;
  }

  public String getDestinationSupermarket() {
    return destinationSM;
  }



  public Key getKey() {
    return key;
  }

  @XmlRootElement
  public static class Key implements Serializable {
    private static final long serialVersionUID = 2437625861054751718L;

    @XmlElement private final long id;

    /**
     * Default constructor required by JAXB and as part of RawData contract.
     */
    public Key() {
      this(0);
    }

    public Key(long id) {
      this.id = id;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      Key key = (Key) o;
      if (id != key.id)
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      return Objects.hash(id);
    }

    @Override
    public String toString() {
      // Concatenating with an empty string gives the id's decimal text, so an id of 42 prints as
      // 42.
      return "" + id;
    }
  }
}
