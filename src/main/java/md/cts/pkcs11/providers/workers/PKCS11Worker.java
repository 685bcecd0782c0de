/*
 * Base for workers that act on a card reader's PKCS#11 token. Subclasses open a session through
 * the token manager of the reader's provider, optionally log in with a PIN, do their work, and
 * then hand the session to closeSession. The PIN provider is looked up by the worker's session id,
 * which only the two-argument constructor passes to the parent.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.SessionInitializationException;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.pin_providers.PinProvider;

public abstract class PKCS11Worker<T> extends AbstractWorker {

    /**
     * Name of the PKCS#11 PIN provider.
     */
    public static final String PKCS11_PIN_PROVDER = "PKCS#11";
    /**
     * The prefix of PKCS#11 session identifiers.
     */
    public static final String PKCS11_SESSION_PREFIX = PKCS11_PIN_PROVDER;

    protected CardReader reader;

    protected PKCS11Worker(CardReader cardReader, String sessionId) {
        super(sessionId);
        this.reader = cardReader;
    }

    protected PKCS11Worker(CardReader reader) {
        this.reader = reader;
    }

    protected PinProvider getPinProvider() {
        return PinDistributor.get().getPinProvider(sessionId);
    }

    /**
     * Synchronized, so one worker instance opens its sessions one at a time. Any failure,
     * including runtime errors, is rethrown as SessionInitializationException.
     */
    protected synchronized Session openSession(boolean readWrite) throws SessionInitializationException {
        Session session = null;
        try {
            session = reader.getProvider().getTokenManager().getSession(readWrite);
        } catch (Throwable ex) {
            throw new SessionInitializationException(ex);
        }
         Logger.getLogger(PKCS11Worker.class.getName()).log(Level.FINE, "Session initialized");
        return session;
    }

    protected void login(Session session, boolean asAdmin, char[] pin) throws InvalidPinException, SessionInitializationException {
        try {
            // The flag is negated because login takes a user-type flag: asAdmin true passes false,
            // which selects the security-officer user instead of the normal user.
            session.login(!asAdmin, pin);
        } catch (TokenException ex) {
            // Every token error during login is reported as a wrong PIN, and the original cause is
            // not attached.
            throw new InvalidPinException();
        }
    }

    protected void closeSession(Session session) {
        if (session != null) {
            try {
                // Closes the session on the token, then has the token manager close and dispose of
                // it. Token errors are only logged, so cleanup does not throw them to the caller.
                session.closeSession();
                reader.getProvider().getTokenManager().closeSession(session);
                reader.getProvider().getTokenManager().disposeSession(session);
            } catch (TokenException ex) {
                Logger.getLogger(PKCS11Worker.class.getName()).log(Level.WARNING, null, ex);
            }
        }
    }

}
