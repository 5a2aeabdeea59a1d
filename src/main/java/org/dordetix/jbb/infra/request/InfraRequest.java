/*
 * Abstract base of the request types shown here, adding nothing beyond AbstractRequest but a
 * serialVersionUID.
 */
package org.dordetix.jbb.infra.request;

import org.dordetix.jbb.core.comm.AbstractRequest;

public abstract class InfraRequest extends AbstractRequest {


    private static final long serialVersionUID = 6682912048969606868L;
}
