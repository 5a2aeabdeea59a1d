/*
 * Round-trip compliance test for incoming transports. For each TransportType variant it takes a
 * transport from the shared factory, converts a sample request down to the medium type and back
 * up, and requires a request equal to the original. The variants cover plain, serialized and XML
 * encodings, alone or combined with compression, encryption, or both. SampleRequest carries one
 * message string and defines value equality, so the round trip is compared by content rather than
 * by identity.
 */
package org.dordetix.jbb.core.comm.transport;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.Request;

@ComplianceTest
public class TransportTest {
	private static final String DUMMY_MESSAGE_REQ = "SPECjbb2015 rocks";
	private static final String DUMMY_MESSAGE_RES = "SPECjbb2015 rocks for sure";

	private static TransportFactory factory = TransportFactory.getInstance();

	@Test
	public void testByReference_Request() {
		testRequest(factory.getIncomingTransport(TransportType.PLAIN));
	}

	@Test
	public void testSerialization_Request() {
		testRequest(factory.getIncomingTransport(TransportType.SERIALIZED));
	}

	@Test
	public void testSerialization_Compressed_Request() {
		testRequest(factory
				.getIncomingTransport(TransportType.SERIALIZED_COMPRESSED));
	}

	@Test
	public void testSerialization_Encrypted_Request() {
		testRequest(factory
				.getIncomingTransport(TransportType.SERIALIZED_ENCRYPTED));
	}

	@Test
	public void testSerialization_Compressed_Encrypted_Request() {
		testRequest(factory
				.getIncomingTransport(TransportType.SERIALIZED_COMPRESSED_ENCRYPTED));
	}
	
	@Test
	public void testXML_Request() {
		testRequest(factory.getIncomingTransport(TransportType.XML));
	}

	@Test
	public void testXML_Compressed_Request() {
		testRequest(factory
				.getIncomingTransport(TransportType.XML_COMPRESSED));
	}

	@Test
	public void testXML_Encrypted_Request() {
		testRequest(factory
				.getIncomingTransport(TransportType.XML_ENCRYPTED));
	}

	@Test
	public void testXML_Compressed_Encrypted_Request() {
		testRequest(factory
				.getIncomingTransport(TransportType.XML_COMPRESSED_ENCRYPTED));
	}

	/**
	 * The medium type T stays generic so that any transport fits; only convertDown followed by
	 * convertUp is exercised, not the reverse order.
	 */
	private <T> void testRequest(Transport<Incoming, T> transport) {
		Request expected = new SampleRequest(DUMMY_MESSAGE_REQ);
		Incoming actual = transport.convertUp(transport.convertDown(expected));
		Assert.assertEquals(expected, actual);
	}

	@XmlRootElement
	private static class SampleRequest extends AbstractRequest {
		private static final long serialVersionUID = -3602388056371971700L;

		@XmlAttribute
		private final String message;

		/**
		 * The no-argument constructor lets XML binding instantiate the class before it fills the
		 * message field from the attribute.
		 */
		private SampleRequest() {
			this(null);
		}

		public SampleRequest(String message) {
			this.message = message;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			SampleRequest that = (SampleRequest) o;

			// Null-safe comparison, so two requests whose messages are both null count as equal.
			if (message != null ? !message.equals(that.message)
					: that.message != null)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			// The hash depends only on message, which keeps it consistent with equals.
			return Objects.hash(message);
		}
	}
}
