/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.DigestAlgAndValue: a digest algorithm and value pair
   (xades:CertDigest, xades:DigestAlgAndValue). */
package iaik.xml.crypto.xades;

import java.security.GeneralSecurityException;

import javax.xml.crypto.dsig.DigestMethod;

import org.w3c.dom.Element;

public class DigestAlgAndValue extends XAdESStructure {
    DigestAlgAndValue(Element el) {
        super(el);
    }

    public DigestMethod getDigestMethod() {
        try {
            return iaik.xml.crypto.XSecProvider.SignatureFactory.DSIG.newDigestMethod(
                    child(el, "DigestMethod").getAttribute("Algorithm"), null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getDigestValue() {
        return base64(text(el, "DigestValue"));
    }
}
