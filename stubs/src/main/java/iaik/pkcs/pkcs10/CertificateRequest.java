/* Stand-in for IAIK-JCE iaik.pkcs.pkcs10.CertificateRequest: a PKCS#10 request built and signed with BouncyCastle's PKCS10CertificationRequestBuilder. */
package iaik.pkcs.pkcs10;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificateRequest {
    private final PKCS10CertificationRequestBuilder builder;
    private PKCS10CertificationRequest request;

    public CertificateRequest(PublicKey publicKey, Name subject) {
        builder = new JcaPKCS10CertificationRequestBuilder(X500Name.getInstance(subject.getEncoded()), publicKey);
    }

    public void addAttribute(Attribute attribute) {
        org.bouncycastle.asn1.pkcs.Attribute a = attribute.toASN1Object();
        builder.addAttribute(a.getAttrType(), a.getAttributeValues());
    }

    public void sign(AlgorithmID signatureAlgorithm, PrivateKey privateKey)
            throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        ContentSigner signer;
        try {
            signer = new JcaContentSignerBuilder(signatureAlgorithm.getName()).build(privateKey);
        } catch (IllegalArgumentException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        } catch (OperatorCreationException e) {
            if (e.getCause() instanceof NoSuchAlgorithmException) {
                throw (NoSuchAlgorithmException) e.getCause();
            }
            throw new InvalidKeyException(e.getMessage(), e.getCause());
        }
        try {
            request = builder.build(signer);
        } catch (RuntimeException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    // DER of the signed request
    public byte[] getEncoded() throws IOException {
        return request.getEncoded();
    }
}
