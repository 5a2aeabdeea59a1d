/*
 * Byte-backed data: the array is returned as held, each stream call starts at the first byte, and
 * reference access always fails.
 */
package org.dordetix.jbb.core.comm.transport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * {@link Data} holding bytes, the output of every byte transport.
 */
public class BinaryData extends Data {
    private static final long serialVersionUID = -1939416325563284431L;

    private final byte[] array;

    public BinaryData(byte[] array) {
        this.array = array;
    }

    @Override
    public byte[] getArray() {
        return array;
    }

    @Override
    public InputStream getStream() {
        // A new stream per call, so separate readers never share a read position.
        return new ByteArrayInputStream(array);
    }

    @Override
    public Object getReference() {
        throw new UnsupportedOperationException("Binary data holds bytes, not a reference");
    }
}
