/* Stand-in for IAIK-JCE iaik.x509.extensions.CRLDistributionPoints: the CRL distribution points extension on BouncyCastle. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Collectors;
import org.bouncycastle.asn1.x509.CRLDistPoint;

public class CRLDistributionPoints extends V3Extension {
    public static final ObjectID oid = new ObjectID("2.5.29.31");

    public CRLDistributionPoints(CRLDistPoint points) {
        super(points);
    }

    public Enumeration<DistributionPoint> getDistributionPoints() {
        return Collections.enumeration(Arrays.stream(((CRLDistPoint) value).getDistributionPoints())
                .map(DistributionPoint::new).collect(Collectors.toList()));
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
