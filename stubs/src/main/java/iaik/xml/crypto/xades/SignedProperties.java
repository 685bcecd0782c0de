/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignedProperties: xades:SignedProperties (its Id is the target of
   the signed-properties reference). */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignedProperties extends XAdESStructure {
    SignedProperties(Element el) {
        super(el);
    }

    public SignedSignatureProperties getSignedSignatureProperties() {
        return get("SignedSignatureProperties", SignedSignatureProperties::new);
    }
}
