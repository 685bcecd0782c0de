/*
 * Supplies the IAIK JCA provider through the SecurityOperationProvider contract, and nothing else
 * in it returns a value.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class DefaultSecurityOperationsProvider extends SecurityOperationProvider {

    /**
     * Delegates to IAIK.getInstance on each call and keeps no reference of its own, so whatever
     * that method returns is passed straight through to callers.
     */
    @Override
    public Provider getProvider() {
        return IAIK.getInstance();
    }

    @Override
    public KeyStore getKeyStore(char[] pin) throws OperationFailedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SecurityProvider getSecurityProvider() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PrivateKey getPrivateKey(String cardAlias) throws OperationFailedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
