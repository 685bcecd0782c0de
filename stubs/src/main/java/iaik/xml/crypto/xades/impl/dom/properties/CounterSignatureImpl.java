/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl: only its nested sign
   context, which marshals the counter-signing ds:Signature into the xades:CounterSignature element. */
package iaik.xml.crypto.xades.impl.dom.properties;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Node;

public final class CounterSignatureImpl {
    public static class DOMCounterSignContext extends DOMSignContext {
        public DOMCounterSignContext(KeySelector keySelector, Node counterSignature) {
            super(keySelector, counterSignature);
            putNamespacePrefix(XMLSignature.XMLNS, "ds");
        }
    }
}
