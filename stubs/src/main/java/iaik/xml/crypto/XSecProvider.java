/* Stand-in for IAIK XSECT iaik.xml.crypto.XSecProvider: a Provider with Apache Santuario's XML-DSig services
   (KeyInfoFactory, transforms, canonicalisations), an XMLSignatureFactory "DOM" that wraps Santuario's and yields
   XAdESSignatures, and the QualifyingPropertiesFactory "DOM". */
package iaik.xml.crypto;

import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.XAdESSignature;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.apache.xml.security.Init;

public class XSecProvider extends Provider {
    private static final Map<String, String> DELEGATION = new ConcurrentHashMap<>();

    public XSecProvider() {
        super("XSECT", "1.0", "XAdES on Apache Santuario XML-DSig");
        Init.init();
        for (Service s : new XMLDSigRI().getServices()) {
            boolean factory = s.getType().equals("XMLSignatureFactory");
            put(s.getType() + "." + s.getAlgorithm(), factory ? SignatureFactory.class.getName() : s.getClassName());
        }
        put("QualifyingPropertiesFactory.DOM", QualifyingPropertiesFactory.class.getName());
    }

    // service: "Signature.SHA256withRSA" or "Signature.SHA1withRSA"; providerName: a registered provider
    public static void setDelegationProvider(String service, String providerName) {
        DELEGATION.put(service, providerName);
    }

    public static Provider getDelegationProvider(String service) {
        String name = DELEGATION.get(service);
        return name == null ? null : Security.getProvider(name);
    }

    // XMLSignatureFactory "DOM": Santuario's factory, with signatures wrapped as XAdESSignature
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class SignatureFactory extends XMLSignatureFactory {
        public static final XMLSignatureFactory DSIG = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());

        @Override
        public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
            return new XAdESSignature(DSIG.newXMLSignature(si, ki));
        }

        @Override
        public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id,
                String signatureValueId) {
            return new XAdESSignature(DSIG.newXMLSignature(si, ki, objects, id, signatureValueId));
        }

        @Override
        public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
            return new XAdESSignature(DSIG.unmarshalXMLSignature(context));
        }

        @Override
        public XMLSignature unmarshalXMLSignature(XMLStructure structure) throws MarshalException {
            return new XAdESSignature(DSIG.unmarshalXMLSignature(structure));
        }

        @Override
        public Reference newReference(String uri, DigestMethod dm) {
            return DSIG.newReference(uri, dm);
        }

        @Override
        public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
            return DSIG.newReference(uri, dm, transforms, type, id);
        }

        @Override
        public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id,
                byte[] digestValue) {
            return DSIG.newReference(uri, dm, transforms, type, id, digestValue);
        }

        @Override
        public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result,
                List transforms, String type, String id) {
            return DSIG.newReference(uri, dm, appliedTransforms, result, transforms, type, id);
        }

        @Override
        public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
            return DSIG.newSignedInfo(cm, sm, references);
        }

        @Override
        public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
            return DSIG.newSignedInfo(cm, sm, references, id);
        }

        @Override
        public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
            return DSIG.newXMLObject(content, id, mimeType, encoding);
        }

        @Override
        public Manifest newManifest(List references) {
            return DSIG.newManifest(references);
        }

        @Override
        public Manifest newManifest(List references, String id) {
            return DSIG.newManifest(references, id);
        }

        @Override
        public SignatureProperty newSignatureProperty(List content, String target, String id) {
            return DSIG.newSignatureProperty(content, target, id);
        }

        @Override
        public SignatureProperties newSignatureProperties(List properties, String id) {
            return DSIG.newSignatureProperties(properties, id);
        }

        @Override
        public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
                throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
            return DSIG.newDigestMethod(algorithm, params);
        }

        @Override
        public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
                throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
            return DSIG.newSignatureMethod(algorithm, params);
        }

        @Override
        public Transform newTransform(String algorithm, TransformParameterSpec params)
                throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
            return DSIG.newTransform(algorithm, params);
        }

        @Override
        public Transform newTransform(String algorithm, XMLStructure params)
                throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
            return DSIG.newTransform(algorithm, params);
        }

        @Override
        public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
                throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
            return DSIG.newCanonicalizationMethod(algorithm, params);
        }

        @Override
        public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
                throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
            return DSIG.newCanonicalizationMethod(algorithm, params);
        }

        @Override
        public boolean isFeatureSupported(String feature) {
            return DSIG.isFeatureSupported(feature);
        }

        @Override
        public URIDereferencer getURIDereferencer() {
            return DSIG.getURIDereferencer();
        }
    }
}
