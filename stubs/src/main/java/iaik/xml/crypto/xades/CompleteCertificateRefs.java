/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.CompleteCertificateRefs: xades:CompleteCertificateRefs (XAdES-C). */
package iaik.xml.crypto.xades;

import java.util.List;

import org.w3c.dom.Element;

public class CompleteCertificateRefs extends XAdESStructure {
    CompleteCertificateRefs(Element el) {
        super(el);
    }

    public List<CertID> getCertRefs() {
        return all(child(el, "CertRefs"), "Cert", CertID::new);
    }
}
