/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.UnsignedProperties: xades:UnsignedProperties. */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class UnsignedProperties extends XAdESStructure {
    UnsignedProperties(Element el) {
        super(el);
    }

    public UnsignedSignatureProperties getUnsignedSignatureProperties() {
        return get("UnsignedSignatureProperties", UnsignedSignatureProperties::new);
    }
}
