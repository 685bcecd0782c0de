/* Stand-in for IAIK PKCS#11 Provider's token RSA private key: a reference by CKA_ID (the key stays on the token). */
package iaik.pkcs.pkcs11.provider;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;

final class TokenPrivateKey implements PrivateKey, RSAKey {

    final byte[] id;
    private final BigInteger modulus;

    TokenPrivateKey(byte[] id, BigInteger modulus) {
        this.id = id;
        this.modulus = modulus;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
