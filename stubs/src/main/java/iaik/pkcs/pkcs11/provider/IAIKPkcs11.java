/* Stand-in for IAIK PKCS#11 Provider iaik.pkcs.pkcs11.provider.IAIKPkcs11: a JCA provider over the token in slot SLOT_ID of
   the library PKCS11_NATIVE_MODULE (KeyStore, RSA signatures and PKCS#1 decryption with token keys), on the wrapper stand-in. */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.Provider;
import java.security.ProviderException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class IAIKPkcs11 extends Provider {

    private static final AtomicInteger INSTANCES = new AtomicInteger();
    private final TokenManager tokenManager;
    private LoginManager loginManager;

    public IAIKPkcs11(Properties config) {
        // each instance gets its own name so that every reader's provider can be added to Security
        super("IAIKPKCS11_" + INSTANCES.incrementAndGet(), "1.0", "PKCS#11 token in slot " + config.getProperty("SLOT_ID")
                + " of " + config.getProperty("PKCS11_NATIVE_MODULE"));
        long slotId = Long.parseLong(config.getProperty("SLOT_ID"));
        try {
            Module module = Module.getInstance(config.getProperty("PKCS11_NATIVE_MODULE"));
            try {
                module.initialize(null);
            } catch (TokenException e) {
                if (!"CKR_CRYPTOKI_ALREADY_INITIALIZED".equals(e.getMessage())) {
                    throw e;
                }
            }
            Slot slot = null;
            for (Slot s : module.getSlotList(false)) {
                if (s.getSlotID() == slotId) {
                    slot = s;
                }
            }
            if (slot == null || slot.getToken() == null) {
                throw new ProviderException("No token in slot " + slotId);
            }
            tokenManager = new TokenManager(this, slot.getToken());
        } catch (IOException | TokenException e) {
            throw new ProviderException(e);
        }
        // Only these three algorithms are registered, far fewer than the IAIK provider offers, and
        // SHA1withRSA also answers to the ExternalSHA1WithRSA alias.
        service("Signature", "SHA1withRSA", "ExternalSHA1WithRSA");
        service("Signature", "SHA256withRSA");
        service("Cipher", "RSA/ECB/PKCS1Padding");
    }

    private void service(String type, String algorithm, String... aliases) {
        String className = type.equals("Cipher") ? P11Cipher.class.getName() : P11Signature.class.getName();
        putService(new Service(this, type, algorithm, className, List.of(aliases), null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return type.equals("Cipher") ? new P11Cipher(tokenManager) : new P11Signature(tokenManager, algorithm);
            }
        });
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public void setLoginManager(LoginManager loginManager) {
        this.loginManager = loginManager;
    }
}
