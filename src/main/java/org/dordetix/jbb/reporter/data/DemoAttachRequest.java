/*
 * Request type with no state beyond what AbstractRequest holds.
 */
package org.dordetix.jbb.reporter.data;

import org.dordetix.jbb.core.comm.AbstractRequest;

public class DemoAttachRequest extends AbstractRequest {
  private static final long serialVersionUID = -3489013233263200289L;
}
