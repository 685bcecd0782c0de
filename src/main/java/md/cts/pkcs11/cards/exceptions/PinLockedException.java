/*
 * Checked exception for a locked PIN, built empty, with a message, with a cause, or with both a
 * message and a cause.
 */
package md.cts.pkcs11.cards.exceptions;

public class PinLockedException extends Exception {

    public PinLockedException() {
    }

    public PinLockedException(String msg) {
        super(msg);
    }

    public PinLockedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PinLockedException(Throwable cause) {
        super(cause);
    }

}
