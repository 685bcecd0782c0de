/*
 * Checked exception a PinProvider throws when it can supply no further PIN.
 */
package md.cts.pkcs11.providers.pin_providers;

public class NoMoreAttemptsException extends Exception {

    public NoMoreAttemptsException() {
        super("No more attempts are allowed");
    }

}
