/* Stand-in for IAIK iaik.x509.ocsp.OCSPResponse: an RFC 6960 OCSP response, parsed by bcpkix. */
package iaik.x509.ocsp;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {

    private static final String[] STATUS_NAMES = {"successful", "malformedRequest", "internalError", "tryLater", "",
            "sigRequired", "unauthorized"};

    private final byte[] encoded;
    private final int status;
    private final BasicOCSPResponse response;

    public OCSPResponse(InputStream in) throws IOException, UnknownResponseException {
        encoded = in.readAllBytes();
        OCSPResp resp = new OCSPResp(encoded);
        status = resp.getStatus();
        Object body;
        try {
            body = resp.getResponseObject();
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (body != null && !(body instanceof BasicOCSPResp)) {
            throw new UnknownResponseException("Not a basic OCSP response");
        }
        response = body == null ? null : new BasicOCSPResponse((BasicOCSPResp) body);
    }

    public int getResponseStatus() {
        return status;
    }

    public String getResponseStatusName() {
        return status < STATUS_NAMES.length ? STATUS_NAMES[status] : String.valueOf(status);
    }

    // present when the status is successful
    public BasicOCSPResponse getResponse() {
        return response;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
