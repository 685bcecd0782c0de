/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.CRLRef: xades:CRLRef (digest of the CRL and its CRLIdentifier). */
package iaik.xml.crypto.xades;

import java.util.Date;

import org.w3c.dom.Element;

public class CRLRef extends XAdESStructure {
    CRLRef(Element el) {
        super(el);
    }

    public record Identifier(String uri, String issuer, Date issueTime) {
    }

    public Identifier getCRLIdentifier() {
        return get("CRLIdentifier", e -> new Identifier(e.getAttribute("URI"), text(e, "Issuer"),
                date(text(e, "IssueTime"))));
    }
}
