/*
 * PinProvider that never supplies a PIN: both getNextPin variants throw NoMoreAttemptsException at
 * once, and clearPin has nothing to clear.
 */
package md.cts.pkcs11.providers.pin_providers;

public class EmptyPinProvider implements PinProvider {

    @Override
    public char[] getNextPin() throws NoMoreAttemptsException {
        throw new NoMoreAttemptsException();
    }

    @Override
    public void clearPin() {
    }

    @Override
    public char[] getNextPin(boolean last) throws NoMoreAttemptsException {
        throw new NoMoreAttemptsException();
    }
}
