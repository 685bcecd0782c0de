/* Stand-in for IAIK-JCE iaik.x509.extensions.SubjectAltName: the subject alternative name extension on BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import org.bouncycastle.asn1.x509.GeneralNames;

public class SubjectAltName extends V3Extension {
    public static final ObjectID oid = new ObjectID("2.5.29.17");

    public SubjectAltName(GeneralNames names) {
        super(names);
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
