package org.dordetix.jbb.infra.txinjector;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;

/**
 * Provides command to be used for probe and saturators.
 */
public interface MixedRequestGenerator {
    
    /**
     * May return the same instance on every call, as SingleRequestGenerator does.
     */
    Request acquireProbeRequest();
    
    /**
     * Returns whether the probe response counts as a success.
     */
    boolean releaseProbeRequest(Request request, Response response);
    
    Request acquireSaturateRequest();
    
    BusinessRequestName getRequestType();
    
    boolean canUsePrepared();
}
