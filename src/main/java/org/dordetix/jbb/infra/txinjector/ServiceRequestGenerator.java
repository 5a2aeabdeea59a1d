package org.dordetix.jbb.infra.txinjector;

import java.util.List;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;

/**
 * Inteface to describe service activity generation.
 * There is only one dataset of probe requests for service generattor.
 * There is only one dataset for saturate requests for service generator.
 * For probe requests there is a feedback API that allow generators to receive information regarding each submitted probe request.
 */
public interface ServiceRequestGenerator {

    Request acquireRequest();

    /**
     * Returns whether the response counts as a success for this request.
     */
    boolean releaseRequest(Request request, Response response);

    /**
     * Requests to send once at the end; an empty list means none.
     */
    List<Request> getFinalizationRequests();

    BusinessRequestName getType();

    boolean canUsePrepared();
}
