/*
 * Generates headquarters invoice processing work for the service side. Each acquire builds a new
 * ProcessHQInvoicesRequest, and a release counts as success only when the response is an
 * OkResponse. No finalization requests are issued, and prepared use is always allowed.
 */
package org.dordetix.jbb.infra.txinjector;

import java.util.Collections;
import java.util.List;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.tx.request.ProcessHQInvoicesRequest;

public class ProcessHQInvoicesRequestGenerator implements ServiceRequestGenerator {

    public ProcessHQInvoicesRequestGenerator() {
    }

    @Override
    public Request acquireRequest() {
        // A new request object is built per call, so no request instance is shared between calls.
        return new ProcessHQInvoicesRequest();
    }

    @Override
    public boolean releaseRequest(Request request, Response response) {
		return response instanceof OkResponse;
    }

    @Override
    public List<Request> getFinalizationRequests() {
        return Collections.emptyList();
    }

    @Override
    public BusinessRequestName getType() {
		return BusinessRequestName.PROCESSHQINVOICES;
    }

    @Override
    public boolean canUsePrepared() {
        return true;
    }
}
