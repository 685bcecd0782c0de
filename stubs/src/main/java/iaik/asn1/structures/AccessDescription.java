/* Stand-in for IAIK-JCE iaik.asn1.structures.AccessDescription: one authority information access entry, on BouncyCastle. */
package iaik.asn1.structures;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.GeneralName;

public class AccessDescription {
    private final org.bouncycastle.asn1.x509.AccessDescription description;

    public AccessDescription(org.bouncycastle.asn1.x509.AccessDescription description) {
        this.description = description;
    }

    // the access location when it is a URI, else null
    public String getUriAccessLocation() {
        GeneralName location = description.getAccessLocation();
        return location.getTagNo() == GeneralName.uniformResourceIdentifier
                ? ((ASN1String) location.getName()).getString() : null;
    }
}
