/*
 * Holds one probe request and one saturate request, both fixed at construction, and returns those
 * same instances on every acquire, so all callers share them. A released probe counts as success
 * only when its response is an OkResponse, and prepared use is always allowed.
 */
package org.dordetix.jbb.infra.txinjector;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.response.OkResponse;

public class SingleRequestGenerator implements MixedRequestGenerator {

    private final BusinessRequestName name;
    private final Request probeRequest;
    private final Request saturateRequest;

    public SingleRequestGenerator(BusinessRequestName name, Request probeRequest, Request saturateRequest) {
        this.name = name;
        this.probeRequest = probeRequest;
        this.saturateRequest = saturateRequest;
    }

    @Override
    public Request acquireProbeRequest() {
        return probeRequest;
    }

	@Override
    public boolean releaseProbeRequest(Request request, Response response) {
		// Subclasses such as InventoryValueRequestGenerator inspect the response first and then
		// defer here for the success result.
		return response instanceof OkResponse;
    }

    @Override
    public Request acquireSaturateRequest() {
        return saturateRequest;
    }

    @Override
    public BusinessRequestName getRequestType() {
        return name;
    }

    @Override
    public boolean canUsePrepared() {
        return true;
    }
}
