/* Stand-in for IAIK iaik.x509.ocsp.SingleResponse: the status of one certificate in an OCSP response. */
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.SingleResp;

public class SingleResponse {

    private final SingleResp response;

    SingleResponse(SingleResp response) {
        this.response = response;
    }

    public CertStatus getCertStatus() {
        return new CertStatus(response.getCertStatus());
    }
}
