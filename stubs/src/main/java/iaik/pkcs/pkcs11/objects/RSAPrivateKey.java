/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.RSAPrivateKey: RSA private key components. */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_COEFFICIENT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_EXPONENT_1;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_EXPONENT_2;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_MODULUS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIME_1;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIME_2;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE_EXPONENT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PUBLIC_EXPONENT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKK_RSA;

public class RSAPrivateKey extends PrivateKey {

    private final ByteArrayAttribute modulus = attribute(new ByteArrayAttribute(CKA_MODULUS));
    private final ByteArrayAttribute publicExponent = attribute(new ByteArrayAttribute(CKA_PUBLIC_EXPONENT));
    private final ByteArrayAttribute privateExponent = attribute(new ByteArrayAttribute(CKA_PRIVATE_EXPONENT));
    private final ByteArrayAttribute prime1 = attribute(new ByteArrayAttribute(CKA_PRIME_1));
    private final ByteArrayAttribute prime2 = attribute(new ByteArrayAttribute(CKA_PRIME_2));
    private final ByteArrayAttribute exponent1 = attribute(new ByteArrayAttribute(CKA_EXPONENT_1));
    private final ByteArrayAttribute exponent2 = attribute(new ByteArrayAttribute(CKA_EXPONENT_2));
    private final ByteArrayAttribute coefficient = attribute(new ByteArrayAttribute(CKA_COEFFICIENT));

    public RSAPrivateKey() {
        keyType.value = CKK_RSA;
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent;
    }

    public ByteArrayAttribute getPrivateExponent() {
        return privateExponent;
    }

    public ByteArrayAttribute getPrime1() {
        return prime1;
    }

    public ByteArrayAttribute getPrime2() {
        return prime2;
    }

    public ByteArrayAttribute getExponent1() {
        return exponent1;
    }

    public ByteArrayAttribute getExponent2() {
        return exponent2;
    }

    public ByteArrayAttribute getCoefficient() {
        return coefficient;
    }
}
