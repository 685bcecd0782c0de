/* Stand-in for IAIK-JCE iaik.x509.extensions.ExtendedKeyUsage: the extended key usage extension on BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class ExtendedKeyUsage extends V3Extension {
    public static final ObjectID oid = new ObjectID("2.5.29.37");

    public ExtendedKeyUsage(ObjectID... keyPurposeIds) {
        this(new org.bouncycastle.asn1.x509.ExtendedKeyUsage(java.util.Arrays.stream(keyPurposeIds)
                .map(p -> KeyPurposeId.getInstance(new ASN1ObjectIdentifier(p.getID()))).toArray(KeyPurposeId[]::new)));
    }

    public ExtendedKeyUsage(org.bouncycastle.asn1.x509.ExtendedKeyUsage extendedKeyUsage) {
        super(extendedKeyUsage);
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
