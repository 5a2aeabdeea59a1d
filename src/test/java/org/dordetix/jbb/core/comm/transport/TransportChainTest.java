/*
 * Checks the byte transports from TransportFactory against one large, repetitive request. One test
 * encodes it with every byte transport type and checks the round trip, whether the marker text
 * shows, and the size against the serialized form. The other tests feed encrypted transports an
 * altered payload, one encrypted under another key in this JVM, and one from a child JVM started
 * with another key, each expecting an IllegalStateException.
 */
package org.dordetix.jbb.core.comm.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.dordetix.jbb.core.comm.AbstractRequest;
import org.dordetix.jbb.core.comm.transport.encryption.CipherEncryptionLayer;
import org.junit.Test;

/**
 * Each byte transport applies the layers its type names (compression shrinks, encryption hides
 * the content), and an encrypted payload that was tampered with or made with another key, also by
 * a JVM started with another key, is refused instead of being read.
 */
public class TransportChainTest {

    /**
     * A minimal request that both serialization and XML binding can carry; JAXB needs the private
     * no-argument constructor to create instances while reading.
     */
    @XmlRootElement
    private static class Text extends AbstractRequest {
        private static final long serialVersionUID = 1L;

        @XmlAttribute
        private final String text;

        private Text() {
            this(null);
        }

        Text(String text) {
            this.text = text;
        }
    }

    private static final Text CONTENT;

    static {
        // 200 repetitions of a 15-character phrase give 3000 characters, which the compressed
        // types must shrink below a quarter of the serialized size.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            text.append("payload-marker ");
        }
        CONTENT = new Text(text.toString());
    }

    private static boolean contains(byte[] bytes, String text) {
        // ISO-8859-1 maps each byte to exactly one character, so any bytes, ciphertext included,
        // decode without error and the search sees them raw.
        return new String(bytes, StandardCharsets.ISO_8859_1).contains(text);
    }

    @Test
    public void byteTransportsApplyTheLayersOfTheirType() {
        int plainSize = TransportFactory.getByteTransport(TransportType.SERIALIZED).convertDown(CONTENT).getArray().length;
        for (TransportType type : TransportType.values()) {
            if (!type.isByte()) {
                continue;
            }
            Transport<Object, Data> transport = TransportFactory.getByteTransport(type);
            byte[] bytes = transport.convertDown(CONTENT).getArray();
            assertEquals(type.toString(), CONTENT, transport.convertUp(Data.wrap(bytes)));
            // Compressed unencrypted output is left out here, since compression may or may not
            // leave the marker readable.
            if (type.isEncrypted() || !type.isCompressed()) {
                assertEquals(type.toString(), !type.isEncrypted(), contains(bytes, "payload-marker"));
            }
            assertEquals(type.toString(), type.isCompressed(), bytes.length < plainSize / 4);
            if (type.isEncrypted()) {
                // A fresh random IV per call makes two encodings of the same content differ.
                assertFalse(type.toString(), Arrays.equals(bytes, transport.convertDown(CONTENT).getArray()));
            }
        }
        try {
            TransportFactory.getByteTransport(TransportType.PLAIN);
            fail();
        } catch (IllegalArgumentException e) {
            // PLAIN makes no bytes
        }
    }

    @Test
    public void tamperedPayloadIsRefused() {
        for (TransportType type : new TransportType[] {TransportType.SERIALIZED_ENCRYPTED, TransportType.XML_COMPRESSED_ENCRYPTED}) {
            Transport<Object, Data> transport = TransportFactory.getByteTransport(type);
            byte[] bytes = transport.convertDown(CONTENT).getArray();
            // flipping a bit of the IV flips the same bit of the first plaintext block
            bytes[0] ^= 0x01;
            // The CBC padding of the last block is untouched, so decryption succeeds and the
            // altered first block must be refused after decryption.
            assertRefused(transport, bytes);
        }
    }

    @Test
    public void payloadOfAnotherKeyIsRefused() throws Exception {
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
            out.writeObject(CONTENT);
        }
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Builds the layout CipherEncryptionLayer writes, a 16-byte IV followed by the ciphertext,
        // using a zero IV and its own 16-byte key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("another-key-0123".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(serialized.toByteArray());
        byte[] payload = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        assertRefused(TransportFactory.getByteTransport(TransportType.SERIALIZED_ENCRYPTED), payload);
    }

    /**
     * Run by {@link #payloadOfAJvmStartedWithAnotherKeyIsRefused} in a JVM of its own: prints the
     * content as SERIALIZED_ENCRYPTED bytes, in Base64.
     */
    public static void main(String[] args) {
        System.out.print(Base64.getEncoder().encodeToString(
                TransportFactory.getByteTransport(TransportType.SERIALIZED_ENCRYPTED).convertDown(CONTENT).getArray()));
    }

    @Test
    public void payloadOfAJvmStartedWithAnotherKeyIsRefused() throws Exception {
        // The key is derived from the environment once, when CipherEncryptionLayer loads, so
        // another key needs a separate JVM; the child runs this class's main.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TransportChainTest.class.getName());
        builder.environment().put(CipherEncryptionLayer.KEY_VARIABLE, "the key of another run");
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        // Standard output is read to its end before waitFor, so the child cannot stall on a full
        // pipe.
        String payload = new String(process.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        assertEquals(0, process.waitFor());
        assertRefused(TransportFactory.getByteTransport(TransportType.SERIALIZED_ENCRYPTED), Base64.getDecoder().decode(payload));
    }

    private static void assertRefused(Transport<Object, Data> transport, byte[] bytes) {
        try {
            // fail throws an AssertionError, which the catch does not take; only an
            // IllegalStateException from convertUp counts as refusal, and any other exception
            // fails the test.
            fail("read back " + transport.convertUp(Data.wrap(bytes)));
        } catch (IllegalStateException e) {
            // refused
        }
    }
}
