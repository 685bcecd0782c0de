/*
 * PinProvider that hands out its fixed PIN once: the first getNextPin call returns it as a new
 * char array and marks it used. Any later call, or a null PIN, throws NoMoreAttemptsException.
 */
package md.cts.pkcs11.providers.pin_providers;

public class SingleTimePinProvider implements PinProvider {

    String pin;

    boolean valid = true;

    public SingleTimePinProvider(String pin) {
        this.pin = pin;
    }

    @Override
    public char[] getNextPin() throws NoMoreAttemptsException {
        return getNextPin(false);
    }

    @Override
    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException {
        if (valid && pin != null) {
            valid = false;
            return pin.toCharArray();
        } else {
            throw new NoMoreAttemptsException();
        }
    }

    /**
     * nothing to clear here
     */
    @Override
    public void clearPin() {
    }
}
