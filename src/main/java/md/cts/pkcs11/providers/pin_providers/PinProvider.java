/*
 * Source of PIN attempts; getNextPin throws NoMoreAttemptsException once no further PIN can be
 * supplied.
 */
package md.cts.pkcs11.providers.pin_providers;

public interface PinProvider {

    public char[] getNextPin() throws NoMoreAttemptsException;

    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException;

    public void clearPin();
}
