/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Util: big integers as unsigned big-endian bytes (BouncyCastle). */
package iaik.pkcs.pkcs11;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public class Util {

    public static byte[] unsignedBigIntergerToByteArray(BigInteger integer) {
        return BigIntegers.asUnsignedByteArray(integer);
    }
}
