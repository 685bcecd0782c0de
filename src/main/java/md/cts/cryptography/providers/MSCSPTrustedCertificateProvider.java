/*
 * Lists the certificates in the Windows trusted root store ("Windows-ROOT" through SunMSCAPI) as
 * CertificateModel objects tagged "MSCSP trusted". getCertificates loads the cached list on first
 * use through refreshCertificates, which opens a new store with getKeyStore and walks its aliases.
 * Each call then returns a filtered copy of the cache. refreshCertificates catches store-open
 * failures itself and logs them, leaving the list empty.
 */
package md.cts.cryptography.providers;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;

public class MSCSPTrustedCertificateProvider implements CertificateProvider{

    /**
     * Id stamped on every model built here and returned by getId.
     */
    public static final String providerId = "MSCSP trusted";
    
    Provider provider;
    /**
     * Cached models. Null means never loaded, which makes getCertificates call
     * refreshCertificates.
     */
    List<CertificateModel> certificates = null;
    
    public MSCSPTrustedCertificateProvider() {
        this.provider = Security.getProvider("SunMSCAPI");
        
    }
      
    /**
     * Opens a new root store on each call, with a null stream and a null password because Windows
     * controls access. Each failure is logged and rethrown as OperationFailedException. A
     * CertificateException carries plain message text, while the others carry a message key.
     */
    public KeyStore getKeyStore() throws OperationFailedException {
        KeyStore store;
        try {
            store = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
            store.load(null, null);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(MSCSPTrustedCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_provider", ex);
        } catch (IOException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (CertificateException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("Problem with the certificate", ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.key_store_exception", ex);
        }
        return store;
        
    }

    @Override
    public String getId() {
        return providerId;
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKey) {
        
        // A new set on each call, so the cache cannot be changed through the result. Equal models
        // collapse into one.
        Collection<CertificateModel> result = new HashSet<CertificateModel>();
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                Logger.getLogger(MSCSPTrustedCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // With withPrivateKey true, only key entries are kept. For example, 50 root aliases with
        // no key entries give an empty result for true and 50 models for false.
        for(CertificateModel cert : certificates) {
            if (withPrivateKey && !cert.isPrivateKeyPresent())
                continue;
            
            result.add(cert);
        }
        return result;
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
        if (certificates == null)
            certificates = new LinkedList<CertificateModel>();
        else 
            certificates.clear();
        
        certificates = new LinkedList<CertificateModel>();
        
        try {
            // Each alias yields one model, with its certificate re-parsed as an IAIK
            // X509Certificate and its key-entry flag recorded.
            KeyStore ks = getKeyStore();
            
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
                    // An entry that fails to parse is logged and skipped.
                    Logger.getLogger(MSCSPTrustedCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
                }
               
            }
        } catch (KeyStoreException ex) {
            Logger.getLogger(MSCSPTrustedCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        } catch (OperationFailedException ex) {
            Logger.getLogger(MSCSPTrustedCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    

   
    
}
