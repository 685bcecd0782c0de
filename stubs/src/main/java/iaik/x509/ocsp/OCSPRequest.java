/* Stand-in for IAIK iaik.x509.ocsp.OCSPRequest: an unsigned RFC 6960 OCSP request, encoded by bcpkix. */
package iaik.x509.ocsp;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

public class OCSPRequest {

    private Request[] requests;

    public void setRequestList(Request[] requests) {
        this.requests = requests;
    }

    public byte[] getEncoded() throws IOException {
        OCSPReqBuilder builder = new OCSPReqBuilder();
        for (Request request : requests) {
            // Each entry goes out as a CertID whatever ReqCert type was given, unlike IAIK, which
            // also encodes its other ReqCert forms.
            builder.addRequest(request.reqCert.certID.id);
        }
        try {
            return builder.build().getEncoded();
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
