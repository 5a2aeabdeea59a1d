package org.dordetix.jbb.sm.tx.request;

/**
 * Request resulting in the body business activity.
 * 
 */
public abstract class AbstractBusinessTxInjectorRequest extends AbstractTxInjectorRequest {

  private static final long serialVersionUID = -7072601675791560893L;

  protected AbstractBusinessTxInjectorRequest() {
    // deserialization
  }

  /**
   * The flag is passed straight to the base request; this class adds no state of its own.
   */
  public AbstractBusinessTxInjectorRequest(boolean isSaturate) {
    super(isSaturate);
  }

}
