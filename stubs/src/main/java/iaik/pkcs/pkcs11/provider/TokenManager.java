/* Stand-in for IAIK PKCS#11 Provider iaik.pkcs.pkcs11.provider.TokenManager: the provider's token, its session pool and
   KeyStore, and the login before private-key operations. */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.ProviderException;
import java.util.ArrayDeque;
import java.util.Deque;

public class TokenManager {

    private final IAIKPkcs11 provider;
    private final Token token;
    private final Deque<Session> idleSessions = new ArrayDeque<>();

    TokenManager(IAIKPkcs11 provider, Token token) {
        this.provider = provider;
        this.token = token;
    }

    public Token getToken() {
        return token;
    }

    public KeyStore getKeyStore() {
        return new KeyStore(new P11KeyStore(this), provider, "PKCS11") {
        };
    }

    // Pooled sessions are all read-write, so a read-only one never blocks a security officer login.
    public synchronized Session getSession(boolean rw) {
        while (!idleSessions.isEmpty()) {
            Session session = idleSessions.pop();
            try {
                session.isUserLoggedIn();
                return session;
            } catch (TokenException e) {
                // closed on the token meanwhile (C_CloseAllSessions); drop it
            }
        }
        try {
            return token.openSession(true, true, null, null);
        } catch (TokenException e) {
            throw new ProviderException(e);
        }
    }

    public synchronized void closeSession(Session session) {
        if (!session.isClosed() && !idleSessions.contains(session)) {
            idleSessions.push(session);
        }
    }

    public synchronized void disposeSession(Session session) {
        idleSessions.remove(session);
        if (!session.isClosed()) {
            try {
                session.closeSession();
            } catch (TokenException e) {
                // already gone on the token
            }
        }
    }

    public synchronized void clearSessionPool(boolean logout) {
        for (Session session : idleSessions) {
            try {
                if (logout && session.isUserLoggedIn()) {
                    session.logout();
                }
                session.closeSession();
            } catch (TokenException e) {
                // already gone on the token
            }
        }
        idleSessions.clear();
    }

    /* Logs the user in through the LoginManager if needed and finds the token private key with the key's CKA_ID. */
    PrivateKey loginAndFindKey(Key key) throws InvalidKeyException {
        if (!(key instanceof TokenPrivateKey)) {
            throw new InvalidKeyException("Not a private key of this token");
        }
        Session session = getSession(true);
        try {
            if (!session.isUserLoggedIn() && provider.getLoginManager() != null) {
                provider.getLoginManager().loginUser(this, session, null);
            }
            if (!session.isUserLoggedIn()) {
                throw new InvalidKeyException("The user is not logged in to the token");
            }
            PrivateKey template = new PrivateKey();
            template.getId().setByteArrayValue(((TokenPrivateKey) key).id);
            session.findObjectsInit(template);
            iaik.pkcs.pkcs11.objects.Object[] found = session.findObjects(1);
            session.findObjectsFinal();
            if (found.length == 0) {
                throw new InvalidKeyException("No private key with this id on the token");
            }
            return (PrivateKey) found[0];
        } catch (TokenException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        } finally {
            closeSession(session);
        }
    }
}
