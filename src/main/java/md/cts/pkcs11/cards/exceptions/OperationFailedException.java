/*
 * Checked exception wrapping a failure cause; the cause-only constructor supplies a fixed generic
 * message string.
 */
package md.cts.pkcs11.cards.exceptions;

public class OperationFailedException extends Exception {

    public OperationFailedException(Throwable cause) {
        super("exception.general.unknown_problem", cause);
    }

    public OperationFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
