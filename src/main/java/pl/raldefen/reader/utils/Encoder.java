package pl.raldefen.reader.utils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * Despite its name this is the DECRYPTING side of the page-file pair: it reads a file written
 * through Decoder.cryptInputStream (16-byte IV, then AES/CTR) and gives back the plain PDF bytes.
 * With another device's id the result is not the original PDF.
 */
public class Encoder {
    private static Encoder instance;

    private final String deviceId;
    private final SecretKeySpec key;

    private Encoder(String deviceId) {
        this.deviceId = deviceId;
        this.key = Decoder.keyFor(deviceId);
    }

    /**
     * One instance is kept and reused while the device id stays the same. A null id counts as "".
     */
    public static synchronized Encoder getInstance(String deviceId) {
        String id = deviceId == null ? "" : deviceId;
        if (instance == null || !instance.deviceId.equals(id)) {
            instance = new Encoder(id);
        }
        return instance;
    }

    /**
     * Returns the decrypted content of the whole file, or null when the file can't be read or is
     * shorter than the IV.
     */
    public byte[] decrypt(File file) {
        byte[] stored;
        try {
            stored = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            Timber.e(e, "Problem with reading page file %s", file);
            return null;
        }
        if (stored.length < Decoder.IV_LENGTH) {
            Timber.e("Page file %s is too short to be encrypted", file);
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(Decoder.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(stored, 0, Decoder.IV_LENGTH));
            return cipher.doFinal(stored, Decoder.IV_LENGTH, stored.length - Decoder.IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/CTR is not available", e);
        }
    }
}
