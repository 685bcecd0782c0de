/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.DataObjectFormat: xades:DataObjectFormat (description, MIME type,
   ObjectReference). */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class DataObjectFormat extends XAdESStructure {
    DataObjectFormat(Element el) {
        super(el);
    }
}
