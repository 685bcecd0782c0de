/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignedSignatureProperties: xades:SignedSignatureProperties. */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignedSignatureProperties extends XAdESStructure {
    SignedSignatureProperties(Element el) {
        super(el);
    }

    public SigningTime getSigningTime() {
        return get("SigningTime", SigningTime::new);
    }
}
