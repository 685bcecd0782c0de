/* Stand-in for IAIK-TSP iaik.tsp.TimeStampResp: an RFC 3161 time-stamp response, parsed by bcpkix and checked
   against its request (imprint, nonce, certReq). */
package iaik.tsp;

import iaik.asn1.CodingException;

import java.io.IOException;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

public class TimeStampResp {

    private final TimeStampToken token;
    private final int failureInfo;

    public TimeStampResp(byte[] encoded, TimeStampReq request) throws IOException, CodingException {
        try {
            TimeStampResponse response = new TimeStampResponse(encoded);
            response.validate(request.request);
            token = response.getTimeStampToken() == null ? null
                    : new TimeStampToken(response.getTimeStampToken().getEncoded());
            failureInfo = response.getFailInfo() == null ? 0 : response.getFailInfo().intValue();
        } catch (TSPException e) {
            throw new CodingException("Invalid time-stamp response: " + e.getMessage());
        }
    }

    // null when the TSA refused the request
    public TimeStampToken getTimeStampToken() {
        return token;
    }

    /**
     * Carries only the failure bits here, no status or status text as in IAIK.
     */
    public PKIStatusInfo getPKIStatusInfo() {
        return new PKIStatusInfo();
    }

    public class PKIStatusInfo {

        public PKIFailureInfo getPKIFailureInfo() {
            return new PKIFailureInfo();
        }
    }

    public class PKIFailureInfo {

        // the PKIFailureInfo bit string (RFC 3161) as BouncyCastle's int
        public int getFailureInfo() {
            return failureInfo;
        }
    }
}
