/*
 * Transaction exception carrying a message for a replenish quantity judged too large.
 */
package org.dordetix.jbb.sm;

import org.dordetix.jbb.core.tx.TransactionException;

public class TooBigReplenishQuantityException extends TransactionException {
  private static final long serialVersionUID = 3876362670592012422L;

  public TooBigReplenishQuantityException(String message) {
    super(message);
  }
}
