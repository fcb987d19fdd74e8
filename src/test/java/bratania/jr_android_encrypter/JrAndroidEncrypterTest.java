/*
 * Round-trip tests for JrAndroidEncrypter. A key is digested from a string with SHA256, and
 * encrypt uses it with a fixed IV on a UTF-8 plaintext. decrypt gives the plaintext back only when
 * the SHA1 digest passed with it matches; with a digest of other bytes it gives null.
 */
package bratania.jr_android_encrypter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class JrAndroidEncrypterTest {

    /**
     * Arrays.copyOf pads with zeros or cuts to IV_LEN, so the IV has the length the encrypter
     * expects whatever that constant is.
     */
    private static final byte[] IV = Arrays.copyOf("0123456789abcdef".getBytes(), JrAndroidEncrypter.IV_LEN);

    @Test
    public void decryptGivesBackThePlaintextWhoseDigestMatches() throws Exception {
        final byte[] plaintext = "licence key".getBytes(JrAndroidEncrypter.UTF8);
        final byte[] key = JrAndroidEncrypter.digest(JrAndroidEncrypter.SHA256, "signature".getBytes());
        final byte[] ciphertext = JrAndroidEncrypter.encrypt(key, IV, plaintext);

        // Guards against encrypt returning its input unchanged.
        assertFalse(Arrays.equals(plaintext, ciphertext));
        assertArrayEquals(plaintext, JrAndroidEncrypter.decrypt(key, IV, ciphertext,
                JrAndroidEncrypter.digest(JrAndroidEncrypter.SHA1, plaintext)));
    }

    @Test
    public void decryptWithWrongDigestGivesNull() throws Exception {
        final byte[] plaintext = "licence key".getBytes(JrAndroidEncrypter.UTF8);
        final byte[] key = JrAndroidEncrypter.digest(JrAndroidEncrypter.SHA256, "signature".getBytes());
        final byte[] ciphertext = JrAndroidEncrypter.encrypt(key, IV, plaintext);

        // The digest is of different bytes, so decrypt's check fails and the result is null rather
        // than an exception.
        assertNull(JrAndroidEncrypter.decrypt(key, IV, ciphertext,
                JrAndroidEncrypter.digest(JrAndroidEncrypter.SHA1, "other".getBytes())));
    }
}
