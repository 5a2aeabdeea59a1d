/*
 * Abstract base for infrastructure messages such as HeartbeatMessage, adding only a
 * serialVersionUID.
 */
package org.dordetix.jbb.infra.request;

import org.dordetix.jbb.core.comm.AbstractMessage;

public abstract class InfraMessage extends AbstractMessage {

    private static final long serialVersionUID = -3705497068978513254L;
}
