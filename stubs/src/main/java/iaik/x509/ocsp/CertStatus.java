/* Stand-in for IAIK iaik.x509.ocsp.CertStatus: good (0), revoked (1) or unknown (2). */
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

public class CertStatus {

    private final CertificateStatus status;

    CertStatus(CertificateStatus status) {
        this.status = status;
    }

    public int getCertStatus() {
        return status == CertificateStatus.GOOD ? 0 : status instanceof RevokedStatus ? 1 : 2;
    }

    // stands in for IAIK's RevokedInfo (getRevocationTime()); null unless revoked
    public RevokedStatus getRevokedInfo() {
        return status instanceof RevokedStatus revoked ? revoked : null;
    }
}
