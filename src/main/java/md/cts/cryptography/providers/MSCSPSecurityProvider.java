/*
 * Connects the Windows personal certificate store ("Windows-MY" through SunMSCAPI) to the signing
 * code: it supplies the key store, private keys and a CMS security provider, and lists
 * certificates as CertificateModel objects. getCertificates loads the cached list on its first
 * call through refreshCertificates, then returns a filtered copy. getKeyStore opens a new store on
 * every call, and both refreshCertificates and getPrivateKey go through it. Failures to open the
 * store become OperationFailedException carrying a message key.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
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

public class MSCSPSecurityProvider extends SecurityOperationProvider implements CertificateProvider{

    /**
     * Id stamped on every model built here and returned by getId.
     */
    public static final String providerId = "MSCSP";
    
    Provider provider;
    /**
     * Cached models. Null means not yet loaded.
     */
    private List<CertificateModel> certificates = null;
    
    /**
     * Looks up SunMSCAPI among the installed JCA providers, and Security.getProvider gives null if
     * it is not registered. The superclass constructor has already registered IAIK.
     */
    public MSCSPSecurityProvider() {
        this.provider = Security.getProvider("SunMSCAPI");
    }
      
    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public KeyStore getKeyStore(char[] password) throws OperationFailedException {
        KeyStore store;
        try {
            store = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            store.load(null, null);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(MSCSPSecurityProvider.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_provider", ex); 
        } catch (IOException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (CertificateException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.certificate_exception", ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.key_store_exception", ex);
        }
        return store;
        
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        // A plain IAIK CMS SecurityProvider, with no link to the Windows provider.
        return new SecurityProvider();
    }

    @Override
    public String getId() {
        return providerId;
    }

    @Override
    public Collection<CertificateModel> getCertificates(boolean withPrivateKey) {
        
        // A new HashSet is filled on each call, so callers can change the result without touching
        // the cache. Models that are equal under CertificateModel's equals collapse into one.
        Collection<CertificateModel> result = new HashSet<CertificateModel>();
        if (certificates == null) {
            try {
                refreshCertificates();
            } catch (OperationFailedException ex) {
                Logger.getLogger(MSCSPSecurityProvider.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        
        // With withPrivateKey true, only entries whose alias is a key entry pass. For example,
        // three aliases with one key entry give 1 result for true and 3 for false.
        for(CertificateModel cert : certificates) {
            if (withPrivateKey && !cert.isPrivateKeyPresent())
                continue;
            
            result.add(cert);
        }
        return result;
    }

    @Override
    public void refreshCertificates() throws OperationFailedException {
        // The existing list is emptied in place before reloading. If getKeyStore throws, the list
        // stays empty and the exception reaches the caller. getCertificates catches it and returns
        // an empty set.
        if (certificates == null)
            certificates = new LinkedList<CertificateModel>();
        else 
            certificates.clear();
        
        try {
            KeyStore ks = getKeyStore(null);
            
            Enumeration<String> aliasEnum = ks.aliases();
            while (aliasEnum.hasMoreElements()) {
                CertificateModel cert = new CertificateModel();
                String alias = aliasEnum.nextElement();
                try {
                    // Re-encodes each certificate into an IAIK X509Certificate. isKeyEntry sets
                    // the flag that getCertificates filters on.
                    cert.setCertificate(new X509Certificate(ks.getCertificate(alias).getEncoded()));
                    cert.setLabel(alias);
                    cert.setPrivateKeyPresent(ks.isKeyEntry(alias));
                    cert.setProviderId(providerId);
                    certificates.add(cert);
                } catch (CertificateException ex) {
                    Logger.getLogger(MSCSPSecurityProvider.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        } catch (KeyStoreException ex) {
            Logger.getLogger(MSCSPSecurityProvider.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
        PrivateKey key = null;
        KeyStore store = getKeyStore(null);
        try {
            key = (PrivateKey)store.getKey(alias, null);
        } catch (KeyStoreException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        } catch (UnrecoverableKeyException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        }
        return key;
    }

    

   
    
}
