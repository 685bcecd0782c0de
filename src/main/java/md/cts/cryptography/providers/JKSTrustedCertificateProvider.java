/*
 * Lists the certificates in a JKS key store bundled on the classpath, turning each alias into a
 * CertificateModel tagged with this provider's id. getCertificates fills the cached list on first
 * use by calling refreshCertificates, which opens the store through getKeyStore and walks its
 * aliases. Later calls return that same list until refreshCertificates runs again. Errors from
 * opening the store or parsing an entry are logged, not thrown, and an entry that fails to parse
 * is skipped.
 */
package md.cts.cryptography.providers;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class JKSTrustedCertificateProvider implements CertificateProvider{

    public JKSTrustedCertificateProvider() {
    }
   
    /**
     * Id stamped on every model built here and returned by getId, so callers can tell which
     * provider a certificate came from.
     */
    public static final String providerId = "JKS trusted";
    
    Provider provider;
    /**
     * Cached models. Null means never loaded, and getCertificates uses that as its cue to call
     * refreshCertificates.
     */
    List<CertificateModel> certificates = null;
    
    @Override
    public String getId() {
        return providerId;
    }

    /**
     * Opens the bundled trusted.jks resource with its fixed store password, and try-with-resources
     * closes the stream once load has read it. Each failure is logged at WARNING. The result is
     * null when the JKS type is unavailable, or an unloaded instance when loading fails.
     */
    private KeyStore getKeyStore() {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("JKS");
            try (InputStream in = JKSTrustedCertificateProvider.class.getResourceAsStream("/md/cts/cryptography/certificates/resources/trusted.jks")) {
                ks.load(in, "MoldSignKeyStorePass2012".toCharArray());
            }
        } catch (IOException ex) {
            Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.WARNING, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.WARNING, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.WARNING, null, ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.WARNING, null, ex);
        }
        return ks;
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKey) {
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return certificates;
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
       if (certificates == null)
            certificates = new LinkedList<CertificateModel>();
        else 
            certificates.clear();
        
        certificates = new LinkedList<CertificateModel>();
        
        try {
            KeyStore ks = getKeyStore();
            
            // Each alias becomes one model. The JCA certificate is re-encoded and parsed into an
            // IAIK X509Certificate, and isKeyEntry records whether the alias also holds a private
            // key.
            Enumeration<String> aliasEnum = ks.aliases();
            while (aliasEnum.hasMoreElements()) {
                CertificateModel cert = new CertificateModel();
                String alias = aliasEnum.nextElement();
                try {
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                     cert.setLabel(alias);
                     cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                     cert.setProviderId(providerId);
                     certificates.add(cert);
                } catch (CertificateException ex) {
                    Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
                }
               
            }
        } catch (KeyStoreException ex) {
            Logger.getLogger(JKSTrustedCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    
}
