/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignatureTimeStamp: xades:SignatureTimeStamp with the
   ds:CanonicalizationMethod applied to ds:SignatureValue and the RFC 3161 token in xades:EncapsulatedTimeStamp. */
package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import org.w3c.dom.Element;

public class SignatureTimeStamp extends XAdESStructure {
    SignatureTimeStamp(Element el) {
        super(el);
    }

    public TimeStampToken getTimeStampToken() {
        return new TSPTimeStampTokenImpl(base64(text(el, "EncapsulatedTimeStamp")));
    }
}
