/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.UnsignedSignatureProperties: xades:UnsignedSignatureProperties
   (counter-signatures, time-stamps, validation references). */
package iaik.xml.crypto.xades;

import java.util.List;

import org.w3c.dom.Element;

public class UnsignedSignatureProperties extends XAdESStructure {
    UnsignedSignatureProperties(Element el) {
        super(el);
    }

    public List<SignatureTimeStamp> getSignatureTimeStamps() {
        return all(el, "SignatureTimeStamp", SignatureTimeStamp::new);
    }

    public List<CounterSignature> getCounterSignatures() {
        return all(el, "CounterSignature", e -> new CounterSignature(e, null));
    }

    public CompleteCertificateRefs getCompleteCertificateRefs() {
        return get("CompleteCertificateRefs", CompleteCertificateRefs::new);
    }

    public CompleteRevocationRefs getCompleteRevocationRefs() {
        return get("CompleteRevocationRefs", CompleteRevocationRefs::new);
    }
}
