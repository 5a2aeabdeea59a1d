/*
 * Inventory request, built from a barcode and quantity passed to InventoryRequest, that turns into
 * a MoveoutInventoryTransaction for the given SM and context; its label puts "MoveOut " in front
 * of the parent's toString.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.MoveoutInventoryTransaction;

/**
 * Request to transfer items to online channel.
 * 
 */
@XmlRootElement
public class MoveoutInventoryRequest extends InventoryRequest {

  private static final long serialVersionUID = 1000183331436482844L;

  /**
   * Private no-argument constructor for deserialization; it passes barcode 0 and quantity 0 to the
   * parent, so those are the values until deserialization sets them.
   */
  private MoveoutInventoryRequest() {
    this(0L, 0);
  }

  public MoveoutInventoryRequest(long barCode, int quantity) {
    super(barCode, quantity);
  }

  @Override
  public Transaction getTransaction(SM sm, TransactionContext ctx) {
    return new MoveoutInventoryTransaction(sm, this, ctx);
  }

  @Override
  public String toString() {
    return "MoveOut " + super.toString();
  }
}
