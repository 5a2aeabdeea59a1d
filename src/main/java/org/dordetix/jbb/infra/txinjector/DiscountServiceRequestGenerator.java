/*
 * Alternates discount traffic between issuing and removing. It sends issue requests until a
 * DiscountIssueResponse raises the outstanding count, and remove requests while that count is
 * positive. OkResponse lowers the count, and finalization turns whatever remains into remove
 * requests. A single lock serialises all access to the count.
 */
package org.dordetix.jbb.infra.txinjector;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.sm.tx.request.DiscountIssueRequest;
import org.dordetix.jbb.sm.tx.request.DiscountRemoveRequest;
import org.dordetix.jbb.sm.tx.response.DiscountIssueResponse;

public class DiscountServiceRequestGenerator implements ServiceRequestGenerator {
	/**
	 * Updated only from responses in releaseRequest, never when a request is handed out.
	 */
	private int issued = 0;
	private final Lock lock = new ReentrantLock();

	@Override
	public Request acquireRequest() {
		lock.lock();
		try {
			return (issued <= 0) ? new DiscountIssueRequest() : new DiscountRemoveRequest();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean releaseRequest(Request req, Response resp) {
		lock.lock();
		try {
			if (resp instanceof DiscountIssueResponse) {
				issued += 1;
				return true;
			} else if (resp instanceof OkResponse) {
				// Clamped at zero, so surplus OK responses from concurrent removes cannot drive
				// the count negative.
				issued = Math.max(0, issued - 1);
				return true;
			}
		} finally {
			lock.unlock();
		}
		// Unrecognised responses leave the count unchanged, and the method returns false.
		return false;
	}

	@Override
	public List<Request> getFinalizationRequests() {
		lock.lock();
		try {
			// Builds an immutable list of one repeated remove request, then zeroes the count so
			// the same discounts are not drained twice.
			List<Request> requests = Collections.nCopies(issued, new DiscountRemoveRequest());
			issued = 0;
			return requests;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public BusinessRequestName getType() {
		return BusinessRequestName.DISCOUNTS;
	}

	@Override
	public boolean canUsePrepared() {
		return false;
	}
}
