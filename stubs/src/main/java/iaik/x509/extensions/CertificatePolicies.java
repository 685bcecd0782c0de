/* Stand-in for IAIK-JCE iaik.x509.extensions.CertificatePolicies: the certificate policies extension on BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import java.util.Arrays;

public class CertificatePolicies extends V3Extension {
    public static final ObjectID oid = new ObjectID("2.5.29.32");

    public CertificatePolicies(PolicyInformation... policies) {
        this(new org.bouncycastle.asn1.x509.CertificatePolicies(Arrays.stream(policies)
                .map(PolicyInformation::toASN1Object).toArray(org.bouncycastle.asn1.x509.PolicyInformation[]::new)));
    }

    public CertificatePolicies(org.bouncycastle.asn1.x509.CertificatePolicies policies) {
        super(policies);
    }

    public PolicyInformation[] getPolicyInformation() {
        return Arrays.stream(((org.bouncycastle.asn1.x509.CertificatePolicies) value).getPolicyInformation())
                .map(PolicyInformation::new).toArray(PolicyInformation[]::new);
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
