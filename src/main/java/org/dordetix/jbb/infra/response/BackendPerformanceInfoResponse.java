/*
 * Response that wraps one BackendPerformanceData value for the requester and exposes it unchanged
 * through getData.
 */
package org.dordetix.jbb.infra.response;

import org.dordetix.jbb.core.comm.AbstractResponse;
import org.dordetix.jbb.infra.BackendPerformanceData;

public class BackendPerformanceInfoResponse extends AbstractResponse {

    private static final long serialVersionUID = -4150400696763254349L;

    private final BackendPerformanceData data;

    public BackendPerformanceInfoResponse(BackendPerformanceData data) {
        this.data = data;
    }

    public BackendPerformanceData getData() {
        return data;
    }

    @Override
    public String toString() {
        // The data's own toString is embedded, and string concatenation prints a null data as
        // data=null instead of failing.
        return "BackendPerformanceInfoResponse{" + "data=" + data + '}';
    }
}
