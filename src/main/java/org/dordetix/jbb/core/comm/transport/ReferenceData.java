package org.dordetix.jbb.core.comm.transport;

import java.io.InputStream;

/**
 * {@link Data} holding the object itself, used when it is passed by reference
 * ({@link TransportType#PLAIN}).
 */
class ReferenceData extends Data {
    private static final long serialVersionUID = 6180813374052713437L;

    private final Object reference;

    /**
     * Holds the object without copying it; both sides share the same instance.
     */
    ReferenceData(Object reference) {
        this.reference = reference;
    }

    @Override
    public byte[] getArray() {
        // Reference data reaches only the reference encapsulation layer, which never asks for
        // bytes.
        throw new UnsupportedOperationException("Reference data holds no bytes");
    }

    @Override
    public InputStream getStream() {
        throw new UnsupportedOperationException("Reference data holds no bytes");
    }

    @Override
    public Object getReference() {
        return reference;
    }
}
