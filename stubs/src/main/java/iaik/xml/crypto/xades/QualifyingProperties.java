/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.QualifyingProperties: the xades:QualifyingProperties element carried
   in the signature's ds:Object. */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class QualifyingProperties extends XAdESStructure {
    QualifyingProperties(Element el) {
        super(el);
    }

    public SignedProperties getSignedProperties() {
        return get("SignedProperties", SignedProperties::new);
    }

    public UnsignedProperties getUnsignedProperties() {
        return get("UnsignedProperties", UnsignedProperties::new);
    }
}
