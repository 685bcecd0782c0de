/*
 * Checked exception for a wrong certificate password, built empty, with a message, or wrapping a
 * cause.
 */
package md.cts.pkcs11.cards.exceptions;

public class InvalidCertificatePasswordException extends Exception {

    public InvalidCertificatePasswordException() {
    }

    public InvalidCertificatePasswordException(String msg) {
        super(msg);
    }

    public InvalidCertificatePasswordException(Throwable cause) {
        super(cause);
    }
}
