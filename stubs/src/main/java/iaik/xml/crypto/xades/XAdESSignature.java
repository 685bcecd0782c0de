/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.XAdESSignature: wraps Santuario's (final) DOMXMLSignature, hands the
   signature value to the provider named by XSecProvider.setDelegationProvider, and reads/appends XAdES properties
   in the signature's DOM. */
package iaik.xml.crypto.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Provider;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Element;

public class XAdESSignature implements XMLSignature {
    private final XMLSignature signature;

    public XAdESSignature(XMLSignature signature) {
        this.signature = signature;
    }

    // Santuario computes/checks the signature value with the provider in this context property
    private void delegate(XMLCryptoContext context) {
        String algorithm = JCEMapper.translateURItoJCEID(getSignedInfo().getSignatureMethod().getAlgorithm());
        Provider p = XSecProvider.getDelegationProvider("Signature." + algorithm);
        if (p != null && p.getService("Signature", algorithm) != null) {
            context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", p);
        }
    }

    @Override
    public void sign(XMLSignContext context) throws MarshalException, XMLSignatureException {
        delegate(context);
        signature.sign(context);
    }

    @Override
    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
        delegate(context);
        return signature.validate(context);
    }

    @Override
    public SignatureValue getSignatureValue() {
        SignatureValue value = signature.getSignatureValue();
        return new SignatureValue() {
            @Override
            public String getId() {
                return value.getId();
            }

            @Override
            public byte[] getValue() {
                return value.getValue();
            }

            @Override
            public boolean validate(XMLValidateContext context) throws XMLSignatureException {
                delegate(context);
                return value.validate(context);
            }

            @Override
            public boolean isFeatureSupported(String feature) {
                return value.isFeatureSupported(feature);
            }
        };
    }

    @Override
    public KeyInfo getKeyInfo() {
        return signature.getKeyInfo();
    }

    @Override
    public SignedInfo getSignedInfo() {
        return signature.getSignedInfo();
    }

    @Override
    public List<XMLObject> getObjects() {
        return signature.getObjects();
    }

    @Override
    public String getId() {
        return signature.getId();
    }

    @Override
    public KeySelectorResult getKeySelectorResult() {
        return signature.getKeySelectorResult();
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return signature.isFeatureSupported(feature);
    }

    // the xades:QualifyingProperties element: marshalled by this stand-in, or read back from a document
    private Element qualifyingPropertiesElement() {
        for (XMLObject o : getObjects()) {
            for (Object c : o.getContent()) {
                if (c instanceof QualifyingProperties q) {
                    return q.el;
                }
                if (c instanceof DOMStructure d && d.getNode() instanceof Element e
                        && "QualifyingProperties".equals(e.getLocalName())
                        && XAdESStructure.XADES.equals(e.getNamespaceURI())) {
                    return e;
                }
            }
        }
        return null;
    }

    public QualifyingProperties getQualifyingProperties() {
        Element e = qualifyingPropertiesElement();
        return e == null ? null : new QualifyingProperties(e);
    }

    // xades:UnsignedSignatureProperties of this (marshalled) signature, created when missing
    private Element unsignedSignatureProperties() throws XMLSignatureException {
        Element parent = qualifyingPropertiesElement();
        if (parent == null) {
            throw new XMLSignatureException("The signature has no QualifyingProperties");
        }
        for (String name : new String[] {"UnsignedProperties", "UnsignedSignatureProperties"}) {
            Element e = XAdESStructure.child(parent, name);
            parent = e != null ? e
                    : (Element) parent.appendChild(XAdESStructure.x(parent.getOwnerDocument(), "xades:" + name));
        }
        return parent;
    }

    public void appendCounterSignature(CounterSignature counterSignature, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException {
        counterSignature.marshal(unsignedSignatureProperties(), null, context);
        context.put(CounterSignature.class, counterSignature.el);
    }

    public void appendSignatureTimeStamp(SignatureTimeStamp timeStamp, DOMExtensionContext context)
            throws XMLSignatureException, MarshalException {
        Element usp = unsignedSignatureProperties();
        Element signature = (Element) qualifyingPropertiesElement().getParentNode().getParentNode();
        Element signatureValue = XAdESStructure.child(signature, "SignatureValue");
        TimeStampProcessor processor = (TimeStampProcessor) context.get(TimeStampProcessor.class.getName());
        if (processor == null) {
            throw new XMLSignatureException("No TimeStampProcessor in the context");
        }
        try {
            ByteArrayOutputStream c14n = new ByteArrayOutputStream();
            String algorithm = XAdESStructure.child(timeStamp.el, "CanonicalizationMethod").getAttribute("Algorithm");
            Canonicalizer.getInstance(algorithm).canonicalizeSubtree(signatureValue, c14n);
            byte[] token = processor.timeStamp(new OctetStreamData(new ByteArrayInputStream(c14n.toByteArray())))
                    .getEncoded();
            timeStamp.el.appendChild(XAdESStructure.x(timeStamp.el.getOwnerDocument(), "xades:EncapsulatedTimeStamp",
                    Base64.getEncoder().encodeToString(token)));
        } catch (XMLSecurityException | TimeStampException e) {
            throw new XMLSignatureException(e);
        }
        timeStamp.marshal(usp, null, context);
    }

    public void appendValidationRefs(CompleteCertificateRefs certificateRefs, CompleteRevocationRefs revocationRefs,
            XAdESStructure attributeCertificateRefs, XAdESStructure attributeRevocationRefs,
            DOMExtensionContext context)
            throws XMLSignatureException, MarshalException {
        Element usp = unsignedSignatureProperties();
        for (XAdESStructure s : new XAdESStructure[] {certificateRefs, revocationRefs, attributeCertificateRefs,
                attributeRevocationRefs}) {
            if (s != null) {
                s.marshal(usp, null, context);
            }
        }
    }
}
