/*
 * Abstract base for purchase requests; both constructors only forward to the parent, and the
 * protected no-argument one exists for deserialization.
 */
package org.dordetix.jbb.sm.tx.request;

/**
 * Base class for purchase transactions.
 * 
 */
public abstract class AbstractPurchaseRequest extends AbstractBusinessTxInjectorRequest {

  private static final long serialVersionUID = -996275273139952691L;

  protected AbstractPurchaseRequest() {
    // deserialization
  }
  
  public AbstractPurchaseRequest(boolean isSaturate) {
    super(isSaturate);
  }

}
