/*
 * Drives advertisement traffic as a toggle: while no advertisement is counted as outstanding it
 * hands out issue requests, and otherwise it hands out remove requests. The count changes only
 * when responses come back through releaseRequest. At the end, getFinalizationRequests drains it
 * into remove requests. One lock guards every read and write of the count.
 */
package org.dordetix.jbb.infra.txinjector;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.dordetix.jbb.core.comm.Request;
import org.dordetix.jbb.core.comm.Response;
import org.dordetix.jbb.core.tx.response.OkResponse;
import org.dordetix.jbb.sm.tx.request.AdvertisementIssueRequest;
import org.dordetix.jbb.sm.tx.request.AdvertisementRemoveRequest;
import org.dordetix.jbb.sm.tx.response.AdvertisementIssueResponse;

public class AdvertisementServiceRequestGenerator implements ServiceRequestGenerator {
	/**
	 * Outstanding advertisements, as learned from responses. acquireRequest only reads this count,
	 * so several callers can each get a remove request for the same advertisement.
	 */
	private int issued = 0;
	private final Lock lock = new ReentrantLock();

	@Override
	public Request acquireRequest() {
		lock.lock();
		try {
			return (issued <= 0) ? new AdvertisementIssueRequest() : new AdvertisementRemoveRequest();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean releaseRequest(Request req, Response resp) {
		lock.lock();
		try {
			if (resp instanceof AdvertisementIssueResponse) {
				issued += 1;
				return true;
			} else if (resp instanceof OkResponse) {
				// Clamped at zero. With issued at 1, two concurrent removes that both come back OK
				// end at 0, not -1.
				issued = Math.max(0, issued - 1);
				return true;
			}
		} finally {
			lock.unlock();
		}
		// Any other response type leaves the count unchanged, and the method returns false.
		return false;
	}

	@Override
	public List<Request> getFinalizationRequests() {
		lock.lock();
		try {
			// nCopies repeats one shared request object issued times, and gives an empty list when
			// issued is 0. Resetting the count means a second call returns nothing.
			List<Request> requests = Collections.nCopies(issued, new AdvertisementRemoveRequest());
			issued = 0;
			return requests;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public BusinessRequestName getType() {
		return BusinessRequestName.ADVERTISEMENTS;
	}

	@Override
	public boolean canUsePrepared() {
		return false;
	}
}
