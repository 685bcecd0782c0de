/*
 * Process-wide registry, reached through the lazily created get() singleton, that maps session ids
 * to PinProviders and to the PINs that logged in. A lookup for an unknown session falls back to
 * the provider stored under a reserved default name, which is an EmptyPinProvider unless it has
 * been replaced. The PIN map is wrapped in a synchronized map, while the provider map and get()
 * are not synchronized.
 */
package md.cts.pkcs11.providers.pin_providers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PinDistributor {

    private static PinDistributor instance;

    private Map<String, PinProvider> sessionPinProviders;

    private static final String DEFAULT_PROVIDER_NAME = "default provider session";

    private Map<String, char[]> sessionPins;

    public PinDistributor() {
        this(new EmptyPinProvider());
    }

    public PinDistributor(PinProvider provider) {
        sessionPinProviders = new HashMap<>();
        sessionPins = Collections.synchronizedMap(new HashMap<String, char[]>());
        setDefaultPinProvider(provider);
    }

    public static PinDistributor get() {
        if (instance == null) {
            instance = new PinDistributor();
        }
        return instance;
    }

    public PinProvider getDefault() {
        return getPinProvider(DEFAULT_PROVIDER_NAME);
    }

    public final void setDefaultPinProvider(PinProvider provider) {
        sessionPinProviders.put(DEFAULT_PROVIDER_NAME, provider);
    }

    public void setPinProviderForSession(String session, PinProvider provider) {
        if (DEFAULT_PROVIDER_NAME.equals(session)) {
            // The reserved name is refused so that a session cannot overwrite the default provider
            // through this method.
            throw new IllegalArgumentException(String.format("\"%s\" is rezerved session name. Session with that name cannot be created", session));
        }
        sessionPinProviders.put(session, provider);
    }

    public PinProvider getPinProvider(String session) {
        PinProvider provider = sessionPinProviders.get(session);
        // Example: when only the default is set, getPinProvider("a") returns the default provider.
        if (provider == null) {
            return sessionPinProviders.get(DEFAULT_PROVIDER_NAME);
        } else {
            return provider;
        }
    }

    public void clearPinSession(String sessionId) {
        // Clears the default provider's PIN, not the PIN held by the removed session's provider.
        getDefault().clearPin();
        sessionPinProviders.remove(sessionId);
        sessionPins.remove(sessionId);
    }

    public void setPinForSession(String session, char[] pin) {
        // Stores the caller's array itself, so any later change the caller makes to it shows up
        // here.
        sessionPins.put(session, pin);
    }

    public char[] getPinForSesssion(String session) {
        return sessionPins.get(session);
    }

}
