/* Stand-in for IAIK-JCE iaik.asn1.structures.PolicyInformation: one certificate policy, on BouncyCastle's PolicyInformation. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class PolicyInformation {
    private final org.bouncycastle.asn1.x509.PolicyInformation info;

    public PolicyInformation(ObjectID policyIdentifier) {
        this(new org.bouncycastle.asn1.x509.PolicyInformation(new ASN1ObjectIdentifier(policyIdentifier.getID())));
    }

    public PolicyInformation(org.bouncycastle.asn1.x509.PolicyInformation info) {
        this.info = info;
    }

    public ObjectID getPolicyIdentifier() {
        return new ObjectID(info.getPolicyIdentifier().getId());
    }

    public org.bouncycastle.asn1.x509.PolicyInformation toASN1Object() {
        return info;
    }
}
