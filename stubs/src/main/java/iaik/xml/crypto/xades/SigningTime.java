/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.SigningTime: xades:SigningTime. */
package iaik.xml.crypto.xades;

import java.util.Date;

import org.w3c.dom.Element;

public class SigningTime extends XAdESStructure {
    SigningTime(Element el) {
        super(el);
    }

    public Date getDate() {
        return date(el.getTextContent().trim());
    }
}
