/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.dom.DOMExtensionContext: the context in which XAdES properties are
   appended to a signature; holds the TimeStampProcessor and the xades:CounterSignature element just appended. */
package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class DOMExtensionContext extends DOMCryptoContext {

    public DOMExtensionContext(XMLCryptoContext context) {
        setBaseURI(context.getBaseURI());
    }

    // The context that marshals a counter-signature into the xades:CounterSignature that
    // XAdESSignature.appendCounterSignature appended (with this context) to the signature signatureNode
    public CounterSignatureImpl.DOMCounterSignContext createCounterSignContext(KeySelector keySelector,
            Node signatureNode) {
        CounterSignatureImpl.DOMCounterSignContext context = new CounterSignatureImpl.DOMCounterSignContext(keySelector,
                (Node) get(CounterSignature.class));
        context.setBaseURI(getBaseURI());
        return context;
    }
}
