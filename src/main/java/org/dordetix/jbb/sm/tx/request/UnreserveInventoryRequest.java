/*
 * Inventory request, built from a barcode and quantity passed to InventoryRequest, that turns into
 * an UnreserveInventoryTransaction for the given SM and context; its label puts "Unreserve " in
 * front of the parent's toString.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.UnreserveInventoryTransaction;

/**
 * Unreserves given amount of item from inventory.
 * 
 */
@XmlRootElement
public class UnreserveInventoryRequest extends InventoryRequest {

  private static final long serialVersionUID = 633255048626366018L;

  /**
   * Private no-argument constructor for deserialization; it passes barcode 0 and quantity 0 to the
   * parent until deserialization sets the real values.
   */
  private UnreserveInventoryRequest() {
    this(0L, 0);
  }

  public UnreserveInventoryRequest(long barCode, int quantity) {
    super(barCode, quantity);
  }

  @Override
  public Transaction getTransaction(SM sm, TransactionContext ctx) {
    return new UnreserveInventoryTransaction(sm, this, ctx);
  }

  @Override
  public String toString() {
    return "Unreserve " + super.toString();
  }
}
