/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.SigningCertificate: xades:SigningCertificate, a list of xades:Cert
   (CertID). */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SigningCertificate extends XAdESStructure {
    SigningCertificate(Element el) {
        super(el);
    }
}
