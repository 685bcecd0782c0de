/*
 * Checked exception for a rejected PIN; the no-argument and the cause-taking constructors both use
 * the fixed invalid-PIN message.
 */
package md.cts.pkcs11.cards.exceptions;

public class InvalidPinException extends Exception {

    private int nbrRetries = 0;

    public InvalidPinException() {
        super("The provided PIN is invalid!");
    }

    public InvalidPinException(String msg) {
        super(msg);
    }

    public InvalidPinException(Throwable cause) {
        this();
        initCause(cause);
    }

}
