/*
 * Transaction exception carrying a message for a product that could not be resolved.
 */
package org.dordetix.jbb.sm;

import org.dordetix.jbb.core.tx.TransactionException;

public class ProductResolveFailedException extends TransactionException {
  private static final long serialVersionUID = 2535328838467555733L;

  public ProductResolveFailedException(String message) {
    super(message);
  }
}
