/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignedDataObjectProperties: xades:SignedDataObjectProperties. */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignedDataObjectProperties extends XAdESStructure {
    SignedDataObjectProperties(Element el) {
        super(el);
    }
}
