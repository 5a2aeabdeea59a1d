package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlElement;

import org.dordetix.jbb.core.comm.AbstractRequest;

/**
 * Base class of the requests that work on a quantity of one barcode in an SM's inventory.
 *
 */
public abstract class InventoryRequest extends AbstractRequest {

  private static final long serialVersionUID = 2412853360862117417L;

  @XmlElement
  private final long barcode;

  @XmlElement
  private final int quantity;

  /**
   * Both values are final and set only here. toString prints them as, for example, barcode=42,
   * quantity=3.
   */
  public InventoryRequest(long barcode, int quantity) {
    this.barcode = barcode;
    this.quantity = quantity;
  }

  public long getBarcode() {
    return barcode;
  }

  public int getQuantity() {
    return quantity;
  }

  @Override
  public String toString() {
    return "barcode=" + barcode + ", quantity=" + quantity;
  }
}
