package org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.dordetix.jbb.core.comm.Packet;
import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.TransportType;

/**
 * One frame of the connectivity protocol: a type, a header and a body. A {@link Type#PACKET} carries
 * the metadata of a {@link Packet} in its header and the packet's data in its body; the other types
 * carry at most a text in their body.
 */
public class ProtocolDataUnit {

    /**
     * Starts every frame; the decoder rejects a frame whose first bytes differ, and its length
     * fixes where the type field starts.
     */
    static final byte[] MAGIC = {'J', 'B', 'B', 1};
    /**
     * Shared empty header for text frames.
     */
    private static final byte[] NONE = {};

    /**
     * What a frame is. Its ordinal goes on the wire, so new types go at the end.
     */
    public enum Type {
        /** A packet, sent or answered. */
        PACKET,
        /** Answer to a packet that expects no answer: it was taken. */
        ACK,
        /** Asks the server for the address it sees the client at; the answer has it in its body. */
        RESOLVE_IP,
        /** The server failed to handle the frame; the body tells why. */
        FAILURE
    }

    /**
     * The arrays are held and returned as given, not copied.
     */
    private final Type type;
    private final byte[] header;
    private final byte[] body;

    public ProtocolDataUnit(Type type, byte[] header, byte[] body) {
        this.type = type;
        this.header = header;
        this.body = body;
    }

    /**
     * A frame of the given type whose body is the text.
     */
    public static ProtocolDataUnit text(Type type, String text) {
        return new ProtocolDataUnit(type, NONE, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Header layout: from, to, transport name, answer flag, tier. toPacket reads the same fields
     * in the same order, so both change together. writeUTF throws for a string over 65535 encoded
     * bytes, which surfaces as UncheckedIOException.
     */
    public static ProtocolDataUnit of(Packet packet) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(packet.getFrom());
            out.writeUTF(packet.getTo());
            out.writeUTF(packet.getTransportType().name());
            out.writeBoolean(packet.shouldBeAnswered());
            out.writeInt(packet.getTier());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ProtocolDataUnit(Type.PACKET, bytes.toByteArray(), packet.getData().getArray());
    }

    /**
     * The packet of a {@link Type#PACKET} frame.
     */
    public Packet toPacket() throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(header))) {
            // Java evaluates arguments left to right, so the reads follow the header order even
            // though the body sits between them. An unknown transport name throws
            // IllegalArgumentException; a short header throws EOFException.
            return new Packet(in.readUTF(), in.readUTF(), TransportType.valueOf(in.readUTF()), Data.wrap(body), in.readBoolean(), in.readInt());
        }
    }

    public String getText() {
        // On a PACKET frame this gives the packet data decoded as text.
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The shared static array: writing into it changes the magic of every frame.
     */
    public byte[] getMagic() {
        return MAGIC;
    }

    public Type getType() {
        return type;
    }

    public int getHeaderLength() {
        return header.length;
    }

    public byte[] getHeader() {
        return header;
    }

    public int getBodyLength() {
        return body.length;
    }

    public byte[] getBody() {
        return body;
    }
}
