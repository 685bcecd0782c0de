/*
 * Builds, signs, extends, parses and checks XAdES XML signatures using the JSR 105 DOM API and the
 * IAIK XAdES factories. Each instance keeps one XAdESSignature plus one identifier, BASIC_ID,
 * which is appended to every Id it creates, so references such as "#SignedProperties-" + BASIC_ID
 * point at the element built elsewhere in the same instance. To create a signature, a caller
 * builds the KeyInfo, qualifying properties, SignedInfo and optional file object, wraps them with
 * prepareSignature, then calls sign and passes the returned context to addTimeStamp or
 * addCompleteReferences. An instance built from an existing Signature node instead unmarshals it
 * and can then validate, describe itself as a model, or receive a counter-signature.
 */
package md.cts.pkcs11.providers.workers.signatures;

import iaik.asn1.structures.AlgorithmID;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import md.cts.cryptography.certificates.OCSPChecker;
import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.certificates.wrappers.CRLWrapper;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.XAdES.SigningReferenceModel;
import md.cts.moldsign.transferobjects.models.XAdES.TimeStampModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;
import md.cts.pkcs11.util.ByteArrayWrapper;
import md.cts.sim.HTTPTSPTimeStampProcessorSI;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the state for one signature; the three factories are created in every constructor, while
 * signature and valContext are set depending on whether the signature is new or parsed.
 */
public class SignatureInstance {

    /**
     * Provider passed to every factory and to SignatureFile when looking up counter-signatures by
     * Id.
     */
    private XSecProvider xsecProvider;

    /**
     * Container of the signature document; its Document owns the text nodes made by addFileObject,
     * and getSignatureInformation uses it to resolve counter-signatures.
     */
    private SignatureFile sigFile;
    /**
     * Only the exact value "SHA-1" selects SHA-1 URIs; null or any other value selects SHA-256, so
     * an unset name signs with RSA-SHA256.
     */
    private String signAlgorithmName;

    /*
     * Common elements for all signatures
     */
    private String BASIC_ID;
    /**
     * DOM factories bound to xsecProvider, created once in prepareSignatureFactories and reused by
     * every builder method.
     */
    private XMLSignatureFactory sfac;
    private QualifyingPropertiesFactory qfac;
    private KeyInfoFactory kfac;

    /**
     * Set either by prepareSignature for a new signature or by unmarshalling in the Node
     * constructor; methods that read it assume one of these ran.
     */
    private XAdESSignature signature;
    /**
     * Assigned only in the Node constructor, so validate and addCounterSignature work only on an
     * instance built from a parsed node.
     */
    private DOMValidateContext valContext;

    private static final Logger logger = Logger.getLogger(SignatureInstance.class.getName());

    /**
     * All public constructors go through here so that the factories exist before any method uses
     * them.
     */
    private SignatureInstance(XSecProvider xsecProvider, String BASIC_ID, SignatureFile sigFile) {
        this.xsecProvider = xsecProvider;
        this.BASIC_ID = BASIC_ID;
        this.sigFile = sigFile;
        prepareSignatureFactories();
    }

    /**
     * A new signature gets a random UUID as BASIC_ID, so Ids from two signatures in one document
     * differ, for example "Signature-" followed by that UUID.
     */
    public SignatureInstance(XSecProvider xsecProvider, SignatureFile sigFile) {
        this(xsecProvider, UUID.randomUUID().toString(), sigFile);
    }

    /**
     * Takes BASIC_ID from the node's Id attribute, so the Ids of a parsed signature are read back
     * exactly as stored, for example "Signature-abc" gives BASIC_ID "Signature-abc".
     */
    public SignatureInstance(XSecProvider xsecProvider, Node node, SignatureFile sigFile) throws OperationFailedException {
        this(xsecProvider, node.getAttributes().getNamedItem("Id").getNodeValue(), sigFile);

        // Create a DOMValidateContext and specify a KeySelector
        // and document context
        this.valContext = new DOMValidateContext(new KeyValueKeySelector(), node);

        // Re-registers the Id attribute of each element already mapped in the context, so that
        // same-document references of the form "#Id" can be resolved during validation.
        Iterator<Map.Entry<String, Element>> it = this.valContext.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Element> object = it.next();

            Element e = object.getValue();
            valContext.setIdAttributeNS(e, null, "Id");
        }
        // unmarshal the XMLSignature
        try {
            // The cast relies on xsecProvider returning XAdES signatures; a structural
            // unmarshalling error is reported as an invalid signature.
            this.signature = (XAdESSignature) sfac.unmarshalXMLSignature(valContext);
        } catch (MarshalException ex) {
            throw new OperationFailedException("exception.signatures.not_valid", ex);
        }
    }

    /**
     * The qualifying properties go first in a single-item XMLObject, followed by any content
     * objects such as the enveloped file object from addFileObject.
     */
    public void prepareSignature(QualifyingProperties qp, List<XMLStructure> content, SignedInfo si, KeyInfo ki) {
        XMLObject qpObj = sfac.newXMLObject(Collections.nCopies(1, qp), null, null, null);
        List xmlObjects = new ArrayList<>();
        xmlObjects.add(qpObj);
        xmlObjects.addAll(content);

        // These Ids must match the target "#Signature-" + BASIC_ID set in
        // prepareQualifyingProperties, so BASIC_ID must not change between the two calls.
        this.signature = (XAdESSignature) sfac.newXMLSignature(si, ki, xmlObjects, "Signature-" + BASIC_ID, "SignatureValue-" + BASIC_ID);
    }

    /**
     * Returns the first X509Certificate in the first X509Data entries that contain one, or null if
     * there is none; unlike getSigner it never throws.
     */
    private X509Certificate getSigningCertificate() {

        X509Certificate cert = null;
        KeyInfo ki = signature.getKeyInfo();

        for (Object o : ki.getContent()) {
            if (o instanceof X509Data) {
                for (Object co : ((X509Data) o).getContent()) {
                    // The null check keeps the first certificate found, so a chain placed in
                    // KeyInfo still yields the certificate listed first.
                    if (cert == null && co instanceof X509Certificate) {
                        cert = (X509Certificate) co;
                    }
                }
            }
        }

        return cert;
    }

    /**
     * Each factory uses the "DOM" mechanism of the same provider, so objects built by one can be
     * combined with those of the others.
     */
    private void prepareSignatureFactories() {
        this.sfac = XMLSignatureFactory.getInstance("DOM", this.xsecProvider);
        this.qfac = QualifyingPropertiesFactory.getInstance("DOM", this.xsecProvider);
        this.kfac = KeyInfoFactory.getInstance("DOM", this.xsecProvider);
    }

    /**
     * Adds sig as a counter-signature of this parsed signature and signs it with key under parent,
     * returning the signing context so the caller can extend it further.
     */
    public DOMSignContext addCounterSignature(Key key, XMLSignature sig, Node parent) throws OperationFailedException {

        // Built from valContext, so this throws if the instance was not created from a node.
        DOMExtensionContext extensionContext = new DOMExtensionContext(valContext);

        Iterator<Map.Entry<String, Element>> it = extensionContext.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Element> object = it.next();

            Element e = object.getValue();
            extensionContext.setIdAttributeNS(e, null, "Id");
        }

        // The counter-signature element is appended to this signature's unsigned properties first,
        // then sig is signed in a context produced by the same extension context.
        CounterSignature counterSignature = this.qfac.newCounterSignature(sig);

        try {
            // Both library failures are logged and rethrown as OperationFailedException, so
            // callers only deal with one exception type.
            signature.appendCounterSignature(counterSignature, extensionContext);
        } catch (XMLSignatureException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        } catch (MarshalException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        }

        // A singleton key selector always hands back key, whatever KeyInfo the counter-signature
        // contains.
        CounterSignatureImpl.DOMCounterSignContext context = extensionContext.createCounterSignContext(KeySelector.singletonKeySelector(key), parent);
        try {
            sig.sign(context);
            return context;
        } catch (XMLSignatureException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        } catch (MarshalException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        }

    }

    /**
     * Adds CompleteCertificateRefs and CompleteRevocationRefs for the chain of certificate, using
     * context from an earlier sign call. For each certificate it records a cert digest, a CRL
     * reference and an OCSP reference, each with the current digest algorithm.
     */
    public void addCompleteReferences(DOMSignContext context, CertificateModel certificate) throws OperationFailedException {
        List<CertID> certRefs = new ArrayList<>();
        List crlRefs = new ArrayList();
        List ocspRefs = new ArrayList();

        // The walk starts at certificate and climbs issuer by issuer through
        // GlobalCertificateProvider.
        CertificateModel parent = GlobalCertificateProvider.get().findIssuer(certificate);
        CertificateModel currentCertificate = certificate;
        // Stops when no issuer is found or when a certificate is its own issuer. For leaf, then
        // intermediate, then a self-issued root, the leaf and intermediate get references and the
        // root does not. A leaf with no known issuer yields empty lists.
        while ((parent != null) && !currentCertificate.equals(parent)) {
            try {
                // A null URI leaves the CertID without a reference to where the certificate can be
                // fetched; it carries the certificate's digest only.
                CertID certReference = qfac.newCertID(null, currentCertificate.getCertificate(), sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null));
                certRefs.add(certReference);
                CRLWrapper crl = GlobalCertificateProvider.get().getCRLInfo(currentCertificate);

                // The CRL data and its distribution URI come from the same wrapper, so both
                // describe the same list.
                crlRefs.add(qfac.newCRLRef(crl.getCrl(), sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null), crl.getUri()));

                OCSPChecker ocsp = new OCSPChecker(currentCertificate);
                // Contacts the OCSP responder for each certificate in the chain; its encoded
                // response is stored as the reference content alongside the responder URI.
                ocspRefs.add(qfac.newOCSPRef(ocsp.getOCSPResponse().getEncoded(), sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null), ocsp.getOCSPUri()));

                // prepeare for next cycle
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(SignatureInstance.class.getName()).log(Level.WARNING, null, ex);
                throw new OperationFailedException("exception.signatures.cannot_sign", ex);
            } catch (InvalidAlgorithmParameterException ex) {
                Logger.getLogger(SignatureInstance.class.getName()).log(Level.WARNING, null, ex);
                throw new OperationFailedException("exception.signatures.cannot_sign", ex);
            }
            // Moving up one level; the next findIssuer result is compared against this certificate
            // in the loop condition.
            currentCertificate = parent;
            parent = GlobalCertificateProvider.get().findIssuer(currentCertificate);
        }

        // Wrap the lists into the CompleteRevocationRefs
        CompleteCertificateRefs compCertRefs = qfac.newCompleteCertificateRefs(certRefs, "CompleteCertificateRefs-" + BASIC_ID);
        // Only CRL and OCSP references are supplied; the third list argument is null.
        CompleteRevocationRefs compRevRefs = qfac.newCompleteRevocationRefs(crlRefs, ocspRefs, null,
                "CompleteRevocationRefs-" + BASIC_ID);
        // Wraps the context from sign so the new unsigned elements are created in the same
        // document with the same namespace prefixes.
        DOMExtensionContext extensionContext = new DOMExtensionContext(context);
        try {
            signature.appendValidationRefs(compCertRefs, compRevRefs, null, null, extensionContext);
        } catch (XMLSignatureException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException(ex);
        } catch (MarshalException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException(ex);
        }
    }

    /**
     * Requests a signature timestamp from an HTTP TSA whose URL path is derived from cert's serial
     * number and appends it as an unsigned SignatureTimeStamp property. Call after sign, passing
     * its context.
     */
    public void addTimeStamp(DOMSignContext context, X509Certificate cert) throws OperationFailedException {
        // The TSA URL path carries the certificate serial number in reversed byte order
        ByteArrayWrapper serialNumber = new ByteArrayWrapper(cert.getSerialNumber().toByteArray());
        // BigInteger.toByteArray is big-endian two's complement and may start with a zero sign
        // byte. Serial 0x80 gives {0x00, 0x80}, which becomes {0x80, 0x00} after reversing.
        serialNumber.reverse();

        // Create a SignatureTimeStamp element with the c14n method
        SignatureTimeStamp st;
        HTTPTSPTimeStampProcessorSI tsp;
        try {
            // The timestamp covers the signature value canonicalized with inclusive C14N without
            // comments.
            st = this.qfac.newSignatureTimeStamp(this.sfac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                    (C14NMethodParameterSpec) null), "SignatureTimeStamp-" + this.BASIC_ID, null);

            tsp = null;
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.invalid_algorithm_parameter", ex);
        }
        try {
            // The second argument is passed as given; sha256 is the hash algorithm for the
            // timestamp request.
            tsp = new HTTPTSPTimeStampProcessorSI("http://tsp.pki.gov.md/moldsign2/" + serialNumber.toString(), 1200, AlgorithmID.sha256);
        } catch (MalformedURLException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

        // Generate the time stamp via the TSA and add it to the XAdES
        // signature
        DOMExtensionContext extensionContext = new DOMExtensionContext(context);
        // The XAdES library reads the timestamp processor from the context under this property
        // name when it builds the timestamp.
        extensionContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", tsp);

        try {
            // This step performs the TSA request, so network or TSA failures surface here as
            // XMLSignatureException.
            signature.appendSignatureTimeStamp(st, extensionContext);
        } catch (XMLSignatureException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        } catch (MarshalException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        }

    }

    /**
     * Builds the SignedInfo for a counter-signature: one reference to this instance's
     * SignedProperties and one to the SignatureValue element of originalSignature.
     */
    public SignedInfo prepareSignInfo(XAdESSignature originalSignature, byte[] digest) throws OperationFailedException {

        // References to the signed properties and to the countersigned signature value
        List<Reference> refs = new ArrayList<>(2);
        String originalSignatureId = originalSignature.getSignatureValue().getId();
        // The counter-signature can only point at the original value through its Id, so a missing
        // or blank Id is rejected before any reference is built.
        if ((originalSignatureId == null) || "".equalsIgnoreCase(originalSignatureId.trim())) {
            throw new OperationFailedException("exception.signatures.not_valid", new Exception("Cannot find Id of the signature value element"));
        }

        SignedInfo csSI = null;
        try {
            Reference spRef = sfac.newReference("#SignedProperties-" + BASIC_ID, sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null, "http://uri.etsi.org/01903#SignedProperties", "SignedProperties-Reference-" + BASIC_ID);
            // Same-document reference typed as CountersignedSignature. For a value Id of
            // "SignatureValue-1234" the URI is "#SignatureValue-1234".
            Reference csRef = sfac.newReference("#" + originalSignatureId, sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null, "http://uri.etsi.org/01903#CountersignedSignature", "SignedSignature-Reference-" + BASIC_ID);
            refs.add(spRef);
            refs.add(csRef);

        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }
        try {
            // Uses exclusive canonicalization, unlike the inclusive C14N used by the two
            // file-signing SignedInfo builders.
            csSI = sfac.newSignedInfo(sfac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec) null),
                    sfac.newSignatureMethod(getSignatureMethodAlgorithmURI(), null), refs, "SignedInfo-" + BASIC_ID);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.SEVERE, null, ex);
        }

        return csSI;

    }

    /**
     * Picks the signature method URI from signAlgorithmName: "SHA-1" gives RSA-SHA1, and
     * "SHA-256", null or anything else gives RSA-SHA256.
     */
    public String getSignatureMethodAlgorithmURI() {
        if ("SHA-1".equals(signAlgorithmName)) {
            return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        } else {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }
    }

    /**
     * Follows the same rule as getSignatureMethodAlgorithmURI, so digest and signature algorithms
     * change together. Every reference and CertID built here uses this value.
     */
    public String getDigestMethodAlgorithmURI() {
        if ("SHA-1".equals(this.signAlgorithmName)) {
            return "http://www.w3.org/2000/09/xmldsig#sha1";
        } else {
            return "http://www.w3.org/2001/04/xmlenc#sha256";
        }
    }

    public String getStandardEtsiDigestMethodAlgorithmURI() {
        return "http://www.w3.org/2000/09/xmldsig#" + getDigestMethodAlgorithmURI().toLowerCase();
    }

    /**
     * SignedInfo for an enveloping signature: one reference to the SignedProperties plus one
     * reference per map key to the embedded FileObject element. The digests are computed when
     * signing, and the map values are not read.
     */
    public SignedInfo prepareSignInfoEnveloping(Map<File, byte[]> files) throws OperationFailedException {
        // References to the signed properties and to the embedded file object
        List<Reference> refs = new ArrayList<>(2);

        try {
            Reference spRef = sfac.newReference("#SignedProperties-" + BASIC_ID, sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null, "http://uri.etsi.org/01903#SignedProperties", "SignedProperties-Reference-" + BASIC_ID);

            refs.add(spRef);

            for (File inputFile : files.keySet()) {
                String fileName = inputFile.getName();

                // Every entry points at the same "#FileObject-" + BASIC_ID object made by
                // addFileObject; only the reference Id differs, with the file name appended.
                Reference sdRef = sfac.newReference("#FileObject-" + BASIC_ID, sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                        null, null, "SignedFile-Reference-" + BASIC_ID + "-" + fileName);

                refs.add(sdRef);

            }
            // Create the SignedInfo
            return sfac.newSignedInfo(sfac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
                    (C14NMethodParameterSpec) null), sfac.newSignatureMethod(getSignatureMethodAlgorithmURI(), null), refs, "SignedInfo-" + BASIC_ID);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }

    }

    /**
     * SignedInfo for a detached signature: one reference to the SignedProperties plus one per
     * file, each carrying the digest value given in the map, so the file is not read during
     * signing.
     */
    public SignedInfo prepareSignInfo(Map<File, byte[]> files) throws OperationFailedException {

        // References to the signed properties and to each detached file
        List<Reference> refs = new ArrayList<>(2);

        try {
            Reference spRef = sfac.newReference("#SignedProperties-" + BASIC_ID, sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                    null, "http://uri.etsi.org/01903#SignedProperties", "SignedProperties-Reference-" + BASIC_ID);

            refs.add(spRef);

            // reference each file by name, with its precomputed digest
            for (File inputFile : files.keySet()) {
                String fileName = inputFile.getName();

                // The URI is "file:/" plus the bare file name, so "C:\docs\a.pdf" becomes
                // "file:/a.pdf". Two files with the same name in different folders produce
                // identical URIs and reference Ids.
                Reference sdRef = sfac.newReference("file:/" + fileName, sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null),
                        null, null, "SignedFile-Reference-" + BASIC_ID + "-" + fileName, files.get(inputFile));

                refs.add(sdRef);

            }

            // Create the SignedInfo
            return sfac.newSignedInfo(sfac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                    (C14NMethodParameterSpec) null), sfac.newSignatureMethod(getSignatureMethodAlgorithmURI(), null), refs, "SignedInfo-" + BASIC_ID);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }

    }

    /**
     * Puts signerCert alone in one X509Data inside a KeyInfo with Id "KeyInfo-" + BASIC_ID;
     * getSigner and getSigningCertificate later read it back from there.
     */
    public KeyInfo prepareKeyInfo(X509Certificate signerCert) {

        List x509DataContent = new ArrayList();
        x509DataContent.add(signerCert);
        //Adds certificate into KeyInfo structure
        X509Data x509Data = kfac.newX509Data(x509DataContent);

        List keyInfoContent = new ArrayList();
        keyInfoContent.add(x509Data);
        return kfac.newKeyInfo(keyInfoContent, "KeyInfo-" + BASIC_ID);
    }

    /**
     * Builds QualifyingProperties with SigningCertificate, SigningTime and the given
     * DataObjectFormat list. Its SignedProperties Id is the one the "#SignedProperties-"
     * references of the prepareSignInfo methods digest.
     */
    public QualifyingProperties prepareQualifyingProperties(X509Certificate signerCert, List<DataObjectFormat> ldof) throws OperationFailedException {

        List certIDs = new ArrayList();

        CertID certID;
        try {
            certID = qfac.newCertID(null, signerCert, sfac.newDigestMethod(getDigestMethodAlgorithmURI(), null));
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }
        certIDs.add(certID);
        SigningCertificate sc = qfac.newSigningCertificate(certIDs);

        // Created without an explicit date, so the time value is chosen by the factory.
        SigningTime st = qfac.newSigningTime();
        // Create signed signature properties
        SignedSignatureProperties ssp = qfac.newSignedSignatureProperties(st, sc, null, null, null, null);

        SignedDataObjectProperties sdop = qfac.newSignedDataObjectProperties(ldof, null,
                null, null, "SignedDataObjectProperties-" + BASIC_ID);
        SignedProperties sp = qfac.newSignedProperties(ssp, sdop, "SignedProperties-" + BASIC_ID);
        // Targets "#Signature-" + BASIC_ID, the Id prepareSignature gives the signature element.
        return qfac.newQualifyingProperties(sp, "#Signature-" + BASIC_ID, null);
    }

    /**
     * Describes one signed file. The reference string repeats the Reference Id from
     * prepareSignInfo for the same name, which ties the format to that reference.
     */
    public DataObjectFormat prepareDataObjectProperties(String file) {
        String mime;
        // Lowercasing and trimming make "Notes.TXT " text/plain, while "report.pdf" or a null name
        // gets application/octet-stream.
        if ((file != null) && file.toLowerCase().trim().endsWith("txt")) {
            mime = "text/plain";
        } else {
            mime = "application/octet-stream";
        }

        // With a null file the description is null and the reference string ends in "-null", which
        // matches no reference built from a real name.
        return qfac.newDataObjectFormat(file, null, mime, null, "SignedFile-Reference-" + BASIC_ID + "-" + file);
    }

    /**
     * Returns the first certificate in KeyInfo's X509Data, or throws when none is present.
     */
    public CertificateModel getSigner() throws OperationFailedException {
        List keyInfoContent = signature.getKeyInfo().getContent();

        for (Object object : keyInfoContent) {
            if (object instanceof X509Data) {
                List x509DataContent = ((X509Data) object).getContent();

                for (Object data : x509DataContent) {
                    if (data instanceof X509Certificate) {
                        return new CertificateModel((X509Certificate) data);
                    }
                }
            }
        }

        throw new OperationFailedException("exception.signatures.certificate_not_present", null);

    }

    /**
     * Checks a parsed signature. It validates the signer and any TSA certificates, checks each
     * reference, then checks the signature value; any failed check returns false. Values in files
     * are expected digests, compared against detached references.
     */
    public boolean validate(Map<String, byte[]> files) throws OperationFailedException {

        CertificateModel signer = getSigner();
        // Defaults to the current time when the signed SigningTime cannot be read.
        Date signingTime = new Date();
        try {
            // The catch covers any missing link in this chain, such as a signature without a
            // SigningTime.
            signingTime = signature.getQualifyingProperties().getSignedProperties().getSignedSignatureProperties().getSigningTime().getDate();
        } catch (Throwable ex) {
            logger.log(Level.INFO, "Signing time not available", ex);
        }
        QualifyingProperties qp = signature.getQualifyingProperties();
        UnsignedProperties up = qp.getUnsignedProperties();

        if (up != null) {

            UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
            if (usp != null) {
                // Each TSA certificate is validated at its own timestamp time. With several
                // timestamps, the last one's time is then used for the signer.
                for (Object o : usp.getSignatureTimeStamps()) {
                    if ((o != null) && (o instanceof SignatureTimeStamp)) {
                        SignatureTimeStamp sts = (SignatureTimeStamp) o;
                        X509Certificate cert = sts.getTimeStampToken().getTSACertificate();
                        // A timestamp time takes precedence over the self-declared SigningTime
                        // when the signer certificate is checked.
                        signingTime = sts.getTimeStampToken().getTime();
                        GlobalCertificateProvider.get().validateCertificate(new CertificateModel(cert), signingTime, OidsXml.OPERATION_ANY);
                    }
                }
            }
        }

        // Certificate problems are reported by the provider, presumably by throwing, rather than
        // by this method returning false.
        GlobalCertificateProvider.get().validateCertificate(signer, signingTime, OidsXml.OPERATION_SIGNING);

        // find each reference
        Iterator<Reference> i = this.signature.getSignedInfo().getReferences().iterator();

        while (i.hasNext()) {
            Reference ref = i.next();
            // Detached file references cannot be dereferenced here, so their stored digest is
            // compared with the supplied digests instead.
            if (ref.getURI().startsWith("file")) {
                boolean hashFound = false;
                for (String f : files.keySet()) {
                    // Matches against any supplied digest, not the one for a given name. A
                    // reference whose digest equals the value for "b.pdf" passes even if its URI
                    // names a.pdf.
                    if (Arrays.equals(ref.getDigestValue(), files.get(f))) {
                        hashFound = true;
                        break;
                    }
                }
                if (!hashFound) {
                    return false;
                }
            } else {
                boolean refValid;
                try {
                    // Same-document references, such as the SignedProperties, are digested and
                    // compared through valContext.
                    refValid = ref.validate(this.valContext);
                    if (!refValid) {
                        return false;
                    }
                } catch (XMLSignatureException ex) {
                    Logger.getLogger(SignatureInstance.class
                            .getName()).log(Level.SEVERE, null, ex);
                    return false;
                }
            }
        }

        try {
            // Checked only after all references pass; a crypto failure is logged and ends as false
            // below.
            return this.signature.getSignatureValue().validate(valContext);
        } catch (XMLSignatureException ex) {
            Logger.getLogger(SignatureInstance.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Returns the digest algorithm URI of the first reference in SignedInfo, which is the
     * SignedProperties reference for signatures built here.
     */
    public String getDigestAlgorithmFromFile() throws OperationFailedException {
        for (Object o : signature.getSignedInfo().getReferences()) {
            if ((o instanceof Reference)) {
                Reference ref = (Reference) o;
                return ref.getDigestMethod().getAlgorithm();
            }
        }

        throw new OperationFailedException("exception.signatures.certificate_not_present", null);
    }

    /**
     * Finds the Id of the embedded file object by its reference URI. If several match, the last
     * one wins.
     */
    public String getObjectIDFromSignedFile() {

        String fileObjectUri = null;
        for (Object o : signature.getSignedInfo().getReferences()) {
            if ((o instanceof Reference)) {
                Reference ref = (Reference) o;
                String uri = ref.getURI();
                if (uri.startsWith("#FileObject-")) {
                    fileObjectUri = uri;
                }
            }
        }
        if (fileObjectUri != null) {
            // Removes the leading "#", so "#FileObject-abc" yields "FileObject-abc".
            return fileObjectUri.substring(1);
        }
        return null;
    }

    /**
     * Converts the parsed signature into a model. The model includes its Id, signing time, signer,
     * references with Base64 digests, format, timestamp, level, and recursively built
     * counter-signature models.
     */
    public XAdESSignatureModel getSignatureInformation() throws OperationFailedException {
        XAdESSignatureModel model = new XAdESSignatureModel();

        model.setId(this.signature.getId());

        QualifyingProperties qp = this.signature.getQualifyingProperties();
        SignedProperties sp = qp.getSignedProperties();
        SignedSignatureProperties ssp = sp.getSignedSignatureProperties();

        if ((ssp != null) && (ssp.getSigningTime() != null)) {
            model.setTimeSigned(ssp.getSigningTime().getDate());
        }

        X509Certificate signingCertificate = getSigningCertificate();
        if (signingCertificate != null) {
            model.setSigner(new CertificateModel(signingCertificate));
        }

        List<SigningReferenceModel> references = new LinkedList<>();
        // Stays "Embedded" unless some reference URI does not start with "#".
        model.setSignatureFormat("Embedded");

        for (Object o : signature.getSignedInfo().getReferences()) {
            if ((o instanceof Reference)) {
                Reference ref = (Reference) o;
                String uri = ref.getURI();

                // A bare URI such as "a.pdf" is rewritten to "file:/a.pdf", so it is reported and
                // classed like a detached file reference.
                if ((uri.startsWith("#") || uri.startsWith("file:/"))) {
                    // already an internal or file reference
                } else {
                    uri = "file:/" + uri;
                }
                if (uri.startsWith("file:/")) {
                    // One external reference is enough to mark the whole signature as detached,
                    // even if it also has internal references.
                    model.setSignatureFormat("Detached");
                }

                references.add(new SigningReferenceModel(uri, new ByteArrayWrapper(ref.getDigestValue()).asBase64()));
            }
        }
        model.setReferences(references);

        UnsignedProperties up = qp.getUnsignedProperties();
        if (up != null) {
            UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
            if (usp != null) {
                for (Object o : usp.getSignatureTimeStamps()) {
                    if ((o != null) && (o instanceof SignatureTimeStamp)) {
                        SignatureTimeStamp sts = (SignatureTimeStamp) o;
                        TimeStampModel tsm = new TimeStampModel();
                        tsm.setTime(sts.getTimeStampToken().getTime());
                        X509Certificate cert = sts.getTimeStampToken().getTSACertificate();
                        tsm.setSigner(new CertificateModel(cert));
                        model.setTimestamp(tsm);
                        // Set per timestamp found; with several, the model keeps the last
                        // timestamp. The validation-reference checks below may later raise the
                        // type to "XAdES-C".
                        model.setType("XAdES-T");
                    }
                }

                // Current instace is counter-signed
                if (usp.getCounterSignatures() != null) {
                    List counterSignatures = up.getUnsignedSignatureProperties().getCounterSignatures();
                    List<XAdESSignatureModel> counterSignatureModels = new ArrayList<>(counterSignatures.size());

                    // Fill the Information in the counter signature models
                    for (Object o : counterSignatures) {
                        if (o instanceof CounterSignature) {
                            CounterSignature cs = (CounterSignature) o;

                            String id = cs.getSignature().getId();
                            // Counter-signatures are resolved through the signature file by Id and
                            // described recursively; any Id the file cannot resolve is left out of
                            // the list.
                            SignatureInstance sig = this.sigFile.getSignatureByID(this.xsecProvider, id);
                            if (sig != null) {
                                XAdESSignatureModel csModel = sig.getSignatureInformation();
                                counterSignatureModels.add(csModel);
                            }

                        }
                    }

                    // Set them to the parent model
                    model.setCounterSignatures(counterSignatureModels);
                }

                CompleteCertificateRefs ccr = usp.getCompleteCertificateRefs();
                if (ccr != null) {
                    for (Object ccrObject : ccr.getCertRefs()) {
                        if (ccrObject instanceof CertID) {
                            CertID certRef = (CertID) ccrObject;
                            certRef.getURI();
                            certRef.getIssuerSerial();
                            certRef.getCertDigest().getDigestMethod();
                            certRef.getCertDigest().getDigestValue();
                            // Any CertID in CompleteCertificateRefs marks the signature as
                            // "XAdES-C", overriding "XAdES-T"; the same holds for CRL and OCSP
                            // references below.
                            model.setType("XAdES-C");
                        }
                    }
                }
                CompleteRevocationRefs crr = usp.getCompleteRevocationRefs();
                if (crr != null) {
                    for (Object crrObject : crr.getCRLRefs()) {
                        if (crrObject instanceof CRLRef) {
                            CRLRef crrRef = (CRLRef) crrObject;
                            crrRef.getCRLIdentifier();
                            model.setType("XAdES-C");
                        }
                    }
                    for (Object crrObject : crr.getOCSPRefs()) {
                        if (crrObject instanceof OCSPRef) {
                            OCSPRef ocspRef = (OCSPRef) crrObject;
                            ocspRef.getOCSPIdentifier();
                            model.setType("XAdES-C");
                        }
                    }
                }
            }

        }
        return model;
    }

    /**
     * Signs the prepared signature into parentNode with key. Returns the context so addTimeStamp
     * and addCompleteReferences can append unsigned properties using the same prefixes.
     */
    public DOMSignContext sign(PrivateKey key, Node parentNode) throws OperationFailedException {
        DOMSignContext context = new DOMSignContext(key, parentNode);
        // Asks the signing implementation to cache dereferenced reference data so it can be
        // inspected after signing.
        context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        // Fixes the prefixes to "ds" and "xades" for the two namespaces, so output elements are
        // written as ds:Signature and xades:QualifyingProperties.
        context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");

        // Re-registers the Id attribute of each element already mapped in the context, so "#Id"
        // references can be resolved while signing.
        Iterator<Map.Entry<String, Element>> it = context.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Element> object = it.next();

            Element e = object.getValue();
            context.setIdAttributeNS(e, null, "Id");
        }
        try {
            this.signature.sign(context);
        } catch (XMLSignatureException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        } catch (MarshalException ex) {
            Logger.getLogger(SignXAdESWorker.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.signatures.cannot_sign", ex);
        }

        // The returned context is tied to this document and signature; later extension calls wrap
        // it in a DOMExtensionContext.
        return context;

    }

    public String getBASIC_ID() {
        return BASIC_ID;
    }

    /**
     * All Ids and references are derived from BASIC_ID when each builder runs, so change it only
     * before the first builder call or the "#..." references will not match.
     */
    public void setBASIC_ID(String BASIC_ID) {
        this.BASIC_ID = BASIC_ID;
    }

    public XAdESSignature getSignature() {
        return signature;
    }

    public void setSignature(XAdESSignature signature) {
        this.signature = signature;
    }

    /**
     * Reads the whole file into memory and embeds it as a Base64 object through the byte-array
     * overload. A missing file or read error becomes OperationFailedException, and the stream is
     * closed in every case.
     */
    public XMLStructure addFileObject(SignatureFile sf, File fileToSign) throws OperationFailedException {
        // Create an XMLObject
        // Put the content of the to sign data into the object
        FileInputStream fis = null;
        byte[] buffer = new byte[100 * 1024];
        try {
            fis = new FileInputStream(fileToSign);
            System.out.println("Total file size to read (in bytes) : "
                    + fis.available());

            // readAllBytes returns a new array sized to the file, replacing the initial buffer.
            buffer = fis.readAllBytes();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        } catch (IOException ex) {
            Logger.getLogger(SignatureInstance.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(SignatureInstance.class.getName()).log(Level.INFO, "Not able to close file " + fileToSign, ex);
                }
            }
        }
        fileToSign.getName();
        // The File overload only loads bytes; the object's Id does not depend on the file name.
        return addFileObject(sf, buffer);
    }

    /**
     * Wraps buffer as Base64 text in an XMLObject whose Id is "FileObject-" + BASIC_ID. That is
     * the target of the references built in prepareSignInfoEnveloping and the object
     * getObjectIDFromSignedFile finds.
     */
    public XMLStructure addFileObject(SignatureFile sf, byte[] buffer) throws OperationFailedException {
        ByteArrayWrapper baw = new ByteArrayWrapper(buffer);

        // The text node must belong to the signature file's Document so it can be inserted into
        // that tree when the signature is marshalled.
        Node text = sf.getDocument().createTextNode(baw.asBase64());
        XMLStructure content = new DOMStructure(text);

        // One Id per instance, so each instance embeds one file object under that Id; the object
        // is passed to prepareSignature as content.
        return sfac.newXMLObject(Collections.nCopies(1, content), "FileObject-" + BASIC_ID, null, "UTF-8");
    }

    /**
     * @return the signAlgorithmName
     */
    public String getSignAlgorithmName() {
        return signAlgorithmName;
    }

    /**
     * @param signAlgorithmName the signAlgorithmName to set
     */
    public void setSignAlgorithmName(String signAlgorithmName) {
        // Set this before building CertIDs, references or SignedInfo, since each reads the
        // algorithm name at the time it builds.
        this.signAlgorithmName = signAlgorithmName;
    }
}
