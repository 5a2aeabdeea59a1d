package org.dordetix.jbb.core.comm.transport.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dordetix.jbb.core.comm.transport.Data;

/**
 * Encrypts with AES in CBC mode. Every party derives the key from the phrase
 * in the environment variable {@value #KEY_VARIABLE}, so every JVM of a run
 * must be started with the same value; without it the built-in phrase is
 * used. Each output starts with its random initialization vector.
 */
public class CipherEncryptionLayer implements EncryptionLayer {
    public static final String KEY_VARIABLE = "JBB_TRANSPORT_KEY";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecretKeySpec KEY = deriveKey(Objects.requireNonNullElse(System.getenv(KEY_VARIABLE),
            "org.dordetix.jbb.core.comm.transport.encryption"));

    private final SecureRandom random = new SecureRandom();
    private final Supplier<Cipher> ciphers;

    /**
     * @param pooled whether each thread keeps its own {@link Cipher} instead
     *            of creating one per conversion
     */
    public CipherEncryptionLayer(boolean pooled) {
        ciphers = pooled ? ThreadLocal.withInitial(CipherEncryptionLayer::newCipher)::get
                : CipherEncryptionLayer::newCipher;
    }

    private static SecretKeySpec deriveKey(String phrase) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot derive the transport key", e);
        }
    }

    private static Cipher newCipher() {
        try {
            return Cipher.getInstance(TRANSFORMATION);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create cipher " + TRANSFORMATION, e);
        }
    }

    @Override
    public Data convertDown(Data topInstance) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        try {
            Cipher cipher = ciphers.get();
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] input = topInstance.getArray();
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(input.length));
            int length = IV_LENGTH + cipher.doFinal(input, 0, input.length, result, IV_LENGTH);
            // getOutputSize may exceed what doFinal writes; copy only then.
            return Data.wrap(length == result.length ? result : Arrays.copyOf(result, length));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    @Override
    public Data convertUp(Data bottomInstance) {
        byte[] input = bottomInstance.getArray();
        try {
            Cipher cipher = ciphers.get();
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(input, 0, IV_LENGTH));
            return Data.wrap(cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }
}
