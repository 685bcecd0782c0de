/*
 * Writes one PKCS#11 object onto the card's token. call opens a session, logs in with the given
 * PIN, creates the object and then closes the session, and returns a fixed one-byte result.
 * Session setup failures and token errors are both reported as OperationFailedException.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.SessionInitializationException;
import md.cts.pkcs11.providers.workers.results.StoreObjectResult;

/**
 * 
 *  Class for storing an object on the card
 */
public class StoreObjectWorker extends PKCS11Worker<StoreObjectResult>   {

    iaik.pkcs.pkcs11.objects.Object object;
    private final char[] pin;

    public StoreObjectWorker(CardReader reader, iaik.pkcs.pkcs11.objects.Object object, char[] pin) {
        super(reader);
        this.object = object;
        this.pin = pin;
    }


    @Override
    public StoreObjectResult call() throws InvalidPinException, OperationFailedException  {

        // The raised priority stays on the calling thread after call returns.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        Session session = null;

        try {
            session = openSession(true);
            // Login runs in the same try block as opening, so a login failure also closes the
            // session and is wrapped.
            login(session, false, pin);
        } catch (SessionInitializationException ex) {
            closeSession(session);
            throw new OperationFailedException(ex);
        }

        try {
            // createObject runs only after a successful open and login. The finally block closes
            // the session whether creation succeeds or fails.
            session.createObject(object);
        } catch (TokenException ex) {
            throw new OperationFailedException(ex);
        } finally {
            this.closeSession(session);
        }

        // The result carries a single zero byte, not data read back from the token.
        return new StoreObjectResult(new byte[1]);
    }

}
