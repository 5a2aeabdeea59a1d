package org.dordetix.jbb.core.comm.transport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Generic class for data containers used by the transport layers (subclasses of
 * {@link Layer} interface).
 */
public abstract class Data implements Serializable {
	private static final long serialVersionUID = 4904954888439929584L;

	public static Data empty() {
		// A fresh zero-length array is allocated on each call.
		return new BinaryData(new byte[] {});
	}

	public static Data wrap(byte[] data) {
		return new BinaryData(data);
	}

	public static Data wrap(ByteArrayOutputStream bos) {
		// Takes the bytes written so far; later writes to bos do not reach this Data.
		return new BinaryData(bos.toByteArray());
	}

	public static Data wrapReference(Object ref) {
		return new ReferenceData(ref);
	}

	// Inhibit subclassing outside this package
	Data() {
	}

	public abstract byte[] getArray();

	public abstract InputStream getStream();

	public abstract Object getReference();
}
