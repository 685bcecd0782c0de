/*
 * Groups the PKCS#11 certificate, public key and private key objects that share one id on a token.
 * From the certificate it derives a display name, policies, a CRL, OCSP and issuer addresses, and
 * file exports. The X.509 certificate is parsed anew from the certificate object's value on every
 * getCert call, and every derived method goes through getCert. A missing or unparsable certificate
 * therefore makes them return null, an empty value or false. Equality compares the id and all
 * three objects, while the hash uses only the id.
 */
package md.cts.pkcs11.cards.certificates;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.util.ByteArrayWrapper;

public class CertificateFull {

    /**
     * Overwritten by each matching object passed to addObject, so it holds the id of the last one
     * added.
     */
    private byte[] id;
    private X509PublicKeyCertificate certificateObject = null;
    private PrivateKey privateKeyObject = null;
    private PublicKey publicKeyObject = null;
    /**
     * Set only from a certificate object; stays null for entries holding only keys.
     */
    private String label;
    private String providerName;

    /**
     * Wraps one token object; further objects with the same id can be attached later with
     * addObject.
     */
    public CertificateFull(iaik.pkcs.pkcs11.objects.Object object) {
        addObject(object);
    }

    public CertificateFull() {
    }

    /**
     * Attaches a certificate, public key or private key object; the id is taken from the object.
     *
     * @param object
     */
    public final void addObject(Object object) {

        // Null is ignored, leaving every field as it was.
        if (object == null) {
            return;
        }

        // The three checks are independent, so an object matching none of the types is ignored.
        if (object instanceof X509PublicKeyCertificate) {
            X509PublicKeyCertificate certObj = (X509PublicKeyCertificate) object;

            setCertificateObject(certObj);

            // When getLabel returns null, the label becomes "Unnamed".
            label = certObj.getLabel() != null ? certObj.getLabel().toString() : "Unnamed";
            id = certObj.getId().getByteArrayValue();
        }

        if (object instanceof PublicKey) {
            PublicKey pubKeyObj = (PublicKey) object;

            setPublicKeyObject(pubKeyObj);

            id = pubKeyObj.getId().getByteArrayValue();
        }

        if (object instanceof PrivateKey) {
            PrivateKey privateKeyObj = (PrivateKey) object;

            setPrivateKeyObject(privateKeyObj);

            id = privateKeyObj.getId().getByteArrayValue();
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * get short/common name from this cfrificate
     * @return 
     */
    public String getName() {
        
        // Example: a subject with no common name but an organizational unit "Signing", and a first
        // policy OID 1.2.3, yields "Signing (1.2.3)". Without a certificate the result is an empty
        // string.
        X509Certificate certificate = getCert();
        StringBuilder name = new StringBuilder();
        
        if(certificate == null){
            return "";
        }
        
        // Assumes the subject returned by the IAIK certificate is a Name, which getRDN needs.
        Name n = (Name)certificate.getSubjectDN();                        
        String dn = n.getRDN(ObjectID.commonName);
        
        // Falls back from common name to organizational unit to organization.
        if(dn == null) dn = n.getRDN(ObjectID.organizationalUnit);
        if(dn == null) dn = n.getRDN(ObjectID.organization);
        
        name.append(dn);
        
        List<PolicyInformation> policyInfoList = getListOfPolicies();
        //Should be only one policy. but to keep this dynamic, we use a list.
        if (!policyInfoList.isEmpty()) {                  
            // Only the first policy is shown, even if the extension lists several.
            PolicyInformation policyInformation = policyInfoList.get(0);
            String oid = policyInformation.getPolicyIdentifier().getID();
            name.append(" (").append(oid).append(")");
        }   
        
        return name.toString();
    }
    
    public byte[] getId() {
        return id;
    }

    /**
     * Collects the policies from the certificate policies extension in their listed order. The
     * list is empty when there is no certificate, no such extension, or the extension fails to
     * initialize; only the last case is logged.
     */
    public List<PolicyInformation> getListOfPolicies() {

        List<PolicyInformation> policyInfoList = new ArrayList<>();

        if (getCert() == null) {
            return policyInfoList;
        }

        try {

            V3Extension policyExtension = getCert().getExtension(CertificatePolicies.oid);

            if (policyExtension instanceof CertificatePolicies) {
                CertificatePolicies policies = (CertificatePolicies) policyExtension;

                for (int i = 0; i < policies.getPolicyInformation().length; i++) {
                    
                    PolicyInformation policyInformation = policies.getPolicyInformation()[i];
                    policyInfoList.add(policyInformation);
                }
            }

        } catch (X509ExtensionInitException ex) {
            Logger.getLogger(CertificateFull.class.getName()).log(Level.SEVERE, null, ex);
        }

        return policyInfoList;
    }
    
    /**
     * Returns true only when a non-null oid equals the identifier of one of the certificate's
     * policies.
     */
    public boolean checkCertOidMatch(ObjectID oid){
        List<PolicyInformation> policyInfoList = getListOfPolicies();
        if (oid == null) {
                return false;
        }
        
        for (PolicyInformation policyInformation : policyInfoList) {
                if (oid.equals(policyInformation.getPolicyIdentifier())) {
                    return true;
                }
        }
        
        return false;
    }

    public boolean isPriveteKeyPresent(){
        return (privateKeyObject != null);
    }
    
    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    //TODO: This should be changed, in order to notice that cert == null
    
    /**
     * Parses the stored certificate object; returns null when there is none or it cannot be parsed.
     *
     * @return
     */
    public X509Certificate getCert() {
        
        // Returns null both when no certificate object is attached and when its value cannot be
        // parsed (the failure is logged); callers cannot tell the two apart.
        X509Certificate cert = null;

        try {
            if (certificateObject != null) {
                // Parsing happens on each call, so methods that call getCert more than once parse
                // the certificate more than once.
                InputStream in = new ByteArrayInputStream(certificateObject.getValue().getByteArrayValue());
                cert = new X509Certificate(in);
            }
        } catch (IOException ex) {
            Logger.getLogger(CertificateFull.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(CertificateFull.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return cert;
    }

    public X509PublicKeyCertificate getCertificateObject() {
        return certificateObject;
    }

    public void setCertificateObject(X509PublicKeyCertificate certificateObject) {
        this.certificateObject = certificateObject;
    }

    public PrivateKey getPrivateKeyObject() {
        return privateKeyObject;
    }

    public void setPrivateKeyObject(PrivateKey privateKeyObject) {
        this.privateKeyObject = privateKeyObject;
    }

    public PublicKey getPublicKeyObject() {
        return publicKeyObject;
    }

    public void setPublicKeyObject(PublicKey publicKeyObject) {
        this.publicKeyObject = publicKeyObject;
    }

    /**
     * Saves the certificate, as PEM if the path ends with ".pem".
     *
     * @param path
     * @return
     */
    public boolean save(String path) {

        // The suffix test ignores case: "cert.PEM" is written as PEM and "cert.cer" as raw DER.
        if (path.toLowerCase().endsWith(".pem")) {
            return save(path, true);
        }

        return save(path, false);
    }

    /**
     * Returns false when there is no certificate, its encoding fails, or writing fails;
     * FileOutputStream creates or truncates the file. PEM output is the header line, the Base64
     * text from ByteArrayWrapper and the footer, with no newline after the footer.
     */
    public boolean save(String path, boolean asPem) {

        OutputStream fos = null;
        ByteArrayWrapper baw = null;

        if (getCert() == null) {
            return false;
        }

        try {
            baw = new ByteArrayWrapper(getCert().getEncoded());
        } catch (CertificateEncodingException ex) {
            Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, null, ex);
            return false;
        }

        try {
            fos = new FileOutputStream(path);

            if (asPem) {
                fos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
                baw.storeBase64(fos);
                fos.write("\n-----END CERTIFICATE-----".getBytes());
            } else {
                baw.store(fos);
            }

            // The finally block still closes the stream; a failure there is only logged and does
            // not change the true result.
            return true;

        } catch (IOException ex) {
            Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, null, ex);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, null, ex);
            }
        }

        return false;
    }

    /**
     * Returns the CRL distribution points extension of the certificate, or null.
     *
     * @return
     */
    public CRLDistributionPoints getCrlDistributionPoints() {

        if (getCert() == null) {
            return null;
        }

        try {
            // An initialization failure of the extension is swallowed without logging, giving null
            // as when there is no certificate.
            return (CRLDistributionPoints) getCert().getExtension(CRLDistributionPoints.oid);
        } catch (X509ExtensionInitException ex) {
        }

        return null;
    }

    /**
     * Loads the CRL from the first distribution point that provides it.
     *
     * @return
     */
    public X509CRL getCrl() {

        // Tries the distribution points in order, skipping those without a URI name. The first CRL
        // that loads is returned; a URL, I/O or CRL parsing failure is logged before the next
        // point is tried. Null means no point yielded a CRL.
        CRLDistributionPoints distributions = getCrlDistributionPoints();

        if (distributions != null) {

            Enumeration<DistributionPoint> edp = distributions.getDistributionPoints();

            while (edp.hasMoreElements()) {
                DistributionPoint dp = edp.nextElement();
                if (dp.containsUriDpName()) {

                    try {
                        return dp.loadCrl();
                    } catch (MalformedURLException ex) {
                        Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "Cannot get CRL for entry:" + dp.toString(), ex);
                    } catch (IOException ex) {
                        Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "Cannot get CRL for entry:" + dp.toString(), ex);
                    } catch (CRLException ex) {
                        Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "Cannot get CRL for entry:" + dp.toString(), ex);
                    }
                }

                Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "CRL distribution points list is empty");
            }
        } else {
            Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "No CRL distribution points defined for this certificate");
        }

        return null;
    }

    /**
     * Returns the authority info access extension of the certificate, or null.
     *
     * @return
     */
    public AuthorityInfoAccess getAuthorityInfoAccess() {

        if (getCert() == null) {
            return null;
        }

        try {
            // Initialization failures of the extension are logged and give null, the same as a
            // missing certificate.
            return (AuthorityInfoAccess) getCert().getExtension(AuthorityInfoAccess.oid);
        } catch (X509ExtensionInitException ex) {
            Logger.getLogger(CertificateFull.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    public String getOCSPUri() {

        // Null when there is no certificate, no authority info access extension, or no OCSP access
        // description.
        AuthorityInfoAccess authorityInfoAccess = getAuthorityInfoAccess();

        if (authorityInfoAccess != null) {
            AccessDescription ad = authorityInfoAccess.getAccessDescription(ObjectID.ocsp);
            if (ad != null) {
                return ad.getUriAccessLocation();
            }
        }

        return null;
    }

    public String getIssuerUri() {

        AuthorityInfoAccess authorityInfoAccess = getAuthorityInfoAccess();

        if (authorityInfoAccess != null) {
            // Same lookup as getOCSPUri but for the CA issuers access description.
            AccessDescription ad = authorityInfoAccess.getAccessDescription(ObjectID.caIssuers);
            if (ad != null) {
                return ad.getUriAccessLocation();
            }
        }

        return null;
    }

    /**
     * Compares the ids by content and each of the three objects by equals, with two nulls counting
     * as equal; label and provider name are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertificateFull other = (CertificateFull) obj;
        if (!Arrays.equals(this.id, other.id)) {
            return false;
        }
        if (this.certificateObject != other.certificateObject && (this.certificateObject == null || !this.certificateObject.equals(other.certificateObject))) {
            return false;
        }
        if (this.privateKeyObject != other.privateKeyObject && (this.privateKeyObject == null || !this.privateKeyObject.equals(other.privateKeyObject))) {
            return false;
        }
        if (this.publicKeyObject != other.publicKeyObject && (this.publicKeyObject == null || !this.publicKeyObject.equals(other.publicKeyObject))) {
            return false;
        }
        return true;
    }
    
    /**
     * getBasicConstraints gives -1 for a certificate that is not a CA and a path length of 0 or
     * more for a CA, so any non-negative value means CA.
     */
    public boolean isCa(){
        return getCert() != null && getCert().getBasicConstraints() >= 0;
    }

    /**
     * Uses only the id, so objects equal under equals share a hash. Example: with no id,
     * Arrays.hashCode gives 0 and the hash is 11 * 5 = 55. Adding an object changes the id and
     * thus the hash, so an instance should not be changed while stored in a hash-based set or map.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 11 * hash + Arrays.hashCode(this.id);
        return hash;
    }
}
