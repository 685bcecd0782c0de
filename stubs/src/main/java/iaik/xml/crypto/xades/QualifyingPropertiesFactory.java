/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.QualifyingPropertiesFactory: builds the XAdES 1.3.2 properties as
   elements of a scratch document (imported into the signature's document when marshalled); digests through JCA. */
package iaik.xml.crypto.xades;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.algorithms.JCEMapper;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QualifyingPropertiesFactory {
    private final Document doc;

    public QualifyingPropertiesFactory() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        doc = dbf.newDocumentBuilder().newDocument();
    }

    public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
        try {
            return (QualifyingPropertiesFactory) provider.getService("QualifyingPropertiesFactory", mechanismType)
                    .newInstance(null);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(mechanismType, e);
        }
    }

    private Element x(String name, Object... kids) {
        return XAdESStructure.x(doc, name, kids);
    }

    // optional element: none for a null value or an empty list
    private Element o(String name, Object value) {
        return value == null || value instanceof List<?> l && l.isEmpty() ? null : x(name, value);
    }

    private static XAdESStructure.Attribute at(String name, String value) {
        return XAdESStructure.at(name, value);
    }

    private static String time(Date date) {
        return date.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private List<Element> digest(DigestMethod dm, byte[] data) throws NoSuchAlgorithmException {
        byte[] value = MessageDigest.getInstance(JCEMapper.translateURItoJCEID(dm.getAlgorithm())).digest(data);
        return List.of(x("ds:DigestMethod", at("Algorithm", dm.getAlgorithm())),
                x("ds:DigestValue", Base64.getEncoder().encodeToString(value)));
    }

    public QualifyingProperties newQualifyingProperties(SignedProperties sp, String target, String id) {
        return new QualifyingProperties(x("xades:QualifyingProperties", at("Target", target), at("Id", id), sp));
    }

    public SignedProperties newSignedProperties(SignedSignatureProperties ssp, SignedDataObjectProperties sdop,
            String id) {
        return new SignedProperties(x("xades:SignedProperties", at("Id", id), ssp, sdop));
    }

    public SignedSignatureProperties newSignedSignatureProperties(SigningTime st, SigningCertificate sc,
            XAdESStructure policy, XAdESStructure productionPlace, XAdESStructure signerRole, String id) {
        return new SignedSignatureProperties(x("xades:SignedSignatureProperties", at("Id", id), st, sc, policy,
                productionPlace, signerRole));
    }

    public SigningTime newSigningTime() {
        return new SigningTime(x("xades:SigningTime", time(new Date())));
    }

    public SigningCertificate newSigningCertificate(List<CertID> certIDs) {
        return new SigningCertificate(x("xades:SigningCertificate", certIDs));
    }

    public CertID newCertID(String uri, X509Certificate cert, DigestMethod dm) throws NoSuchAlgorithmException {
        try {
            return new CertID(x("xades:Cert", at("URI", uri), x("xades:CertDigest", digest(dm, cert.getEncoded())),
                    x("xades:IssuerSerial", x("ds:X509IssuerName", cert.getIssuerX500Principal().getName()),
                            x("ds:X509SerialNumber", cert.getSerialNumber()))));
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public DataObjectFormat newDataObjectFormat(String description, XAdESStructure objectIdentifier, String mimeType,
            String encoding, String objectReference) {
        return new DataObjectFormat(x("xades:DataObjectFormat", at("ObjectReference", objectReference),
                o("xades:Description", description), objectIdentifier, o("xades:MimeType", mimeType),
                o("xades:Encoding", encoding)));
    }

    public SignedDataObjectProperties newSignedDataObjectProperties(List<DataObjectFormat> formats,
            List<?> commitmentTypes, List<?> allDataObjectsTimeStamps, List<?> individualTimeStamps, String id) {
        return new SignedDataObjectProperties(x("xades:SignedDataObjectProperties", at("Id", id), formats,
                commitmentTypes, allDataObjectsTimeStamps, individualTimeStamps));
    }

    public CounterSignature newCounterSignature(XMLSignature signature) {
        return new CounterSignature(x("xades:CounterSignature"), signature);
    }

    public SignatureTimeStamp newSignatureTimeStamp(CanonicalizationMethod c14n, String id, List<?> includes) {
        return new SignatureTimeStamp(x("xades:SignatureTimeStamp", at("Id", id), includes,
                x("ds:CanonicalizationMethod", at("Algorithm", c14n.getAlgorithm()))));
    }

    public CompleteCertificateRefs newCompleteCertificateRefs(List<CertID> certRefs, String id) {
        return new CompleteCertificateRefs(x("xades:CompleteCertificateRefs", at("Id", id),
                x("xades:CertRefs", certRefs)));
    }

    public CompleteRevocationRefs newCompleteRevocationRefs(List<CRLRef> crlRefs, List<OCSPRef> ocspRefs,
            List<?> otherRefs, String id) {
        return new CompleteRevocationRefs(x("xades:CompleteRevocationRefs", at("Id", id), o("xades:CRLRefs", crlRefs),
                o("xades:OCSPRefs", ocspRefs), o("xades:OtherRefs", otherRefs)));
    }

    public CRLRef newCRLRef(X509CRL crl, DigestMethod dm, String uri) throws NoSuchAlgorithmException {
        byte[] number = crl.getExtensionValue(Extension.cRLNumber.getId());
        try {
            return new CRLRef(x("xades:CRLRef", x("xades:DigestAlgAndValue", digest(dm, crl.getEncoded())),
                    x("xades:CRLIdentifier", at("URI", uri), x("xades:Issuer", crl.getIssuerX500Principal().getName()),
                            x("xades:IssueTime", time(crl.getThisUpdate())), number == null ? null
                                    : x("xades:Number", ASN1Integer.getInstance(ASN1OctetString.getInstance(number)
                                            .getOctets()).getValue()))));
        } catch (java.security.cert.CRLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod dm, String uri) throws NoSuchAlgorithmException {
        BasicOCSPResp basic;
        try {
            basic = (BasicOCSPResp) new OCSPResp(ocspResponse).getResponseObject();
        } catch (IOException | OCSPException e) {
            throw new IllegalArgumentException(e);
        }
        ResponderID rid = basic.getResponderId().toASN1Primitive();
        Element responder;
        try {
            responder = rid.getName() != null
                    ? x("xades:ByName", new X500Principal(rid.getName().getEncoded()).getName())
                    : x("xades:ByKey", Base64.getEncoder().encodeToString(rid.getKeyHash()));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return new OCSPRef(x("xades:OCSPRef", x("xades:OCSPIdentifier", at("URI", uri),
                x("xades:ResponderID", responder), x("xades:ProducedAt", time(basic.getProducedAt()))),
                x("xades:DigestAlgAndValue", digest(dm, ocspResponse))));
    }
}
