/*
 * Checked exception for a card that cannot be read or used; the no-argument constructor uses a
 * fixed cannot-read message.
 */
package md.cts.pkcs11.cards.exceptions;

public class InvalidCardException extends Exception {

    public InvalidCardException() {
        super("Cannot read card");
    }

    public InvalidCardException(String msg) {
        super(msg);
    }

    public InvalidCardException(String message, Throwable cause) {
        super(message, cause);
    }

}
