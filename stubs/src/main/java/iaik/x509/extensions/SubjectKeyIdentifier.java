/* Stand-in for IAIK-JCE iaik.x509.extensions.SubjectKeyIdentifier: the key identifier extension (SHA-1 of the public key bits, RFC 5280 4.2.1.2). */
package iaik.x509.extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class SubjectKeyIdentifier extends V3Extension {
    public static final ObjectID oid = new ObjectID("2.5.29.14");

    public SubjectKeyIdentifier(byte[] keyIdentifier) {
        super(new DEROctetString(keyIdentifier));
    }

    public SubjectKeyIdentifier(PublicKey key) throws CodingException, NoSuchAlgorithmException {
        this(MessageDigest.getInstance("SHA-1").digest(keyBits(key)));
    }

    private static byte[] keyBits(PublicKey key) throws CodingException {
        try {
            return SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
        } catch (RuntimeException e) {
            throw new CodingException("Cannot decode the public key: " + e);
        }
    }

    public byte[] get() {
        return ((DEROctetString) value).getOctets();
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
