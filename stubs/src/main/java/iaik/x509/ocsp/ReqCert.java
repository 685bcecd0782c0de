/* Stand-in for IAIK iaik.x509.ocsp.ReqCert: the certificate asked about; type 0 (certID) is the RFC 6960 form. */
package iaik.x509.ocsp;

public class ReqCert {

    final CertID certID;

    /**
     * This stub ignores type, whereas IAIK's ReqCert records it.
     */
    public ReqCert(int type, CertID certID) {
        this.certID = certID;
    }
}
