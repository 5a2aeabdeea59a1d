/*
 * Final JAXB request with no fields of its own that builds a DiscountIssueTransaction from the
 * given SM, context and itself; toString returns a fixed label.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.DiscountIssueTransaction;

/**
 * Request to transfer items to discount.
 * 
 */
@XmlRootElement
public final class DiscountIssueRequest extends AbstractServiceTxInjectorRequest {

  private static final long serialVersionUID = 7730217647673140796L;

  /**
   * Each call creates a separate transaction instance, and the request adds no state beyond what
   * its parents hold.
   */
  @Override
  public Transaction getTransaction(SM sm, TransactionContext ctx) {
    return new DiscountIssueTransaction(sm, this, ctx);
  }

  @Override
  public String toString() {
    return "Discount Issue";
  }
}
