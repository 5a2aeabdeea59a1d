/*
 * Checks that a message or a request sent by a client reaches a batch executor, which counts down
 * a shared latch. The executor sits either on the same master interconnect as the client (local)
 * or on a slave interconnect (remote). Before each test, setUp builds a fresh latch, executor,
 * client and master/slave pair, and tearDown stops the executor and every interconnect the factory
 * made. Each test sends LATCH_COUNT items to "Executor" at tier 0 and waits up to ten seconds for
 * the latch to reach zero.
 */
package org.dordetix.jbb.core.comm;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlRootElement;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.executor.AbstractBatchExecutor;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.NullResponse;

/**
 * Interconnect covering test.
 * 
 */
public class InterconnectCommTest {
	/**
	 * This is both the latch's starting count and the number of sends, so each delivered item must
	 * cause exactly one countDown for await to succeed.
	 */
	private static final int LATCH_COUNT = 1;
	
	private CountDownLatch counterToGo;
	private Interconnect masterIC, slaveIC;
	
	private DummyExecutor executor;
	private DummyClient client;

	@Before
	public void setUp() throws IOException {
		counterToGo = new CountDownLatch(LATCH_COUNT);
		
		// The name "Executor" is the address every test sends to, so the two must stay equal.
		executor = new DummyExecutor("Executor", counterToGo);
		client = new DummyClient();
		
		masterIC = InterconnectFactory.getMaster();
		slaveIC = InterconnectFactory.getSlave();
	}
	
	@After
	public void tearDown() {
		executor.shutdown();
		InterconnectFactory.shutdownAll();
	}
	
	@Test
	public void testMessage_Remote() throws IOException {
		// Remote case: the executor is on the slave and the client on the master, so delivery has
		// to cross between the two interconnects.
		slaveIC.addLink(executor);
		masterIC.addLink(client);

		for (int c= 0; c < LATCH_COUNT; c++) {
			client.getLink().sendMessage("Executor", 0, new DecrementMessage());
		}
		
		try {
			// await returns false when ten seconds pass with the count above zero, and the
			// assertion reports that as "timeout".
			Assert.assertTrue("timeout", counterToGo.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testMessage_Local() throws IOException {
		// Local case: both ends are on the master interconnect.
		masterIC.addLink(executor);
		masterIC.addLink(client);

		for (int c= 0; c < LATCH_COUNT; c++) {
			client.getLink().sendMessage("Executor", 0, new DecrementMessage());
		}
		
		try {
			Assert.assertTrue("timeout", counterToGo.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testRequest_Local() throws IOException {
		masterIC.addLink(client);
		masterIC.addLink(executor);
		
		for (int c= 0; c < LATCH_COUNT; c++) {
			// The returned response is ignored; only the latch decides pass or fail.
			client.getLink().sendRequest("Executor", 0, new DecrementRequest());
		}
		
		try {
			Assert.assertTrue("timeout", counterToGo.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testRequest_Remote() throws IOException {
		masterIC.addLink(client);
		slaveIC.addLink(executor);
		
		for (int c= 0; c < LATCH_COUNT; c++) {
			client.getLink().sendRequest("Executor", 0, new DecrementRequest());
		}
		
		try {
			Assert.assertTrue("timeout", counterToGo.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	/**
	 * Counts down once for either decrement type and answers with NullResponse. Any other incoming
	 * gets an ErrorResponse and leaves the latch untouched, which makes the waiting test time out.
	 */
	private static class DummyExecutor extends AbstractBatchExecutor {
		private CountDownLatch counterToGo;
		
		public DummyExecutor(String name, CountDownLatch counter) {
			super(EntityType.DUMMY, name);
			counterToGo = counter;
		}

		@Override
		public Outgoing execute(int tier, Incoming incoming) {
			if (incoming instanceof DecrementMessage) {
				counterToGo.countDown();
				return new NullResponse();
			}
			
			if (incoming instanceof DecrementRequest) {
				counterToGo.countDown();
				return new NullResponse();
			}
			
			return new ErrorResponse("Unknown incoming");
		}
		
	}
	
	@XmlRootElement
	private static class DecrementMessage extends AbstractMessage {
		private static final long serialVersionUID = 2928647346103910255L;
	}
	
	@XmlRootElement
	private static class DecrementRequest extends AbstractRequest {
		private static final long serialVersionUID = 8736596274923992921L;
	}
}
