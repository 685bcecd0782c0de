/*
 * Signing backend for a smart card reached through a CardReader's PKCS#11 provider. The key store
 * comes from the IAIK token manager. getPrivateKey reads keys from it by alias and caches them in
 * pKeys, so repeat lookups skip the token. getSecurityProvider gives CMS code a PKCS#11-aware
 * provider when the reader's provider is IAIKPkcs11.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;

public class PKCS11SecurityProvider extends SecurityOperationProvider {
    
    Provider provider;
    /**
     * Alias-to-key cache. Hashtable rejects null values, so only keys that were actually found are
     * stored.
     */
    Dictionary<String, PrivateKey> pKeys;
    
    public PKCS11SecurityProvider(CardReader reader) {
        this.provider = reader.getProvider();
        this.pKeys = new Hashtable<String, PrivateKey>();
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public KeyStore getKeyStore(char[] password) throws OperationFailedException {
        KeyStore store = null;
        try {
            store = ((IAIKPkcs11) provider).getTokenManager().getKeyStore();
            store.load(null, password);
        } catch (IOException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.WARNING, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.WARNING, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.WARNING, null, ex);
        } catch (Throwable ex) {
            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.WARNING, null, ex);
        }
        return store;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws OperationFailedException {
       // On a cache hit the key is returned without touching the token. A second call for the same
       // alias returns the stored key.
       PrivateKey key = pKeys.get(alias);
       if (key != null) return key;
        
        try {
            // A null store from a swallowed failure yields a null key, not an exception.
            KeyStore store = getKeyStore(null);
            if (store != null) {
                key = (PrivateKey)store.getKey(alias, null);
                // Only keys that were found are cached, so an alias with no key is looked up on
                // the token again on every call.
                if (key != null) {
                    if (pKeys == null)
                        pKeys = new Hashtable<String, PrivateKey>();
                    pKeys.put(alias, key);
                }
            }
        } catch (KeyStoreException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        } catch (UnrecoverableKeyException ex) {
            throw new OperationFailedException("exception.certificate.no_private_key", ex);
        }
        return key;
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        // An IAIKPkcs11 provider is wrapped in IaikPkcs11SecurityProvider, built from that
        // provider. Any other provider falls back to the default IAIK CMS SecurityProvider.
        Provider tempProvider = getProvider();
        if (tempProvider instanceof IAIKPkcs11) 
            return new IaikPkcs11SecurityProvider((IAIKPkcs11)tempProvider);
        else
            return new SecurityProvider();
    }
    
}
