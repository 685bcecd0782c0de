/*
 * Checked exception for a failure to set up the PKCS#11 driver for the selected cards; the
 * no-argument constructor uses a fixed message, and the others take a message, a cause, or both.
 */
package md.cts.pkcs11.cards.exceptions;

public class PKCS11InitializationException extends Exception {

    public PKCS11InitializationException() {
        super("There was a problem with initializing PKCS#11 driver for the selected card(s)");
    }

    public PKCS11InitializationException(String msg) {
        super(msg);
    }

    public PKCS11InitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PKCS11InitializationException(Throwable cause) {
        super(cause);
    }

}
