/*
 * Checks that a ping request returns a PingPongResponse for each TransportType constant, addressed
 * to an entity either on the master interconnect with the client or on a slave. doRun runs once
 * for the whole class. It registers one entity per constant on each side, named with the
 * "Client-Local-" or "Client-Remote-" prefix plus the constant. Each test builds the same name
 * from its constant and sends a PingPongRequest at tier 0 through the one shared client. The
 * interconnects are shut down only after all tests.
 */
package org.dordetix.jbb.core.comm;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dordetix.jbb.core.EntityType;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.executor.AbstractBatchExecutor;
import org.dordetix.jbb.core.tx.response.NullResponse;

/**
 * Try to run transport-based operations.
 * 
 * On every side, we have all transports at same time.
 *
 */
public class InterconnectMultipleTransportTest {
	private static DummyClient client;
	
	@BeforeClass
	public static void doRun() {
		Interconnect localIC = InterconnectFactory.getMaster();
		Interconnect remoteIC = InterconnectFactory.getSlave();
		
		// One entity is registered per constant, so a constant added to TransportType gets an
		// entity but no test method until one is written here.
		TransportType[] transportsToTest = TransportType.values();
		
		for (TransportType type : transportsToTest) {
			// This name must equal the one testLocal builds from the same constant, or the request
			// goes to an unregistered name.
			DummyEntity entity = new DummyEntity("Client-Local-" + type);
			localIC.addLink(entity);
		}
		
		for (TransportType type : transportsToTest) {
			DummyEntity entity = new DummyEntity("Client-Remote-" + type);
			remoteIC.addLink(entity);
		}
		
		// The client is on the master, so the "Local" entities share its interconnect and the
		// "Remote" ones are reached through the slave.
		client = new DummyClient();
		localIC.addLink(client);
	}
	
	@AfterClass
	public static void tearDown() {
		InterconnectFactory.shutdownAll();
	}
	
	@Test
	public void testLocal_Plain() {
		testLocal(TransportType.PLAIN);
	}
	
	@Test
	public void testLocal_Serialized() {
		testLocal(TransportType.SERIALIZED);
	}
	
	@Test
	public void testLocal_Serialized_Compressed() {
		testLocal(TransportType.SERIALIZED_COMPRESSED);
	}		
	
	@Test
	public void testLocal_Serialized_Encrypted() {
		testLocal(TransportType.SERIALIZED_ENCRYPTED);
	}	
	
	@Test
	public void testLocal_Serialized_Compressed_Encrypted() {
		testLocal(TransportType.SERIALIZED_COMPRESSED_ENCRYPTED);
	}	
	
	@Test
	public void testLocal_XML() {
		testLocal(TransportType.XML);
	}
	
	@Test
	public void testLocal_XML_Compressed() {
		testLocal(TransportType.XML_COMPRESSED);
	}
	
	@Test
	public void testLocal_XML_Encrypted() {
		testLocal(TransportType.XML_ENCRYPTED);
	}
	
	@Test
	public void testLocal_XML_Compressed_Encrypted() {
		testLocal(TransportType.XML_COMPRESSED_ENCRYPTED);
	}
		
	@Test
	public void testRemote_Plain() {
		testRemote(TransportType.PLAIN);
	}
	
	@Test
	public void testRemote_Serialized() {
		testRemote(TransportType.SERIALIZED);
	}
	
	@Test
	public void testRemote_Serialized_Compressed() {
		testRemote(TransportType.SERIALIZED_COMPRESSED);
	}		
	
	@Test
	public void testRemote_Serialized_Encrypted() {
		testRemote(TransportType.SERIALIZED_ENCRYPTED);
	}	
	
	@Test
	public void testRemote_Serialized_Compressed_Encrypted() {
		testRemote(TransportType.SERIALIZED_COMPRESSED_ENCRYPTED);
	}	
	
	@Test
	public void testRemote_XML() {
		testRemote(TransportType.XML);
	}
	
	@Test
	public void testRemote_XML_Compressed() {
		testRemote(TransportType.XML_COMPRESSED);
	}
	
	@Test
	public void testRemote_XML_Encrypted() {
		testRemote(TransportType.XML_ENCRYPTED);
	}
	
	@Test
	public void testRemote_XML_Compressed_Encrypted() {
		testRemote(TransportType.XML_COMPRESSED_ENCRYPTED);
	}		
	
	private void testLocal(TransportType type) {
		// sendRequest returns the response to the caller. The check is by type only, since
		// PingPongResponse carries no data.
		Response response = client.getLink().sendRequest("Client-Local-" + type, 0, new PingPongRequest());
		Assert.assertTrue("Test for " + type, response instanceof PingPongResponse);
	}
	
	private void testRemote(TransportType type) {
		Response response = client.getLink().sendRequest("Client-Remote-" + type, 0, new PingPongRequest());
		Assert.assertTrue("Test for " + type, response instanceof PingPongResponse);		
	}
	
	private static class DummyEntity extends AbstractBatchExecutor {

		public DummyEntity(String name) {
			super(EntityType.DUMMY, name);
		}

		@Override
		public Outgoing execute(int tier, Incoming incoming) {
			if (incoming instanceof PingPongRequest) {
				return new PingPongResponse();
			}
			
			// Any other incoming gets a NullResponse, which would fail the test's type check.
			return new NullResponse();
		}
		
	}

	@XmlRootElement
	private static class PingPongRequest extends AbstractRequest {
		private static final long serialVersionUID = 8315711793851389497L;

		/**
		 * The field is marshalled as an XML attribute and is always "Hello".
		 */
		@XmlAttribute
		private final String message;

		/**
		 * JAXB needs a no-argument constructor, and this is the only constructor, so it is also
		 * what the tests use.
		 */
		private PingPongRequest() {
			this.message = "Hello";
		}
	}
	
    @XmlRootElement
    private static class PingPongResponse extends AbstractResponse {
		/**
		 * The type alone is the answer.
		 */
		private static final long serialVersionUID = 3688724061335058439L;
    }

}
