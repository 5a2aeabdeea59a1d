package org.dordetix.jbb.core.comm.transport;

/**
 * Ways to carry a {@link org.dordetix.jbb.core.comm.Transportable} between
 * parties: by reference, or as bytes built by an encapsulation layer
 * (Java serialization or XML), optionally compressed and then encrypted.
 */
public enum TransportType {
    /**
     * The flags below come from the constant names, so a new constant must use the same words: XML
     * prefix, COMPRESSED, trailing ENCRYPTED.
     */
    PLAIN(false),
    SERIALIZED(true),
    SERIALIZED_COMPRESSED(true),
    SERIALIZED_ENCRYPTED(true),
    SERIALIZED_COMPRESSED_ENCRYPTED(true),
    XML(true),
    XML_COMPRESSED(true),
    XML_ENCRYPTED(true),
    XML_COMPRESSED_ENCRYPTED(true);

    private final boolean isByte;

    private TransportType(boolean isByte) {
        this.isByte = isByte;
    }

    /**
     * Whether this type converts objects to bytes (all but the by-reference one).
     *
     * @return true if the transport produces bytes
     */
    public boolean isByte() {
        return isByte;
    }

    /**
     * @return true if the bytes are XML, false if they are Java serialization
     */
    public boolean isXml() {
        // Every type without this prefix, PLAIN included, counts as not XML.
        return name().startsWith("XML");
    }

    public boolean isCompressed() {
        return name().contains("COMPRESSED");
    }

    public boolean isEncrypted() {
        // Encryption is applied last, matching the name's word order.
        return name().endsWith("ENCRYPTED");
    }
}
