/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.CertID: an xades:Cert entry (CertDigest and IssuerSerial) of
   SigningCertificate or CompleteCertificateRefs. */
package iaik.xml.crypto.xades;

import java.math.BigInteger;

import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.apache.jcp.xml.dsig.internal.dom.DOMX509IssuerSerial;
import org.w3c.dom.Element;

public class CertID extends XAdESStructure {
    CertID(Element el) {
        super(el);
    }

    public String getURI() {
        return el.hasAttribute("URI") ? el.getAttribute("URI") : null;
    }

    public X509IssuerSerial getIssuerSerial() {
        return get("IssuerSerial", e -> new DOMX509IssuerSerial(text(e, "X509IssuerName"),
                new BigInteger(text(e, "X509SerialNumber"))));
    }

    public DigestAlgAndValue getCertDigest() {
        return get("CertDigest", DigestAlgAndValue::new);
    }
}
