package org.dordetix.jbb.core.comm.transport;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.dordetix.jbb.core.comm.Incoming;
import org.dordetix.jbb.core.comm.transport.compression.DeflaterCompressionLayer;
import org.dordetix.jbb.core.comm.transport.encapsulation.EncapsulationLayer;
import org.dordetix.jbb.core.comm.transport.encapsulation.JAXBEncapsulationLayer;
import org.dordetix.jbb.core.comm.transport.encapsulation.JavaSerializationEncapsulationLayer;
import org.dordetix.jbb.core.comm.transport.encapsulation.ReferenceEncapsulationLayer;
import org.dordetix.jbb.core.comm.transport.encryption.CipherEncryptionLayer;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Hands out the transport of each {@link TransportType}: the object passed
 * by reference (PLAIN), or encapsulated (Java serialization or XML), then
 * optionally compressed, then optionally encrypted. Transports are built
 * once and shared; they are safe for concurrent use.
 */
public final class TransportFactory {
    private static final TransportFactory INSTANCE = new TransportFactory();
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<TransportType, Transport<Object, Data>> TRANSPORTS = new EnumMap<>(TransportType.class);

    static {
        JbbProperties props = JbbProperties.getInstance();
        // Properties are read once at class load; later changes do not affect the built
        // transports.
        boolean jcePooled = props.isJCETransportPooled();
        boolean jaxbPooled = props.isJAXBTransportPooled();
        for (TransportType type : TransportType.values()) {
            // PLAIN is the only non-byte type, so it gets the reference layer and no further
            // layers.
            EncapsulationLayer<Object> encapsulation = !type.isByte() ? new ReferenceEncapsulationLayer<>()
                    : type.isXml() ? new JAXBEncapsulationLayer<>(jaxbPooled)
                    : new JavaSerializationEncapsulationLayer<>();
            List<Layer<Data, Data>> layers = new ArrayList<>();
            // Compression goes before encryption, since encrypted bytes look random and would
            // barely compress.
            if (type.isCompressed()) {
                layers.add(new DeflaterCompressionLayer());
            }
            if (type.isEncrypted()) {
                layers.add(new CipherEncryptionLayer(jcePooled));
            }
            // Every type gets an entry, so the lookups below never return null for a non-null
            // type.
            TRANSPORTS.put(type, new LayeredTransport<>(encapsulation, layers));
        }
    }

    private TransportFactory() {
    }

    public static TransportFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Transport to bytes, for any object the type can carry.
     *
     * @throws IllegalArgumentException for {@link TransportType#PLAIN}, which
     *             makes no bytes
     */
    @SuppressWarnings("unchecked")
    public static <T> Transport<T, Data> getByteTransport(TransportType type) {
        // Rejects PLAIN, whose output is ReferenceData and holds no bytes.
        if (!type.isByte()) {
            throw new IllegalArgumentException(type + " passes objects by reference and makes no bytes");
        }
        // Cast through a wildcard, since the stored Transport<Object, Data> cannot be cast
        // straight to another type argument.
        return (Transport<T, Data>) (Transport<?, Data>) TRANSPORTS.get(type);
    }

    @SuppressWarnings("unchecked")
    public Transport<Incoming, Data> getIncomingTransport(TransportType type) {
        // Unlike getByteTransport, PLAIN is allowed here.
        return (Transport<Incoming, Data>) (Transport<?, Data>) TRANSPORTS.get(type);
    }
}
