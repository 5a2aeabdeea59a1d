/*
 * Request with no fields of its own that JAXB binds as a root element and that turns itself into
 * an AdvertisementIssueTransaction, giving the transaction the SM, this request and the context.
 */
package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.tx.Transaction;
import org.dordetix.jbb.core.tx.TransactionContext;
import org.dordetix.jbb.sm.SM;
import org.dordetix.jbb.sm.tx.AdvertisementIssueTransaction;

@XmlRootElement
public class AdvertisementIssueRequest extends AbstractServiceTxInjectorRequest {

  private static final long serialVersionUID = 4830524698567793200L;

  /**
   * Each call builds a new transaction object; nothing is cached on the request.
   */
  @Override
  public Transaction getTransaction(SM sm, TransactionContext ctx) {
    return new AdvertisementIssueTransaction(sm, this, ctx);
  }

  @Override
  public String toString() {
    return "Advertisement Issue";
  }
}
