/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.CompleteRevocationRefs: xades:CompleteRevocationRefs with CRLRefs
   and OCSPRefs (XAdES-C). */
package iaik.xml.crypto.xades;

import java.util.List;

import org.w3c.dom.Element;

public class CompleteRevocationRefs extends XAdESStructure {
    CompleteRevocationRefs(Element el) {
        super(el);
    }

    public List<CRLRef> getCRLRefs() {
        return all(child(el, "CRLRefs"), "CRLRef", CRLRef::new);
    }

    public List<OCSPRef> getOCSPRefs() {
        return all(child(el, "OCSPRefs"), "OCSPRef", OCSPRef::new);
    }
}
