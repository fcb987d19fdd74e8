/*
 * Converts bytes to and from base-36 text through BigInteger, reading the bytes as one signed
 * big-endian two's-complement number.
 */
package bratania.jr_android_encrypter;

import java.math.BigInteger;

/**
 * Basic implementation of Base36.
 */
public final class Base36
{
    private Base36 ()
    {
    }

    public static final String toBase36 (final byte [] bytes)
    {
        return new BigInteger (bytes).toString (36);
    }

    public static final byte [] toBytes (final String base36)
    {
        // Leading zero bytes are not restored: {0, 5} encodes as "5" and decodes to {5}.
        return new BigInteger (base36, 36).toByteArray ();
    }
}
