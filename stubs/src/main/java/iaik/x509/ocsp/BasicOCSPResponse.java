/* Stand-in for IAIK iaik.x509.ocsp.BasicOCSPResponse: the RFC 6960 BasicOCSPResponse, verified by bcpkix. */
package iaik.x509.ocsp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class BasicOCSPResponse {

    private final BasicOCSPResp response;

    BasicOCSPResponse(BasicOCSPResp response) {
        this.response = response;
    }

    public boolean containsCertificates() {
        return response.getCerts().length > 0;
    }

    // checks the signature with the key of the first included certificate (the responder's)
    public void verify() throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, OCSPException {
        try {
            if (!response.isSignatureValid(new JcaContentVerifierProviderBuilder().build(response.getCerts()[0]))) {
                throw new SignatureException("OCSP response signature does not verify");
            }
        } catch (OperatorCreationException | CertificateException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException(e.getMessage());
        }
    }

    // checks the signature with the given key (e.g. the issuer's, when no certificate is included)
    public void verify(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        try {
            if (!response.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key))) {
                throw new SignatureException("OCSP response signature does not verify");
            }
        } catch (OperatorCreationException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
        CertificateID wanted = reqCert.certID.id;
        for (SingleResp single : response.getResponses()) {
            CertificateID id = single.getCertID();
            if (id.getHashAlgOID().equals(wanted.getHashAlgOID())
                    && Arrays.equals(id.getIssuerNameHash(), wanted.getIssuerNameHash())
                    && Arrays.equals(id.getIssuerKeyHash(), wanted.getIssuerKeyHash())
                    && id.getSerialNumber().equals(wanted.getSerialNumber())) {
                return new SingleResponse(single);
            }
        }
        throw new OCSPException("No response for the requested certificate");
    }
}
