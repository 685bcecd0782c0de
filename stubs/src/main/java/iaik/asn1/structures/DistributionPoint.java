/* Stand-in for IAIK-JCE iaik.asn1.structures.DistributionPoint: one CRL distribution point (BouncyCastle), loading its CRL over HTTP. */
package iaik.asn1.structures;

import iaik.x509.X509CRL;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class DistributionPoint {
    private final org.bouncycastle.asn1.x509.DistributionPoint point;

    public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint point) {
        this.point = point;
    }

    public boolean containsUriDpName() {
        return getDistributionPointNameURIs().length > 0;
    }

    // the URIs of the full distribution point name
    public String[] getDistributionPointNameURIs() {
        DistributionPointName dpName = point.getDistributionPoint();
        if (dpName == null || dpName.getType() != DistributionPointName.FULL_NAME) {
            return new String[0];
        }
        return Arrays.stream(GeneralNames.getInstance(dpName.getName()).getNames())
                .filter(n -> n.getTagNo() == GeneralName.uniformResourceIdentifier)
                .map(n -> ((ASN1String) n.getName()).getString()).toArray(String[]::new);
    }

    // downloads the CRL from the first HTTP URI of this point
    public X509CRL loadCrl() throws IOException, CRLException {
        for (String uri : getDistributionPointNameURIs()) {
            if (uri.regionMatches(true, 0, "http", 0, 4)) {
                try (InputStream in = new URL(uri).openConnection().getInputStream()) {
                    return new X509CRL(in);
                }
            }
        }
        throw new IOException("No HTTP URI in distribution point " + point);
    }

    @Override
    public String toString() {
        return point.toString();
    }
}
