/* Stand-in for IAIK-JCE iaik.x509.X509Certificate: wraps the JDK's X.509 certificate, adds iaik Names and typed extensions (BouncyCastle). */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.GeneralNames;

public class X509Certificate extends java.security.cert.X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] der) throws CertificateException {
        cert = parse(new ByteArrayInputStream(der));
    }

    // DER or PEM
    public X509Certificate(InputStream in) throws CertificateException, IOException {
        cert = parse(in);
    }

    private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
        try {
            return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in);
        } catch (NoSuchProviderException e) {
            throw new CertificateException(e);
        }
    }

    // the typed extension with this OID, or null when the certificate has none (or no typed class exists for it)
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        byte[] ext = cert.getExtensionValue(oid.getID());
        if (ext == null) {
            return null;
        }
        try {
            ASN1Primitive v = ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets());
            switch (oid.getID()) {
                case "2.5.29.14":
                    return new SubjectKeyIdentifier(ASN1OctetString.getInstance(v).getOctets());
                case "2.5.29.15":
                    return new KeyUsage(org.bouncycastle.asn1.x509.KeyUsage.getInstance(v));
                case "2.5.29.17":
                    return new SubjectAltName(GeneralNames.getInstance(v));
                case "2.5.29.31":
                    return new CRLDistributionPoints(CRLDistPoint.getInstance(v));
                case "2.5.29.32":
                    return new CertificatePolicies(org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(v));
                case "2.5.29.37":
                    return new ExtendedKeyUsage(org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(v));
                case "1.3.6.1.5.5.7.1.1":
                    return new AuthorityInfoAccess(AuthorityInformationAccess.getInstance(v));
                default:
                    return null;
            }
        } catch (IOException | RuntimeException e) {
            throw new X509ExtensionInitException("Malformed extension " + oid + ": " + e.getMessage());
        }
    }

    @Override
    public Principal getSubjectDN() {
        return new Name(cert.getSubjectX500Principal().getEncoded());
    }

    @Override
    public Principal getIssuerDN() {
        return new Name(cert.getIssuerX500Principal().getEncoded());
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public String toString() {
        return cert.toString();
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }
}
