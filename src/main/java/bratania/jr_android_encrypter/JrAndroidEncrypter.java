package bratania.jr_android_encrypter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * This class holds some utility methods for encryption and decryption.
 * </p>
 * <p>
 * It uses algorithm <a href='https://en.wikipedia.org/wiki/Advanced_Encryption_Standard'>AES</a> with <a
 * href='https://en.wikipedia.org/wiki/Block_cipher_mode_of_operation'>CFB8 in mode NoPadding</a>.
 * </p>
 * <p>
 * Key and initialisation vector handling:
 * <ul>
 * <li>If the <i>secret key&rsquo;s length</i> is {@value #SECRET_KEY_LEN}&nbsp;bytes, it will be used directly;
 * otherwise it will be hashed with <a href='https://en.wikipedia.org/wiki/Secure_Hash_Algorithm'>SHA-256</a> into
 * 256 bits.</li>
 * <li>If the <i>initialisation vector&rsquo;s length</i> is {@value #IV_LEN}&nbsp;bytes, it will be used directly;
 * otherwise it will be hashed with MD5 into 128 bits.</li>
 * </ul>
 * </p>
 * <p>
 * Some details of the algorithms used:
 * <ul>
 * <li>Algorithm is <a href='https://en.wikipedia.org/wiki/Advanced_Encryption_Standard'>AES</a>.</li>
 * <li><a href='https://en.wikipedia.org/wiki/Block_cipher_mode_of_operation#Cipher_feedback_.28CFB.29'>CFB</a>
 * has 8 bits (1 byte) in loop.</li>
 * <li><a
 * href='https://en.wikipedia.org/wiki/Block_cipher_mode_of_operation#Padding_modes'>Padding</a>&nbsp;&mdash;no
 * padding.</li>
 * <li><a
 * href='https://docs.oracle.com/javase/7/docs/technotes/guides/security/StandardNames.html#MessageDigest'>Message
 * Digest algorithm</a> SHA-1 is used to check errors while decrypting.</li>
 * </ul>
 * </p>
 */
public final class JrAndroidEncrypter
{
    /**
     * The default value for <em>iteration count</em> when hashing the first signature. Note that the default value
     * is {@code 1}; that means we don&rsquo;t hash more than once.
     */
    public static final int DEFAULT_ITERATION_COUNT = 1;

    /**
     * {@value}&nbsp;bytes.
     */
    private static final int IO_BUFFER_SIZE = 8192;

    /**
     * Initialisation vector (IV) length in bytes, which is {@value}&nbsp;bytes (128bits).
     */
    public static final int IV_LEN = 16;

    /**
     * Using <a href='https://en.wikipedia.org/wiki/MD5'>MD5</a>.
     */
    public static final String MD5 = "MD5";

    /**
     * Secret key&rsquo;s length used by the cipher, {@value}&nbsp;bytes (256 <a
     * href='https://en.wikipedia.org/wiki/Bit'>bits</a>).
     */
    public static final int SECRET_KEY_LEN = 32;

    private static final String SECRET_KEY_SPEC_ALGORITHM = "AES";

    /**
     * Using <a href='https://en.wikipedia.org/wiki/SHA-1'>SHA-1</a>.
     */
    public static final String SHA1 = "SHA-1";

    /**
     * Using <a href='https://en.wikipedia.org/wiki/SHA-2'>SHA-256</a>.
     */
    public static final String SHA256 = "SHA-256";

    /**
     * Using <a href='https://en.wikipedia.org/wiki/SHA-2'>SHA-384</a>.
     */
    public static final String SHA384 = "SHA-384";

    /**
     * Using <a href='https://en.wikipedia.org/wiki/SHA-2'>SHA-512</a>.
     */
    public static final String SHA512 = "SHA-512";

    private static final String TRANSFORMATION = "AES/CFB8/NoPadding";

    /**
     * Using <a href='https://en.wikipedia.org/wiki/UTF-8'>UTF-8</a>.
     */
    public static final String UTF8 = "UTF-8";

    /**
     * You cannot instantiate this class.
     */
    private JrAndroidEncrypter ()
    {
    }

    /**
     * Encrypts.
     *
     * @param context
     *            the context.
     * @param hashIterationCount
     *            hash iteration count (used for hashing the first signature).
     * @param iv
     *            the initialisation vector.
     * @param plaintext
     *            the content to be encrypted.
     * @return output.
     * @throws RuntimeException
     *             if there is {@link NoSuchAlgorithmException} thrown from {@link #digest(String, byte[], int)}
     *             method, or {@link IOException} thrown from {@link CipherOutputStream}&rsquo;s methods.
     * @see #decrypt(Context, int, byte[], byte[], byte[])
     */
    public static final byte [] encrypt (final Context context, final int hashIterationCount, final byte [] iv, final byte [] plaintext)
            throws RuntimeException
    {
        try
        {
            byte [] secretKeyBytes = digest (SHA256,
                                             getFirstSignature (context),
                                             hashIterationCount);
            return encrypt (secretKeyBytes, iv, plaintext);
        }//try
        catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException (e);
        }//catch
    }//encrypt()

    /**
     * {@link #encrypt(Context, int, byte[], byte[])} but with given secret key bytes instead of a {@link Context}.
     *
     * @param secretKey
     *            secret key&rsquo;s bytes.
     * @param iv
     *            the initialisation vector.
     * @param plaintext
     *            the content to be encrypted.
     * @return output.
     * @throws RuntimeException
     *             if there was {@link IOException}.
     * @see #encrypt(Context, int, byte[], byte[])
     */
    public static final byte [] encrypt (final byte [] secretKey, final byte [] iv,
                                         final byte [] plaintext)
            throws RuntimeException
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream ();
            try
            {
                final CipherOutputStream cipherOut = new CipherOutputStream (baos, getCipher (Cipher.ENCRYPT_MODE, secretKey, iv));
                try
                {
                    cipherOut.write (plaintext);
                }//try
                finally
                {
                    cipherOut.close ();
                }//finally
            }//try
            finally
            {
                baos.close ();
            }//finally

            return baos.toByteArray ();
        }//try
        catch (final Throwable e)
        {
            throw new RuntimeException (e);
        }//catch
    }//encrypt()

    /**
     * Decrypts input stream. This method uses {@link CipherInputStream} and
     * {@link #decrypt(byte[], byte[], byte[], byte[])}.
     *
     * @param context
     *            {@link Context}.
     * @param hashIterationCount
     *            hash iteration count (used for hashing the first signature).
     * @param iv
     *            initialisation vector.
     * @param ciphertext
     *            the content to be decrypted.
     * @param digest
     *            message digest (checksum) of the output.
     * @return the decrypted data, or {@code null} if the {@code digest} is considered invalid.
     * @throws RuntimeException
     *             if there was {@link IOException} or {@link NoSuchAlgorithmException} thrown.
     * @see #encrypt(Context, int, byte[], byte[])
     * @see #decrypt(byte[], byte[], byte[], byte[])
     */
    public static final byte [] decrypt (final Context context,
                                         final int hashIterationCount,
                                         final byte [] iv,
                                         final byte [] ciphertext,
                                         final byte [] digest)
            throws RuntimeException
    {
        try
        {
            byte [] secretKeyBytes = digest (SHA256,
                                             getFirstSignature (context),
                                             hashIterationCount);
            return decrypt (secretKeyBytes, iv, ciphertext, digest);
        }//try
        catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException (e);
        }//catch
    }//decrypt()

    /**
     * {@link #decrypt(Context, int, byte[], byte[], byte[])} but with given secret key bytes instead of a
     * {@link Context}.
     *
     * @param secretKey
     *            secret key&rsquo;s bytes.
     * @param iv
     *            the initialisation vector.
     * @param ciphertext
     *            the data to decrypt.
     * @param digest
     *            (optional: may be {@code null}) the SHA-1 checksum.
     * @return the decrypted data, or {@code null} if the {@code digest} doesn&rsquo;t match.
     * @throws RuntimeException
     *             if there was {@link IOException} or {@link NoSuchAlgorithmException} thrown.
     * @see #decrypt(Context, int, byte[], byte[], byte[])
     */
    public static final byte [] decrypt (final byte [] secretKey, final byte [] iv, final byte [] ciphertext,
                                         final byte [] digest)
            throws RuntimeException
    {
        final CipherInputStream cis = new CipherInputStream (new ByteArrayInputStream (ciphertext), getCipher (Cipher.DECRYPT_MODE, secretKey, iv));

        try
        {
            try
            {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream ();
                try
                {
                    final byte [] buffer = new byte [IO_BUFFER_SIZE];
                    int len;

                    final MessageDigest md = MessageDigest.getInstance (SHA1);

                    while ((len = cis.read (buffer)) >= 0)
                    {
                        baos.write (buffer, 0, len);
                        md.update (buffer, 0, len);
                    }//while

                    if (digest == null) return baos.toByteArray ();

                    return Arrays.equals (md.digest (), digest) ? baos.toByteArray () : null;
                }//try
                finally
                {
                    baos.close ();
                }//finally
            }//try
            finally
            {
                cis.close ();
            }//finally
        }//try
        catch (final IOException e)
        {
            throw new RuntimeException (e);
        }//catch
        catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException (e);
        }//catch
    }//decrypt()

    /**
     * Gets cipher.
     *
     * @param context
     *            {@link Context}.
     * @param opmode
     *            the operation mode of this cipher. For example {@link Cipher#ENCRYPT_MODE},
     *            {@link Cipher#DECRYPT_MODE}&hellip;
     * @param hashIterationCount
     *            hash iteration count (used for hashing the first signature).
     * @param iv
     *            initialisation vector.
     * @return cipher.
     * @see Cipher#init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec)
     * @see #digest(String, byte[], int)
     */
    public static final Cipher getCipher (final Context context, final int opmode, final int hashIterationCount,
                                          final byte [] iv)
            throws RuntimeException
    {
        try
        {
            return getCipher (opmode,
                              digest (SHA256, getFirstSignature (context), hashIterationCount),
                              iv);
        }//try
        catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException (e);
        }//catch
    }//getCipher()

    /**
     * {@link #getCipher(Context, int, int, byte[])} but with given {@code secretKey}.
     *
     * @param opmode
     *            the operation mode of this cipher. For example {@link Cipher#ENCRYPT_MODE} or
     *            {@link Cipher#DECRYPT_MODE}&hellip;
     * @param secretKey
     *            secret key.
     * @param iv
     *            initialisation vector.
     * @return cipher.
     * @throws RuntimeException
     *             if thrown {@link NoSuchAlgorithmException}, {@link NoSuchPaddingException},
     *             {@link InvalidKeyException}, {@link InvalidAlgorithmParameterException}.
     * @see Cipher#init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec)
     */
    public static final Cipher getCipher (final int opmode, final byte [] secretKey, final byte [] iv)
            throws RuntimeException
    {
        Cipher ret;
        try
        {
            ret = Cipher.getInstance (TRANSFORMATION);
        }//try
        catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException (e);
        }//catch
        catch (final NoSuchPaddingException e)
        {
            throw new RuntimeException (e);
        }//catch

        try
        {
            ret.init (opmode,
                      new SecretKeySpec (secretKey.length == SECRET_KEY_LEN ? secretKey : digest (SHA256, secretKey),
                                         SECRET_KEY_SPEC_ALGORITHM),
                      new IvParameterSpec (iv.length == IV_LEN ? iv : digest (MD5, iv)));
        }//try
        catch (final InvalidKeyException e)
        {
            throw new RuntimeException (e);
        }//catch
        catch (final InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException (e);
        }//catch
        catch (final NoSuchAlgorithmException e)
        {
            throw new RuntimeException (e);
        }//catch

        return ret;
    }//getCipher()

    /**
     * Gets first signature&rsquo;s bytes.
     *
     * @param context
     *            {@link Context}.
     * @return first signature&rsquo;s bytes.
     * @throws RuntimeException
     *             if thrown {@link PackageManager.NameNotFoundException}.
     */
    public static final byte [] getFirstSignature (final Context context)
            throws RuntimeException
    {
        try
        {
            final PackageInfo pi = context.getPackageManager ().getPackageInfo (context.getPackageName (), PackageManager.GET_SIGNATURES);
            return pi.signatures [0].toByteArray ();
        }//try
        catch (final PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException (e);
        }//catch
    }//getFirstSignature()

    /**
     * Computes the digest value.
     *
     * @param algorithm
     *            the HASH algorithm. Ex: {@value #MD5}, {@value #SHA1}&hellip;
     * @param data
     *            which data to digest.
     * @param iterationCount
     *            iteration count. Number of times digest operation needs to be done (must ≥ {@code 1} if the expected
     *            output of this method is digest bytes (binary)).
     * @param hexResult
     *            {@code true} if its expected result is {@link String} (hexadecimal).
     * @return digest value.
     * @throws NoSuchAlgorithmException
     *             if there is no requested algorithm.
     */
    public static final Object digest (final String algorithm, final byte [] data,
                                       final int iterationCount, final boolean hexResult)
            throws NoSuchAlgorithmException
    {
        final MessageDigest digest = MessageDigest.getInstance (algorithm);

        byte [] ret = data;
        for (int i = 0; i < iterationCount; i++)
        {
            digest.update (ret);
            ret = digest.digest ();
        }//for

        return hexResult ? String.format ("%0" + (digest.getDigestLength () * 2) + "x", new BigInteger (1, ret)) : ret;
    }//digest()

    /**
     * Computes the digest value.
     *
     * @param algorithm
     *            the HASH algorithm. Ex: {@value #MD5}, {@value #SHA1}&hellip;
     * @param data
     *            which data to digest.
     * @param iterationCount
     *            iteration count. Number of times digest operation needs to be done (must ≥ {@code 1}).
     * @return digest value (binary).
     * @throws NoSuchAlgorithmException
     *             if there is no requested algorithm.
     */
    public static final byte [] digest (final String algorithm, final byte [] data,
                                        final int iterationCount)
            throws NoSuchAlgorithmException
    {
        return (byte []) digest (algorithm, data, iterationCount, false);
    }//digest()

    /**
     * Computes the digest value.
     *
     * @param algorithm
     *            the HASH algorithm. Ex: {@value #MD5}, {@value #SHA1}&hellip;
     * @param data
     *            which data to digest.
     * @return digest value (binary).
     * @throws NoSuchAlgorithmException
     *             if there is no requested algorithm.
     */
    public static final byte [] digest (final String algorithm, final byte [] data)
            throws NoSuchAlgorithmException
    {
        return digest (algorithm, data, 1);
    }//digest()

    /**
     * Hexadecimally computes the digest value.
     *
     * @param algorithm
     *            the HASH algorithm. Ex: {@value #MD5}, {@value #SHA1}&hellip;
     * @param data
     *            which data to digest.
     * @param iterationCount
     *            iteration count. Number of times digest operation needs to be done. Must ≥ {@code 1}.
     * @return digest value (hexadecimal).
     * @throws NoSuchAlgorithmException
     *             if there is no requested algorithm.
     */
    public static final String hexDigest (final String algorithm, final byte [] data,
                                          final int iterationCount)
            throws NoSuchAlgorithmException
    {
        return (String) digest (algorithm, data, iterationCount, true);
    }//hexDigest()

    /**
     * Hexadecimally computes the digest value.
     *
     * @param algorithm
     *            the HASH algorithm. Ex: {@value #MD5}, {@value #SHA1}&hellip;
     * @param data
     *            which data to digest.
     * @return digest value (hexadecimal).
     * @throws NoSuchAlgorithmException
     *             if there is no requested algorithm.
     */
    public static final String hexDigest (final String algorithm, final byte [] data)
            throws NoSuchAlgorithmException
    {
        return hexDigest (algorithm, data, 1);
    }//hexDigest()
}//class JrAndroidEncrypter
