/*
 * Certificate provider backed by a JKS file on disk that acts as a cache. It reads the file's
 * entries into CertificateModel objects, and importCertificate adds new certificates to it.
 * getKeyStore opens the KeyStore once and keeps it in ks. The certificate list is built lazily on
 * the first getCertificates call and rebuilt by refreshCertificates, which importCertificate also
 * calls after saving. A missing file starts an empty store, and the store is loaded and saved with
 * a fixed password literal.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.certificates.generators.PKCS7Reader;
import md.cts.pkcs11.cards.exceptions.CertificateImportException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.ByteArrayWrapper;

public class JKSCacheCertificateProvider extends SecurityOperationProvider implements CertificateProvider {

    /**
     * Serves both as the registry id and as the providerId stamped on every model this class
     * creates.
     */
    public static final String providerId = "Cache store";
    private Provider provider;
    /**
     * Null until the first refresh; getCertificates uses null as the signal to load lazily.
     */
    List<CertificateModel> certificates = null;
    /**
     * Set by the first getKeyStore call and reused afterwards; it is never reloaded, so later
     * changes to the file made elsewhere are not seen.
     */
    KeyStore ks = null;
    String jksFile;

    public JKSCacheCertificateProvider(String jksFile) {
        this.jksFile = jksFile;
        provider = IAIK.getInstance();
    }

    @Override
    public String getId() {
        return providerId;
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {
        Collection<CertificateModel> result = new HashSet<CertificateModel>();
        // refreshCertificates assigns a new list before anything can fail, so the loop below has a
        // list even when loading fails.
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                Logger.getLogger(MSCSPSecurityProvider.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        for (CertificateModel cert : certificates) {
            if (privateKeyExists && !cert.isPrivateKeyPresent()) {
                continue;
            }
            result.add(cert);
        }
        return result;
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
        if (certificates == null) {
            certificates = new LinkedList<CertificateModel>();
        } else {
            certificates.clear();
        }
        certificates = new LinkedList<CertificateModel>();
        try {
            Enumeration<String> aliasEnum;

            // getKeyStore fills ks as a side effect, so its return value is not needed. A store
            // that was created but failed to load makes aliases throw KeyStoreException, which is
            // handled below.
            getKeyStore(null);
            if (ks == null) {
                return;
            }

            aliasEnum = ks.aliases();
            while (aliasEnum.hasMoreElements()) {
                CertificateModel cert = new CertificateModel();
                String alias = aliasEnum.nextElement();
                try {
                    // Re-encodes each entry as an IAIK X509Certificate; an entry that fails to
                    // parse is logged and skipped, and the remaining aliases are still read.
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                    cert.setLabel(alias);
                    //if is a key entry then the private key is present
                    cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                    cert.setProviderId(providerId);
                    certificates.add(cert);
                } catch (CertificateException ex) {
                    Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.INFO, "Problem reading certificate", ex);
                }
            }
        } catch (KeyStoreException ex) {
            Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.INFO, "Could not find cache store or store not initialized");
        }
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public KeyStore getKeyStore(char[] password) throws OperationFailedException {
        if (ks == null) {
            File jksCacheStoreFile = new File(jksFile);
            try {
                ks = KeyStore.getInstance("JKS");
                try (FileInputStream in = jksCacheStoreFile.exists() ? new FileInputStream(jksCacheStoreFile) : null) {
                    ks.load(in, "changeit".toCharArray());
                }
            } catch (IOException ex) {
                Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.WARNING, "Problem reading file: {0}", jksFile);
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.WARNING, null, ex);
            } catch (CertificateException ex) {
                Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.WARNING, null, ex);
            } catch (KeyStoreException ex) {
                Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        return ks;
    }

    /**
     * Reads one certificate with PKCS7Reader and stores it as a certificate entry under an alias
     * built from the reader's object id; importing again with the same id replaces that entry. It
     * then writes the whole store back to jksFile and rebuilds the list. Returns the new model, or
     * null if any step fails; the refresh runs even after a failure.
     */
    public CertificateModel importCertificate(String certificateFile) {
        CertificateModel certModel = null;

        FileOutputStream fos = null;
        try {

            PKCS7Reader reader = new PKCS7Reader(certificateFile);
            X509Certificate cert = reader.getCertificate();
            ByteArrayWrapper baw = new ByteArrayWrapper(reader.getObjectId());
            String alias = baw.toString();
            getKeyStore(null).setCertificateEntry(alias, cert);

            // Overwrites the file with the full contents of the in-memory store.
            fos = new FileOutputStream(jksFile);
            ks.store(fos, "changeit".toCharArray());
            certModel = new CertificateModel();
            certModel.setCertificate(cert);
            certModel.setLabel(alias);
            certModel.setPrivateKeyPresent(false);
            certModel.setProviderId(providerId);

        } catch (IOException ex) {
            Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateImportException ex) {
            Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        } catch (OperationFailedException ex) {
            Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // A failure to close the stream is only logged at INFO and does not change the
            // returned model.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.INFO, "File {0} cannot be closed", jksFile);
            }
        }
        try {
            refreshCertificates();
        } catch (OperationFailedException ex) {
            Logger.getLogger(JKSCacheCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certModel;
    }

    @Override
    public PrivateKey getPrivateKey(String cardAlias) throws OperationFailedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        // Returns a new IAIK CMS SecurityProvider on every call.
        return new SecurityProvider();
    }
}
