/*
 * Encrypts a string into Base64 text in the JNCryptor AES-256 format and decrypts such text back,
 * with both methods keyed by the same fixed password. Failures are logged and returned as null
 * rather than thrown, so every caller has to check for null.
 */
package pl.raldefen.reader.utils;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

import timber.log.Timber;

public class MyJNCryptor {
    // one password for all users
    private static final String SECRET_PASSWORD = "YOUR_SECRET_PASSWORD";


    public static String encrypt(String toEncrypt) {
        JNCryptor cryptor = new AES256JNCryptor();
        try {
            // toEncrypt must not be null, because getBytes would throw an uncaught
            // NullPointerException. getBytes and new String both use the platform default charset.
            byte[] cipherText = cryptor.encryptData(toEncrypt.getBytes(), SECRET_PASSWORD.toCharArray());
            return Base64.encodeToString(cipherText, Base64.DEFAULT);
        } catch (CryptorException e) {
            Timber.e(e, "problem with encryption");
            return null;
        }

    }

    public static String decrypt(String toDecrypt) {
        byte[] ciphertext;
        JNCryptor cryptor = new AES256JNCryptor();
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which is why the
            // catch covers it along with CryptorException.
            ciphertext = Base64.decode(toDecrypt, Base64.DEFAULT);
            byte[] plaintext = cryptor.decryptData(ciphertext, SECRET_PASSWORD.toCharArray());
            return new String(plaintext);
        } catch (CryptorException | IllegalArgumentException e) {
            Timber.e(e, "problem with decryption");
            return null;
        }

    }

}
