/*
 * LoginManager that logs a PKCS#11 session in as user, trying the caller's PIN, then the PIN given
 * at construction, then PINs from a PinProvider until one works, the token reports the PIN locked,
 * or the provider gives up. Each PIN that succeeds is recorded in PinDistributor under this
 * object's session id. loginUser never throws, so a failed login simply leaves the session logged
 * out. It keeps the session and the token manager so that the no-argument logout can end and
 * dispose that session later.
 */
package md.cts.pkcs11.providers.pin_providers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.LoginManager;
import iaik.pkcs.pkcs11.provider.TokenManager;

public class PKCS11PinProvider implements LoginManager {

    char[] pin;

    PinProvider pinProvider;

    TokenManager manager;

    Session sess;

    String sessionId;

    public PKCS11PinProvider(char[] pin, PinProvider pinProvider, String sessionId) {
        this.pin = pin;
        this.pinProvider = pinProvider;
        this.sessionId = sessionId;

    }

    @Override
    public void loginUser(TokenManager tokenManager, Session session, char[] pin) {
        boolean loggedIn = false;
        if (session == null) {
            // When no session is passed in, one is taken from the token manager.
            session = tokenManager.getSession(true);
        }
        try {
            // Clears any earlier login first; a failure here, such as no user being logged in, is
            // ignored.
            session.logout();
        } catch (TokenException ex) {

        }
        if (pin != null) {
            try {
                session.login(true, pin);
                PinDistributor.get().setPinForSession(sessionId, pin);
                loggedIn = true;
            } catch (TokenException ex) {
            }
        }
        // Falls back to the constructor's PIN only when the caller's PIN is absent or was
        // rejected.
        if (this.pin != null && !loggedIn) {
            try {
                session.login(true, this.pin);
                PinDistributor.get().setPinForSession(sessionId, this.pin);
                loggedIn = true;
            } catch (TokenException ex) {
            }
        }
        // Ask the provider for PINs until login succeeds, the PIN is locked or it gives up
        while (!loggedIn && !checkPinLocked(tokenManager)) {
            try {
                // The provider is told whether the token is on its final try, so it can warn the
                // user.
                this.pin = pinProvider.getNextPin(checkPinLastAttempt(tokenManager));
                session.login(true, this.pin);
                PinDistributor.get().setPinForSession(sessionId ,this.pin);
                loggedIn = true;
            } catch (NoMoreAttemptsException ex) {
                this.pin=null;
                break;
            } catch (TokenException ex) {
                // A rejected PIN is dropped, and the loop checks the lock flag again before asking
                // for another.
                this.pin=null;
            }
        }
        sess = session;
        manager = tokenManager;
    }

    private boolean checkPinLocked(TokenManager tokenManager) {
        try {
            return tokenManager.getToken().getTokenInfo().isUserPinLocked();
        } catch (TokenException ex) {
            // A token read error counts as locked, which ends the prompt loop instead of looping
            // on errors.
            return true;
        }
    }

    private boolean checkPinLastAttempt(TokenManager tokenManager) {
        try {
            return tokenManager.getToken().getTokenInfo().isUserPinFinalTry();
        } catch (TokenException ex) {
            // Unreadable token info is reported as a final try, so the provider shows its
            // last-attempt warning.
            return true;
        }
    }

    @Override
    public void setUserPIN(TokenManager tokenManager, Session session, char[] oldPin, char[] newPin) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Must follow loginUser, which stores manager and sess; before that call both are null.
     */
    public void logout() {
        logout(manager, sess);
    }

    @Override
    public void logout(TokenManager tokenManager, Session session) {
        try {
            session.logout();
        } catch (TokenException ex) {

        }
        tokenManager.closeSession(session);
        tokenManager.disposeSession(session);
    }

}
