/*
 * Generates shipping-order processing work for the service side. Each acquire builds a new
 * online-order processing request with the flag set to false, and a release counts as success only
 * when the response is an OkResponse. No finalization requests are issued, and prepared use is
 * always allowed.
 */
package org.dordetix.jbb.infra.txinjector;

import java.util.Collections;
import java.util.List;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.tx.request.OnlineOrderProcessRequest;

public class OnlineShippingOrderProcessingGenerator implements ServiceRequestGenerator {

    public OnlineShippingOrderProcessingGenerator() {
    }

    @Override
    public Request acquireRequest() {
        // Passing false here is the only difference from the in-store pickup generator, which
        // passes true.
        return new OnlineOrderProcessRequest(false);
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
		return BusinessRequestName.SHIPPING_ORDER;
    }

    @Override
    public boolean canUsePrepared() {
        return true;
    }
}
