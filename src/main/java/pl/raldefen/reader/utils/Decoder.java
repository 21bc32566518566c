package pl.raldefen.reader.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Despite its name this is the ENCRYPTING side of the page-file pair (Encoder decrypts). A page
 * is stored as a random 16-byte IV followed by AES/CTR of the plain PDF, with the AES-256 key
 * taken from SHA-256 of the device id. A file copied to another device therefore does not
 * decrypt there. CTR keeps the length, so a stored page is its PDF plus 16 bytes.
 */
public class Decoder {
    static final String TRANSFORMATION = "AES/CTR/NoPadding";
    static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static Decoder instance;

    private final String deviceId;
    private final SecretKeySpec key;

    private Decoder(String deviceId) {
        this.deviceId = deviceId;
        this.key = keyFor(deviceId);
    }

    /**
     * One instance is kept and reused while the device id stays the same. A null id counts as "".
     */
    public static synchronized Decoder getInstance(String deviceId) {
        String id = deviceId == null ? "" : deviceId;
        if (instance == null || !instance.deviceId.equals(id)) {
            instance = new Decoder(id);
        }
        return instance;
    }

    /**
     * Returns a stream that yields the IV and then the encrypted bytes of plain as it is read, so
     * a page of several MB is never held in memory. Returns null for a null input. Closing the
     * result closes plain. Each call has its own Cipher, so calls from several threads are safe.
     */
    public InputStream cryptInputStream(InputStream plain) {
        if (plain == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            return new SequenceInputStream(new ByteArrayInputStream(iv), new CipherInputStream(plain, cipher));
        } catch (GeneralSecurityException e) {
            // AES/CTR is part of every Java and Android runtime, so this means a broken platform.
            throw new IllegalStateException("AES/CTR is not available", e);
        }
    }

    static SecretKeySpec keyFor(String deviceId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((deviceId == null ? "" : deviceId).getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
