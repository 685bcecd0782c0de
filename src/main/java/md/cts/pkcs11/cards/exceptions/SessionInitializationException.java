/*
 * Checked exception for a session that could not be set up; the cause-only constructor supplies a
 * fixed message.
 */
package md.cts.pkcs11.cards.exceptions;

public class SessionInitializationException extends Exception {

    public SessionInitializationException(Throwable cause) {
        super("Session cannot be initialized", cause);
    }

    public SessionInitializationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
