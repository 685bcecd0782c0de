/*
 * Wraps one X.509 certificate with where it came from (id, label, provider id), whether its
 * private key is available, and its trust and verification status. The certificate is held as an
 * IAIK X509Certificate, converted on the way in by setCertificate, which both value constructors
 * use. Identity for equals and hashCode rests on the certificate alone.
 */
package md.cts.moldsign.transferobjects.models;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;

/**
 * A certificate as the client sees it: where it lives, whether its key is there, and how it was verified
 * (0 ok, 1 invalid, 2 revoked, 3 status unavailable, 4 untrusted)
 */
public class CertificateModel {

    private String id;
    private String label;
    private String providerId;
    private X509Certificate certificate;
    private boolean privateKeyPresent;
    private boolean trusted;
    /**
     * A status code from the list above, 0 by default.
     */
    private int verified;

    public CertificateModel() {
    }

    public CertificateModel(java.security.cert.X509Certificate certificate) {
        setCertificate(certificate);
    }

    public CertificateModel(String id, String label, String providerId, java.security.cert.X509Certificate certificate, boolean privateKeyPresent) {
        this.id = id;
        this.label = label;
        this.providerId = providerId;
        this.privateKeyPresent = privateKeyPresent;
        setCertificate(certificate);
    }

    /**
     * No setter exists for id; only the five-argument constructor sets it.
     */
    public String getCertificateId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Final because constructors call it, so a subclass cannot change what runs during
     * construction. An IAIK instance or null is kept as it is; any other implementation is
     * re-parsed from its DER encoding, and a parse failure becomes IllegalArgumentException.
     */
    public final void setCertificate(java.security.cert.X509Certificate certificate) {
        try {
            this.certificate = certificate == null || certificate instanceof X509Certificate ? (X509Certificate) certificate
                    : new X509Certificate(certificate.getEncoded());
        } catch (CertificateException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public boolean isPrivateKeyPresent() {
        return privateKeyPresent;
    }

    public void setPrivateKeyPresent(boolean privateKeyPresent) {
        this.privateKeyPresent = privateKeyPresent;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public int getVerified() {
        return verified;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    /**
     * @return the first certificate policy OID, or null when the certificate names none
     */
    public String getPolicyOid() {
        // getExtensionValue returns the extension wrapped in an OCTET STRING, so the wrapper is
        // removed before parsing. Only the first policy is returned: a certificate listing policy
        // A, then policy B, yields A.
        byte[] ext = certificate == null ? null : certificate.getExtensionValue(Extension.certificatePolicies.getId());
        if (ext == null) {
            return null;
        }
        return CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets())
                .getPolicyInformation()[0].getPolicyIdentifier().getId();
    }

    @Override
    public boolean equals(Object obj) {
        // Two models for the same certificate but with different ids or providers are equal, and
        // so are two models with no certificate.
        return obj instanceof CertificateModel && java.util.Objects.equals(certificate, ((CertificateModel) obj).certificate);
    }

    @Override
    public int hashCode() {
        return certificate == null ? 0 : certificate.hashCode();
    }
}
