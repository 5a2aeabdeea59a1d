/*
 * Registers two ping entities and a client on one master interconnect, sends a PingPongRequest to
 * "Client1" at tier 0, and expects a PingPongResponse back from the call.
 */
package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.executor.AbstractBatchExecutor;
import org.dordetix.jbb.core.tx.response.NullResponse;

/**
 * Local case for message passing.
 *
 */
public class InterconnectPingTest {
	private Interconnect ic;

	@Before
	public void setUp() {
		// Only the master is used; no slave is created.
		ic = InterconnectFactory.getMaster();
	}
	
	@After
	public void tearDown() {
		InterconnectFactory.shutdownAll();
	}

	@Test
	public void test01() {
		DummyEntity client1 = new DummyEntity("Client1");
		DummyEntity client2 = new DummyEntity("Client2");

		ic.addLink(client1);
		// Client2 is registered but never addressed.
		ic.addLink(client2);
		
		DummyClient client = new DummyClient();
		ic.addLink(client);
		
		Response response = client.getLink().sendRequest("Client1", 0, new PingPongRequest());
		Assert.assertTrue(response instanceof PingPongResponse);
	}
	
	/**
	 * Just processes {@link PingPongRequest}. 
	 *
	 */
	private static class DummyEntity extends AbstractBatchExecutor {
		public DummyEntity(String name) {
			super(EntityType.DUMMY, name);			
		}

		@Override
		public Outgoing execute(int tier, Incoming incoming) {
			if (incoming instanceof PingPongRequest) {
				return new PingPongResponse();
			}
			
			// Anything but a PingPongRequest gets a NullResponse, which fails the assertion.
			return new NullResponse();
		}		
	}
	
	/**
	 * The explicit XmlType names keep these classes apart from the same-named nested ping classes
	 * in this package.
	 */
	@XmlRootElement
	@XmlType(name = "PingTestRequest")
	public static class PingPongRequest extends AbstractRequest {
		private static final long serialVersionUID = -8152201364246492497L;
	}
	
	@XmlRootElement
	@XmlType(name = "PingTestResponse")
	public static class PingPongResponse extends AbstractResponse {
		private static final long serialVersionUID = 956794834108209839L;
	}
}
