/*
 * Single-request generator for business reports on the named store, built from two
 * BusinessReportRequest variants that differ only in their boolean flag.
 */
package org.dordetix.jbb.infra.txinjector;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.hq.tx.request.BusinessReportRequest;
import org.dordetix.jbb.hq.tx.response.BusinessReportResponse;

public class BusinessReportRequestGenerator extends SingleRequestGenerator {

	public BusinessReportRequestGenerator(String smName) {
		super(BusinessRequestName.BUSINESS_REPORT, new BusinessReportRequest(smName, false), new BusinessReportRequest(smName, true));
	}

	@Override
	public boolean releaseProbeRequest(Request req, Response resp) {
		// A BusinessReportResponse is accepted directly. Any other response falls back to the
		// parent's check.
		return (resp instanceof BusinessReportResponse) || super.releaseProbeRequest(req, resp);
	}

}
