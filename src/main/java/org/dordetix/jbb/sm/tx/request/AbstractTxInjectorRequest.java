package org.dordetix.jbb.sm.tx.request;

import javax.xml.bind.annotation.XmlElement;

import org.dordetix.jbb.core.comm.AbstractRequest;

/**
 * Base class of the requests the transaction injector issues. A saturate request is sent in
 * saturation batches rather than as a timed probe.
 *
 */
public abstract class AbstractTxInjectorRequest extends AbstractRequest {

  /**
   * Changing this value breaks reading instances that were serialized under the current one.
   */
  private static final long serialVersionUID = -2181634458016357315L;

  @XmlElement
  private final boolean saturate;

  /**
   * Without an argument, the request is not a saturate request.
   */
  protected AbstractTxInjectorRequest() {
    this(false);
  }

  protected AbstractTxInjectorRequest(boolean isSaturate) {
    this.saturate = isSaturate;
  }

  public boolean isSaturate() {
    return saturate;
  }

  @Override
  public String toString() {
    return "saturate=" + saturate;
  }
}
