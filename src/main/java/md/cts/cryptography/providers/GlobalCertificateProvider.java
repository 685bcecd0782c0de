/*
 * Process-wide singleton registry that keeps two maps of CertificateProvider by id, one for
 * trusted providers and one for ordinary ones, and builds certificate status checks on top of
 * them. findIssuer searches the trusted providers first and marks a match there as trusted, then
 * searches the ordinary ones. getCertificateChain walks findIssuer upward to a self-signed root,
 * and validateCertificateChain looks in that chain for a trusted member. verifyCertificate checks
 * the validity period, then OCSP, then a CRL. validateCertificate turns the policy OID check, the
 * chain trust and the status into exceptions, and status codes are written back into the shared
 * CertificateModel objects through setVerified.
 */
package md.cts.cryptography.providers;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.certificates.OCSPChecker;
import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.certificates.wrappers.CRLWrapper;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class GlobalCertificateProvider {

    /**
     * Ordinary providers: their certificates are listed by getCertificates, they are reloaded by
     * refreshProviderCertificates, and findIssuer searches them second.
     */
    private Map<String, CertificateProvider> providers = Collections.synchronizedMap(new HashMap<String, CertificateProvider>());
    /**
     * Trust anchors: findIssuer searches these first, and any issuer found here is flagged
     * trusted; getCertificates does not list their certificates.
     */
    private Map<String, CertificateProvider> trustedProviders = Collections.synchronizedMap(new HashMap<String, CertificateProvider>());
    /**
     * Only stored and returned here; this class never puts it into either provider map.
     */
    private JKSCacheCertificateProvider cacheProvider;
    private static GlobalCertificateProvider instance;
    private static final Logger logger = Logger.getLogger(GlobalCertificateProvider.class.getName());

    /**
     * Creates the single instance on first use; the method is synchronized on the class, so
     * concurrent first calls still get one object.
     */
    public static synchronized GlobalCertificateProvider get() {
        if (instance == null) {
            instance = new GlobalCertificateProvider();
        }
        return instance;
    }

    /**
     * Reloads only the ordinary providers, not the trusted ones; a provider that fails is logged
     * and the remaining providers are still refreshed.
     */
    public void refreshProviderCertificates() {
        for (String providerId : providers.keySet()) {
            try {
                providers.get(providerId).refreshCertificates();
            } catch (OperationFailedException ex) {
                Logger.getLogger(GlobalCertificateProvider.class.getName()).log(Level.WARNING, "The certificates from certificate provider with name " + providerId + " could not be refreshed", ex);
            }
        }
    }

    /**
     * An unknown provider id yields a new empty set rather than null.
     */
    public Collection<CertificateModel> getCertificateModels(boolean findPrivate, String providerId) {
        CertificateProvider provider = providers.get(providerId);
        if (provider == null) {
            return new HashSet<CertificateModel>();
        }
        return provider.getCertificates(findPrivate);
    }

    /**
     * Compares the exact certificate id across all of the provider's certificates (findPrivate
     * false); returns null both for an unknown provider and for no match.
     */
    public CertificateModel getCertificate(String providerId, String certificateId) {
        CertificateProvider provider = providers.get(providerId);
        if (provider == null) {
            return null;
        }
        for (CertificateModel cert : provider.getCertificates(false)) {
            if (certificateId.equals(cert.getCertificateId())) {
                return cert;
            }
        }
        return null;
    }

    /**
     * Returns the first CRL that loads from a URI distribution point and whose signature verifies
     * with the issuer's public key, paired with that point's first URI. Returns null when the
     * extension cannot be parsed, is absent, has no issuer, or every point fails; a failure at one
     * point is logged and the next point is tried.
     */
    public CRLWrapper getCRLInfo(CertificateModel certificate) {
        CRLDistributionPoints distributions;
        try {
            distributions = (CRLDistributionPoints) certificate.getCertificate().getExtension(CRLDistributionPoints.oid);
        } catch (X509ExtensionInitException ex) {
            return null;
        }
        if (distributions != null) {
            // The issuer is resolved before any download because each CRL is only accepted once
            // its signature checks against the issuer's key.
            CertificateModel issuer = findIssuer(certificate);
            if (issuer == null) {
                Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "No issuer certificate found to verify the CRL signature");
                return null;
            }
            Enumeration<DistributionPoint> edp = distributions.getDistributionPoints();
            while (edp.hasMoreElements()) {
                DistributionPoint dp = edp.nextElement();
                if (dp.containsUriDpName()) {
                    try {
                        // Fetches the CRL from the point's URI names, which is why URL and IO
                        // failures are caught below.
                        X509CRL crl = dp.loadCrl();
                        crl.verify(issuer.getCertificate().getPublicKey());
                        // A CRL that verifies but whose point yields no URI is not returned; the
                        // loop moves on to the next point.
                        String[] uris = dp.getDistributionPointNameURIs();
                        if (uris != null && uris.length > 0) {
                            return new CRLWrapper(crl, uris[0]);
                        }
                    } catch (MalformedURLException ex) {
                        Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "Cannot get CRL for entry:" + dp.toString(), ex);
                    } catch (IOException ex) {
                        Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "Cannot get CRL for entry:" + dp.toString(), ex);
                    } catch (CRLException ex) {
                        Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "Cannot get CRL for entry:" + dp.toString(), ex);
                    } catch (GeneralSecurityException ex) {
                        Logger.getLogger(CertificateFull.class.getName()).log(Level.WARNING, "CRL signature could not be verified for entry:" + dp.toString(), ex);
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
     * True only when the certificate's policy OID has an entry in OidsXml;
     * getCertificatesForProvider uses this as its first filter.
     */
    public boolean isCertificateValidForOID(CertificateModel certificate) {
        if (OidsXml.get().findOidElement(certificate.getPolicyOid()) == null) {
            return false;
        }
        return true;
    }

    public int verifyCertificate(CertificateModel certificate) {

        // Checks status as of the current time.
        return verifyCertificate(certificate, new Date());
    }

    // Status codes: 0 ok, 1 invalid, 2 revoked, 3 verification unavailable
    public int verifyCertificate(CertificateModel certificate, Date verificationTime) {
        // Starts at 3, so when OCSP gives no answer and no CRL can be obtained, "unavailable" is
        // returned; that path does not call setVerified, so the model keeps its previous status.
        int result = 3;
        try {
            // Being expired or not yet valid at verificationTime returns 1 at once, with no
            // revocation lookup.
            certificate.getCertificate().checkValidity(verificationTime);
        } catch (CertificateExpiredException ex) {
            result = 1;
            certificate.setVerified(result);
            return result;
        } catch (CertificateNotYetValidException ex) {
            result = 1;
            certificate.setVerified(result);
            return result;
        }
        OCSPChecker ocsp = new OCSPChecker(certificate);
        // Null means OCSP could not decide; a true or false answer is final and no CRL is fetched.
        Boolean ocspRevoked = ocsp.isRevoked(verificationTime);
        if (ocspRevoked != null) {
            result = ocspRevoked == true ? 2 : 0;
            certificate.setVerified(result);
            return result;
        } else {
            CRLWrapper crl = getCRLInfo(certificate);

            if (crl != null) {
                result = 0;
                // On the CRL path the result starts at 0. It becomes 2 if the entry exists and its
                // revocation date is before verificationTime, or if isRevoked is true but no entry
                // is returned. Example: revoked on day 10 and checked for day 5 gives 0; checked
                // for day 12 gives 2. A revoked entry with a null date stays 0.
                boolean revoked = crl.getCrl().isRevoked(certificate.getCertificate());
                if (revoked) {
                    if (crl.getCrl().getRevokedCertificate(certificate.getCertificate()) != null) {
                        Date revocationDate = crl.getCrl().getRevokedCertificate(certificate.getCertificate()).getRevocationDate();
                        if (revocationDate != null) {
                            if (revocationDate.before(verificationTime)) {
                                result = 2;
                            }
                        }
                    } else {
                        result = 2;
                    }
                }
                certificate.setVerified(result);
                return result;
            }
        }
        return result;
    }

    public void validateCertificate(CertificateModel certificate) throws OperationFailedException {
        // Uses the current time and OPERATION_ANY through the overloads below.
        validateCertificate(certificate, new Date());
    }

    public void validateCertificate(CertificateModel certificate, int operation) throws OperationFailedException {
        validateCertificate(certificate, new Date(), operation);
    }

    public void validateCertificate(CertificateModel certificate, Date signingTime) throws OperationFailedException {
        validateCertificate(certificate, signingTime, OidsXml.OPERATION_ANY);
    }

    public void validateCertificate(CertificateModel certificate, Date signingTime, int operation) throws OperationFailedException {
        // Checks run in this order: operation OID, then chain trust, then time-based status, and
        // the first failure throws. A revoked certificate with no trusted chain therefore reports
        // not_trusted. OPERATION_ANY skips the OID check.
        if (operation != OidsXml.OPERATION_ANY && !OidsXml.get().isOidValidForOperation(certificate.getPolicyOid(), operation)) {
            throw new OperationFailedException("exception.certificate.not_valid_for_operation", new Exception("Certificate is not valid"));
        }
        if (!validateCertificateChain(certificate)) {
            throw new OperationFailedException("exception.certificate.not_trusted", new Exception("Certificate is not valid"));
        }
        // Only status 0 passes; codes 1, 2 and 3 each map to their own message key.
        int certificateStatus = this.verifyCertificate(certificate, signingTime);
        if (certificateStatus == 1) {
            throw new OperationFailedException("exception.certificate.not_valid", new Exception("Certificate is not valid"));
        } else if (certificateStatus == 2) {
            throw new OperationFailedException("exception.certificate.revoked", new Exception("Certificate is not valid"));
        } else if (certificateStatus == 3) {
            throw new OperationFailedException("exception.certificate.status_unavailable", new Exception("Certificate is not valid"));
        }
    }

    /**
     * Trusted if any chain member, including the certificate itself, has isTrusted set; findIssuer
     * sets that flag while the chain is built, for issuers that come from trusted providers.
     */
    public boolean validateCertificateChain(CertificateModel certificate) {
        boolean trusted = false;
        List<CertificateModel> certificateChain = this.getCertificateChain(certificate);

        for (CertificateModel chainCert : certificateChain) {
            if (chainCert.isTrusted()) {
                trusted = true;
                break;
            }
        }
        //If no certificate in the chain is trusted, then mark the certificate as not trusted
        if (!trusted) {
            certificate.setVerified(4);
        }

        return trusted;
    }

    /**
     * Builds the chain leaf-first: the certificate, then each issuer from findIssuer, stopping at
     * a self-signed issuer or when no issuer is found. The self-signed issuer is appended last
     * unless it is the certificate itself. Example: leaf L issued by I, issued by self-signed R,
     * gives [L, I, R]. A self-signed leaf gives [L]. Intermediates outside their validity window
     * get status 1 but stay in the chain, and the root's validity is not checked here.
     */
    public List<CertificateModel> getCertificateChain(CertificateModel certificate) {
        List<CertificateModel> chain = new LinkedList<CertificateModel>();
        CertificateModel issuer;
        issuer = findIssuer(certificate);
        chain.add(certificate);

        // checkIfIssuer(x, x) tests for self-signed: the issuer DN equals the subject DN and the
        // signature verifies with the certificate's own key.
        while (issuer != null && !(checkIfIssuer(issuer.getCertificate(), issuer.getCertificate()))) {
            try {
                issuer.getCertificate().checkValidity();
            } catch (CertificateExpiredException ex) {
                issuer.setVerified(1);
            } catch (CertificateNotYetValidException ex) {
                issuer.setVerified(1);
            }
            chain.add(issuer);
            issuer = findIssuer(issuer);
        }
        if (issuer != null && !issuer.equals(certificate)) {
            chain.add(issuer);
        }
        return chain;
    }

    /**
     * Refreshes the provider once before storing it; a refresh failure is ignored and the provider
     * is still registered. A later provider with the same id replaces the earlier one in that map.
     * Returns null only for a null provider.
     */
    public synchronized String registerProvider(CertificateProvider provider, boolean trusted) {
        if (provider == null) {
            return null;
        }
        String providerId = provider.getId();
        logger.log(Level.INFO, "Adding provider with id {0}", providerId);
        try {
            provider.refreshCertificates();
        } catch (OperationFailedException e) {
        }
        if (trusted) {
            trustedProviders.put(providerId, provider);
        } else {
            providers.put(providerId, provider);
        }
        return providerId;
    }

    public JKSCacheCertificateProvider getCacheProvider() {
        return cacheProvider;
    }

    public void setCacheProvider(JKSCacheCertificateProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
    }

    /**
     * Removes the id from both maps, since registerProvider may have put it in either one.
     */
    public synchronized void removeProvider(String providerId) {
        providers.remove(providerId);
        trustedProviders.remove(providerId);
    }

    /**
     * Uses the OperationProvider's getId, which has to match the id the CertificateProvider was
     * registered under.
     */
    public synchronized void removeProvider(OperationProvider provider) {
        removeProvider(provider.getId());
    }

    /**
     * The first match wins: trusted providers are searched first, then ordinary ones, each in map
     * iteration order. A match from a trusted provider gets setTrusted(true) as a side effect,
     * which validateCertificateChain and getCertificatesForProvider rely on.
     */
    public CertificateModel findIssuer(CertificateModel certificate) {
        X509Certificate searchingCertificate = certificate.getCertificate();

        for (CertificateProvider provider : trustedProviders.values()) {
            for (CertificateModel cert : provider.getCertificates(false)) {
                if (checkIfIssuer(searchingCertificate, cert.getCertificate())) {
                    cert.setTrusted(true);
                    return cert;
                }
            }
        }
        for (CertificateProvider provider : providers.values()) {
            for (CertificateModel cert : provider.getCertificates(false)) {
                if (checkIfIssuer(searchingCertificate, cert.getCertificate())) {
                    return cert;
                }
            }
        }
        return null;
    }

    /**
     * Two conditions must both hold: the issuer DN of cert equals the subject DN of father, and
     * cert's signature verifies with father's public key. Any Throwable from verify counts as "not
     * the issuer".
     */
    private boolean checkIfIssuer(X509Certificate cert, X509Certificate father) {
        if (cert.getIssuerDN().equals(father.getSubjectDN())) {
            try {
                cert.verify(father.getPublicKey());
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Union over the ordinary providers only; the HashSet merges duplicates as CertificateModel
     * equality defines them.
     */
    public Collection<CertificateModel> getCertificates(boolean onlyCertsWithPrivateKeys) {
        Collection<CertificateModel> certificates = new HashSet<CertificateModel>();
        for (String providerId : providers.keySet()) {
            certificates.addAll(getCertificatesForProvider(providerId, onlyCertsWithPrivateKeys));
        }
        return certificates;
    }

    /**
     * Keeps certificates whose policy OID is known to OidsXml and that are either trusted
     * themselves or have a trusted chain member. The second kind are verified, which updates their
     * status, and then marked trusted, so later calls take the shortcut below.
     */
    public Collection<CertificateModel> getCertificatesForProvider(String providerId, boolean onlyCertsWithPrivateKeys) {
        Collection<CertificateModel> resultCerts = new HashSet<CertificateModel>();
        Collection<CertificateModel> certs = getCertificateModels(onlyCertsWithPrivateKeys, providerId);
        //do a simple filtering in order to have working certificates
        for (CertificateModel cm : certs) {
            if (isCertificateValidForOID(cm)) {
                //do not check chain for trusted authorities
                if (cm.isTrusted()) {
                    resultCerts.add(cm);
                } else {
                    List<CertificateModel> chain = getCertificateChain(cm);
                    for (CertificateModel model : chain) {
                        if (model.isTrusted()) {
                            verifyCertificate(cm);
                            cm.setTrusted(true);
                            resultCerts.add(cm);
                        }
                    }
                }
            }
        }
        return resultCerts;
    }

    /**
     * Returns null when the extension is absent or fails to parse; a parse failure is logged at
     * SEVERE.
     */
    public AuthorityInfoAccess getAuthorityInfoAccess(X509Certificate certificate) {
        AuthorityInfoAccess authorityInfoAccess = null;
        try {
            authorityInfoAccess = (AuthorityInfoAccess) certificate.getExtension(AuthorityInfoAccess.oid);
        } catch (X509ExtensionInitException ex) {
            Logger.getLogger(CertificateFull.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return authorityInfoAccess;
    }

    /**
     * Returns the URI of the caIssuers access description, or null when there is no AIA extension
     * or no such entry.
     */
    public String getIssuerUri(X509Certificate certificate) {
        AuthorityInfoAccess authorityInfoAccess = getAuthorityInfoAccess(certificate);
        if (authorityInfoAccess != null) {
            AccessDescription ad = authorityInfoAccess.getAccessDescription(ObjectID.caIssuers);
            if (ad != null) {
                return ad.getUriAccessLocation();
            }
        }
        return null;
    }

}
