/*
 * Ignored test that bounces one message among five executors through a round-robin router until a
 * shared latch of 1000 reaches zero. Each executor has its own slave interconnect, and the router
 * and the injecting client share another slave. The client sends one DecrementMessage to
 * "Balancer". Each executor that receives it counts down and sends a new DecrementMessage back to
 * "Balancer", so each hop starts the next. The test waits up to one minute.
 */
package org.dordetix.jbb.core.comm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.dordetix.jbb.core.executor.BalancedRoundRobinBatchRouter;
import org.dordetix.jbb.core.executor.BatchRouter;
import org.dordetix.jbb.core.executor.RouterUtil;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.NullResponse;

/**
 * Covering test for {@link Interconnect}.
 * 
 */
@Ignore
public class InterconnectMultiHopTest {
	private static final int COUNT = 5; // amount of test clients
	/**
	 * Each delivery to an executor is one hop and one countDown, so this is the number of
	 * deliveries the test needs.
	 */
	private static final int LATCH_COUNT = 1000; // hops to make
	
	@Before
	public void setUp() throws IOException {
		// Only the master is created here; test01 creates its slaves itself.
		InterconnectFactory.getMaster();
	}
	
	@After
	public void tearDown() {
		InterconnectFactory.shutdownAll();
	}

	@Test
	public void test01() throws IOException {
		CountDownLatch counterToGo = new CountDownLatch(LATCH_COUNT);
		
		// each executor gets its own slave interconnect
		List<MultiHopExecutor> clients = new ArrayList<>();
		
		for (int c= 0; c < COUNT; c++) {
			Interconnect ic = InterconnectFactory.getSlave();
			
			MultiHopExecutor client = new MultiHopExecutor("Executor" + c, counterToGo);
			clients.add(client);
			
			ic.addLink(client);
		}
		
		Interconnect ic = InterconnectFactory.getSlave();
		// The router is named "Balancer", the name both the client and the executors send to, and
		// it gets the names of all five executors.
		BatchRouter router = new BalancedRoundRobinBatchRouter("Balancer", RouterUtil.getNamesArray(clients));
		ic.addLink(router);
		
		DummyClient client = new DummyClient();
		ic.addLink(client);
		
		// Tier 1 is passed along, because each executor forwards with the tier it received.
		client.getLink().sendMessage("Balancer", 1, new DecrementMessage());
		
		try {
			Assert.assertTrue("timeout", counterToGo.await(1, TimeUnit.MINUTES));
		} catch (InterruptedException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	/**
	 * Jump between linked clients.
	 *
	 */
	private static class MultiHopExecutor extends AbstractConnectionClient {
		/**
		 * Each receipt decrements the latch and sends the next hop through this executor's own
		 * uplink.
		 */
		private CountDownLatch counterToGo;
		
		public MultiHopExecutor(String name, CountDownLatch counter) {
			super(name);
			counterToGo = counter;
		}

		@Override
		public void handleMessage(String from, List<Message> messages, int currentTier, int targetTier) {
			for (Message message : messages) {
				execute(currentTier, message);
			}
		}
		
		public Outgoing execute(int tier, Incoming incoming) {
			if (incoming instanceof DecrementMessage) {
				counterToGo.countDown();
				
				// Prints the remaining count on every hop.
				System.err.println("Remaining: " + counterToGo.getCount());
				
				Uplink link = getLink();
				link.sendMessage("Balancer", tier, new DecrementMessage());
				
				return new NullResponse();
			}
			
			return new ErrorResponse("Unknown message");
		}			
	}
	
	/**
	 * DummyClient yields decrement message.
	 *
	 */
	@XmlRootElement
	@XmlType(name = "MultiHopDecrement")
	public static class DecrementMessage extends AbstractMessage {
		/**
		 * The explicit XmlType name keeps this class's XML type distinct from other nested
		 * DecrementMessage classes in this package.
		 */
		private static final long serialVersionUID = -7930978721413125223L;
	}
}
