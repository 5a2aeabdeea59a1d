/*
 * Service request generator that creates a new installment purchase void request on each acquire,
 * counts only an OkResponse as success, has no finalization requests and allows prepared sending.
 */
package org.dordetix.jbb.infra.txinjector;

import java.util.Collections;
import java.util.List;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.hq.tx.request.InstallmentPurchaseVoidRequest;

public class InstallmentPurchaseVoidGenerator implements ServiceRequestGenerator {

    @Override
    public Request acquireRequest() {
        return new InstallmentPurchaseVoidRequest();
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
        return BusinessRequestName.INSTALLMENT_VOID;
    }

    @Override
    public boolean canUsePrepared() {
        // Returning true lets the Driver's ServiceTask prepare one request once and resend it when
        // prepared sending is enabled.
        return true;
    }
}
