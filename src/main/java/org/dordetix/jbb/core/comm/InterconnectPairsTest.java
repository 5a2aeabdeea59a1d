/*
 * Ignored stress test. It has 100 pool threads send 10000 stamped requests from an injector on the
 * master to a target on the slave. It checks that each response carries its own request's stamp,
 * so concurrent requests must not receive each other's answers. The target is either a plain
 * connection client answering in handle or a batch executor answering in execute. Before every
 * stamped request, a TimeoutingRequest is also queued. The client target sleeps 60 seconds on it,
 * while the executor target answers it at once with an error.
 */
package org.dordetix.jbb.core.comm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.executor.AbstractBatchExecutor;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;

/**
 * Test for getting response from paired client.
 * 
 * Let's do a ping-pong.
 * 
 */
@Ignore
public class InterconnectPairsTest {
	/**
	 * Number of stamped requests per run, and also the number of TimeoutingRequests queued between
	 * them.
	 */
	private static final int COUNT = 10000;
	/**
	 * Pool size shared by the stamped and the timeouting tasks.
	 */
	private static final int THREADS = 100;
	
	private DummyExecutor executor;
	/**
	 * All send tasks use this injector's uplink concurrently.
	 */
	private DummyClient client; // injector
	
	@Before
	public void setUp() throws IOException {
		executor = new DummyExecutor("Executor");
		// This is the nested DummyClient with a name argument, which shadows the package's
		// DummyClient.
		client = new DummyClient("Injector");
		
		// Reachable only by its name "TargetClient" on the slave.
		DummyClient targetClient = new DummyClient("TargetClient");		
		
		Interconnect masterIC = InterconnectFactory.getMaster();
		Interconnect slaveIC = InterconnectFactory.getSlave();		
		
		masterIC.addLink(client);
		slaveIC.addLink(executor);
		slaveIC.addLink(targetClient);
	}
	
	@After
	public void tearDown() {
		executor.shutdown();
		InterconnectFactory.shutdownAll();
	}
	
	@Test
	public void testJustComm() throws IOException {		
		runWith("TargetClient");		
	}

	@Test
	public void testCommAndExec() throws IOException {
		runWith("Executor");		
	}
	
	public void runWith(String target) {
		ExecutorService pool = Executors.newFixedThreadPool(THREADS);
		List<Future<Long>> results = new ArrayList<>();
		
		for (int c = 0; c < COUNT; c++) {
			// The Future is not kept; this task only occupies the pool and the target.
			pool.submit(new TimeoutingSendTask(target)); // just to exercise the timeouting "operation"
			Future<Long> future = pool.submit(new SendRequestTask(target, c));
			results.add(future);
		}
		
		pool.shutdown();
		
		// read the results in submission order; each must carry its own stamp
		for (int c = 0; c < COUNT; c++) {
			// Index c holds the future for stamp c, so the expected value is simply c.
			Future<Long> future = results.get(c);
			
			try {
				// get blocks until the task ends. An IllegalStateException from the task arrives
				// as ExecutionException and fails the test.
				long actual = future.get();
				Assert.assertEquals("Request stamp is not matched", c, actual);
			} catch (InterruptedException | ExecutionException e) {
				Assert.fail(e.getMessage());
			}		
		}
		
		try {
			// Waits up to a minute for the remaining tasks, such as timeouting sends, before
			// forcing the pool down.
			pool.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Assert.fail(e.getMessage());
		}
		
		pool.shutdownNow();
	}
	
	/**
	 * Sends back stamps.
	 *
	 */
	private static class DummyClient extends AbstractConnectionClient {
		public DummyClient(String name) {
			super(name);
		}

		@Override
		public List<Response> handle(String from, List<Request> requests, int currentTier, int targetTier) {
			List<Response> result = new ArrayList<>();
			
			for (Request request : requests) {
				if (request instanceof StampedRequest) {
					result.add(new StampedResponse(((StampedRequest)request).getStamp()));
				}
				
				if (request instanceof TimeoutingRequest) {
					// 1 minute timeout
					try {
						// An interrupt ends the sleep early, and the OkResponse is still added.
						TimeUnit.SECONDS.sleep(60);
					} catch (InterruptedException e) {
						// skip
					}
					
					result.add(new OkResponse());
				}
			}
			
			return result;
		}		
	}
	
	/**
	 * Responds with stamps.
	 *
	 */
	private static class DummyExecutor extends AbstractBatchExecutor {
		
		public DummyExecutor(String name) {
			super(EntityType.DUMMY, name);			
		}

		@Override
		public Outgoing execute(int tier, Incoming incoming) {
			if (incoming instanceof StampedRequest) {
				// Echoing the stamp lets the caller match the response to its request; a
				// TimeoutingRequest gets the ErrorResponse below.
				return new StampedResponse(((StampedRequest)incoming).getStamp());
			}
			
			return new ErrorResponse("Unknown incoming");
		}		
	}
	
	/**
	 * The request has a unique stamp and yields response with same stamp.
	 *
	 */
	@XmlRootElement
	private static class StampedRequest extends AbstractRequest {
		private static final long serialVersionUID = 7811254821643300518L;
		
		/**
		 * The stamp is marshalled as an XML element. The private no-argument constructor gives
		 * JAXB an instance with stamp 0.
		 */
		@XmlElement
		private final long stamp;
		
		private StampedRequest() {
			this(0);
		}

		public StampedRequest(long stamp) {
			this.stamp = stamp;		
		}

		public long getStamp() {
			return stamp;
		}
	}
	
	/**
	 * Just a stamped response.
	 *
	 */
	private static class StampedResponse extends AbstractResponse {
		private static final long serialVersionUID = -8774236831925328402L;
		
		/**
		 * Copied from the request's stamp and compared against the submission index.
		 */
		private final long stamp;
		
		private StampedResponse() {
			this(0);
		}

		public StampedResponse(long stamp) {
			this.stamp = stamp;
		}

		public long getStamp() {
			return stamp;
		}
	}

	/**
	 * Responds after 1 minute.
	 *
	 */
	private static class TimeoutingRequest extends AbstractRequest {
		private static final long serialVersionUID = 4783163900616261340L;
	}
	
	/**
	 * Sends a request with {@link TimeoutingRequest} to target.
	 *
	 */
	private class TimeoutingSendTask implements Runnable {
		/**
		 * Inner rather than static because run uses the outer test's client.
		 */
		private final String target;
		
		public TimeoutingSendTask(String target) {
			this.target = target;
		}

		@Override
		public void run() {
			// The response is ignored; the call only blocks until the target answers.
			client.getLink().sendRequest(target, 0, new TimeoutingRequest());
		}
	}
	
	/**
	 * Sends a request with a stamp.
	 *
	 */
	private class SendRequestTask implements Callable<Long> {
		/**
		 * Inner rather than static because call uses the outer test's client.
		 */
		private final String target;
		private final long stamp;
		
		public SendRequestTask(String target, long stamp) {
			this.target = target;
			this.stamp = stamp;
		}
		
		@Override
		public Long call() throws Exception {			
			Response response = client.getLink().sendRequest(target, 0, new StampedRequest(stamp));			
			
			if (response instanceof StampedResponse) {
				return ((StampedResponse)response).getStamp();
			}
			
			// Any other response, such as an ErrorResponse, makes the future fail instead of
			// returning a wrong stamp.
			throw new IllegalStateException("Unknown response: " + response);
		}
	}
}
