/*
 * Response with no payload; its type alone is the message, and toString returns a fixed label.
 */
package org.dordetix.jbb.infra.response;

import org.dordetix.jbb.core.comm.AbstractResponse;

public class NoPerformanceInfoResponse extends AbstractResponse {

	private static final long serialVersionUID = -4462387405919413814L;

    @Override
    public String toString() {
        return "NoPerformanceInfoResponse";
    }
}
