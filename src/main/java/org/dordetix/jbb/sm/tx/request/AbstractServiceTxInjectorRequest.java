package org.dordetix.jbb.sm.tx.request;

/**
 * Base class for non-business service-related {@link AbstractTxInjectorRequest}, such as for
 * example Advertisement Issue
 *
 */
public abstract class AbstractServiceTxInjectorRequest extends AbstractTxInjectorRequest {
  private static final long serialVersionUID = 7688378969744335945L;

  /**
   * Only a no-argument constructor exists, so service requests never set the saturate flag here.
   */
  protected AbstractServiceTxInjectorRequest() {
    // deserialization
  }
}
