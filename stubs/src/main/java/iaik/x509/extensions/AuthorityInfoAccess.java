/* Stand-in for IAIK-JCE iaik.x509.extensions.AuthorityInfoAccess: the authority information access extension on BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

public class AuthorityInfoAccess extends V3Extension {
    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1");

    public AuthorityInfoAccess(AuthorityInformationAccess access) {
        super(access);
    }

    // the first access description with this method (ObjectID.ocsp, ObjectID.caIssuers), or null
    public AccessDescription getAccessDescription(ObjectID accessMethod) {
        for (org.bouncycastle.asn1.x509.AccessDescription ad : ((AuthorityInformationAccess) value).getAccessDescriptions()) {
            if (ad.getAccessMethod().getId().equals(accessMethod.getID())) {
                return new AccessDescription(ad);
            }
        }
        return null;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
