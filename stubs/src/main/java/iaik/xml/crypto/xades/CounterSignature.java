/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.CounterSignature: xades:CounterSignature holding the counter-signing
   ds:Signature, which is marshalled into it through a CounterSignatureImpl.DOMCounterSignContext. */
package iaik.xml.crypto.xades;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Element;

public class CounterSignature extends XAdESStructure {
    private final XMLSignature signature;

    CounterSignature(Element el, XMLSignature signature) {
        super(el);
        this.signature = signature;
    }

    public XMLSignature getSignature() {
        if (signature != null) {
            return signature;
        }
        try {
            return iaik.xml.crypto.XSecProvider.SignatureFactory.DSIG.unmarshalXMLSignature(
                    new DOMStructure(child(el, "Signature")));
        } catch (MarshalException e) {
            throw new IllegalStateException(e);
        }
    }
}
