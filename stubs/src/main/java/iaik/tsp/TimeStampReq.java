/* Stand-in for IAIK-TSP iaik.tsp.TimeStampReq: an RFC 3161 time-stamp request, encoded by bcpkix. */
package iaik.tsp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

public class TimeStampReq {

    private final MessageImprint messageImprint;
    private boolean certReq;
    // the request last encoded (with a fresh nonce); the response is validated against it
    TimeStampRequest request;

    public TimeStampReq(MessageImprint messageImprint) {
        this.messageImprint = messageImprint;
    }

    public void setCertReq(boolean certReq) {
        this.certReq = certReq;
    }

    public byte[] getEncoded() throws IOException {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        // Each call draws a fresh nonce, so repeated calls give different bytes.
        request = generator.generate(new ASN1ObjectIdentifier(messageImprint.hashAlgorithm.getAlgorithm().getID()),
                messageImprint.hashedMessage, new BigInteger(64, new SecureRandom()));
        return request.getEncoded();
    }
}
