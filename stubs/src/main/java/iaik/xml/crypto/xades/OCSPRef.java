/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.OCSPRef: xades:OCSPRef (OCSPIdentifier and digest of the OCSP
   response). */
package iaik.xml.crypto.xades;

import java.util.Date;

import org.w3c.dom.Element;

public class OCSPRef extends XAdESStructure {
    OCSPRef(Element el) {
        super(el);
    }

    public record Identifier(String uri, String responderId, Date producedAt) {
    }

    public Identifier getOCSPIdentifier() {
        return get("OCSPIdentifier", e -> new Identifier(e.getAttribute("URI"), text(e, "ResponderID"),
                date(text(e, "ProducedAt"))));
    }
}
