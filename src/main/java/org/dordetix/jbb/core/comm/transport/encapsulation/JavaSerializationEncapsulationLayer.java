/*
 * Converts objects to Data byte containers with standard Java object serialization and back, so
 * convertDown needs a serializable T. Checked IO and class-lookup failures in either direction are
 * rethrown as IllegalStateException with the cause attached.
 */
package org.dordetix.jbb.core.comm.transport.encapsulation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.dordetix.jbb.core.comm.transport.Data;

/**
 * Layer responsible for serialization/deserialization with java standard object
 * stream implementation.
 */

public class JavaSerializationEncapsulationLayer<T> implements EncapsulationLayer<T> {

	@Override
	/**
	 * Serialize java object
	 */
	public Data convertDown(T topInstance) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// try-with-resources closes the object stream, which flushes its buffered bytes into os;
		// wrapping os only after the block ensures the Data holds the complete serialized form.
		try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
			oos.writeObject(topInstance);
		} catch (IOException e) {
			throw new IllegalStateException("Serialization transport encountered exception",
					e);
		}

		return Data.wrap(os);
	}

	@Override
	/**
	 * Deserialize java object
	 */
	public T convertUp(Data bottomInstance) {
		
		// Reads back the single object written by convertDown, and the stream is closed once the
		// result is returned.
		try (ObjectInputStream ois = new ObjectInputStream(bottomInstance.getStream())) {
			@SuppressWarnings("unchecked")
			T result = (T) ois.readObject();
			return result;
		} catch (ClassCastException | ClassNotFoundException | IOException e) {
			throw new IllegalStateException("Serialization transport encountered exception",
					e);
		}
	}
}
