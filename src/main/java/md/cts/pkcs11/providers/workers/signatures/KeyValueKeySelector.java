/*
 * Provides the verification key for XML signature validation. It walks the KeyInfo entries in
 * order and takes a key from each KeyValue, or from the first certificate of each X509Data. It
 * returns the first key whose algorithm name appears in the signature method URI, and fails if no
 * entry yields one. Purpose and context are not consulted.
 */
package md.cts.pkcs11.providers.workers.signatures;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the public key a signature carries in its KeyInfo (the signer certificate, first in X509Data, or a KeyValue),
 * when it fits the signature method
 */
public class KeyValueKeySelector extends KeySelector {

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
        if (keyInfo == null) {
            throw new KeySelectorException("The signature has no KeyInfo");
        }
        // Entries are tried in document order; an entry that gives no key, or a key of the wrong
        // kind, falls through to the next one.
        for (Object info : keyInfo.getContent()) {
            PublicKey key = null;
            try {
                if (info instanceof KeyValue) {
                    key = ((KeyValue) info).getPublicKey();
                } else if (info instanceof X509Data) {
                    for (Object data : ((X509Data) info).getContent()) {
                        // The key==null check keeps the first certificate in the X509Data; later
                        // ones, such as chain certificates, are skipped.
                        if (key == null && data instanceof X509Certificate) {
                            key = ((X509Certificate) data).getPublicKey();
                        }
                    }
                }
            } catch (KeyException ex) {
                throw new KeySelectorException(ex);
            }
            // The match is a case-insensitive substring test. An RSA key gives "rsa", which
            // appears in a method ending "#rsa-sha256", so it is chosen. An "EC" key gives "ec",
            // which matches an "ecdsa-sha256" method but not an RSA one.
            if (key != null && method.getAlgorithm().toLowerCase().contains(key.getAlgorithm().toLowerCase())) {
                final PublicKey selected = key;
                // KeySelectorResult has one method, getKey, so a lambda returning the chosen key
                // serves as the result.
                return () -> selected;
            }
        }
        throw new KeySelectorException("No key found for " + method.getAlgorithm());
    }
}
