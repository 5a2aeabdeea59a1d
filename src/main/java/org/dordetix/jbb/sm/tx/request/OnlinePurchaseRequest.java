/*
 * Purchase request whose saturation flag is passed up through AbstractPurchaseRequest and that
 * creates an OnlinePurchaseTransaction from the given SM, context and itself.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.OnlinePurchaseTransaction;

/**
 * Request to make a purchase with online channel.
 * 
 */
@XmlRootElement
public class OnlinePurchaseRequest extends AbstractPurchaseRequest {

  private static final long serialVersionUID = 714467188787578260L;

  /**
   * Private constructor for deserialization; it runs the parents' no-argument constructors, which
   * do not take a flag, so the flag is left for deserialization to fill in.
   */
  private OnlinePurchaseRequest() {
    // deserialization
  }

  public OnlinePurchaseRequest(boolean isSaturate) {
    super(isSaturate);
  }
  
  @Override
  public Transaction getTransaction(SM sm, TransactionContext ctx) {
    return new OnlinePurchaseTransaction(sm, this, ctx);
  }

  @Override
  public String toString() {
    // The parent's text follows after a comma, where the inventory requests use a space.
    return "Online Purchase, "+ super.toString();
  }
}
