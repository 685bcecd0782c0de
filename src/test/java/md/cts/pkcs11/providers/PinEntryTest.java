/*
 * Tests the sources of PINs used by the PKCS#11 provider. These are the Swing PIN dialog, a
 * provider that gives its PIN only once, the distributor that maps session names to providers with
 * a fallback, and a helper that logs the user in on the card and out again. getNextPin on the
 * dialog blocks until a button is pressed, so it runs on another thread while the test thread
 * drives the dialog through the Gui helpers.
 */
package md.cts.pkcs11.providers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;

import md.cts.Gui;
import md.cts.TestEnvironment;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.pkcs11.providers.pin_providers.EmptyPinProvider;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.NoMoreAttemptsException;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.pin_providers.PinDistributor;
import md.cts.pkcs11.providers.pin_providers.PinProvider;
import md.cts.pkcs11.providers.pin_providers.SingleTimePinProvider;

import org.junit.jupiter.api.Test;

class PinEntryTest {

    @Test
    void dialogReturnsTypedPinOnOkAndGivesUpOnCancel() throws Exception {
        EnterPinDialog dialog = new EnterPinDialog("Test requester");
        // The blocking call runs on a pool thread; the checked exception is wrapped because
        // supplyAsync takes a Supplier.
        CompletableFuture<char[]> pin = CompletableFuture.supplyAsync(() -> {
            try {
                return dialog.getNextPin();
            } catch (NoMoreAttemptsException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Waiting for the frame ensures the password field exists before text is typed into it.
        Gui.waitForFrame(EnterPinDialog.class);
        Gui.find(dialog, JPasswordField.class, f -> true).setText("4321");
        Gui.click(dialog, "OK");
        // The 30-second limit makes a dialog that never returns fail the test instead of hanging
        // it.
        assertArrayEquals("4321".toCharArray(), pin.get(30, TimeUnit.SECONDS));

        CompletableFuture<char[]> cancelled = CompletableFuture.supplyAsync(() -> {
            try {
                // Cancel must end this call either with NoMoreAttemptsException, mapped to null
                // here, or by returning null; either way the future yields null.
                return dialog.getNextPin(true);
            } catch (NoMoreAttemptsException ex) {
                return null;
            }
        });
        Gui.waitForFrame(EnterPinDialog.class);
        Gui.click(dialog, "Cancel");
        assertSame(null, cancelled.get(30, TimeUnit.SECONDS));
    }

    @Test
    void singleTimeProviderGivesThePinOnce() throws Exception {
        PinProvider provider = new SingleTimePinProvider("1234");
        assertArrayEquals("1234".toCharArray(), provider.getNextPin());
        // The second request finds the single PIN used up, and a provider built with null has no
        // PIN even for its first request.
        assertThrows(NoMoreAttemptsException.class, provider::getNextPin);
        assertThrows(NoMoreAttemptsException.class, () -> new SingleTimePinProvider(null).getNextPin());
    }

    @Test
    void distributorFallsBackToDefaultAndForgetsClearedSessions() {
        PinProvider fallback = new EmptyPinProvider();
        PinProvider session = new SingleTimePinProvider("1");
        PinDistributor distributor = new PinDistributor(fallback);
        distributor.setPinProviderForSession("s1", session);
        distributor.setPinForSession("s1", "1".toCharArray());
        assertSame(session, distributor.getPinProvider("s1"));
        assertSame(fallback, distributor.getPinProvider("unknown"));
        // The session name "default provider session" is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> distributor.setPinProviderForSession("default provider session", session));
        // Clearing a session drops both its provider and its stored PIN, so the next lookups fall
        // back to the default and to null.
        distributor.clearPinSession("s1");
        assertSame(fallback, distributor.getPinProvider("s1"));
        assertSame(null, distributor.getPinForSesssion("s1"));
        // EmptyPinProvider never yields a PIN, so even its first request throws.
        assertThrows(NoMoreAttemptsException.class, fallback::getNextPin);
    }

    @Test
    void cardLoginEndsWithLogout() throws Exception {
        // The token manager comes from the IAIK provider registered under the signer certificate's
        // provider id, which is the card holding the test key.
        TokenManager tokens = ((IAIKPkcs11) SecurityOperationsProviderManager.getProvider(TestEnvironment.signer().getProviderId())
                .getProvider()).getTokenManager();
        PKCS11PinProvider login = new PKCS11PinProvider(TestEnvironment.PIN, new EmptyPinProvider(), "logout");
        // Logging in on one session shows in a second session of the same token, because under
        // PKCS#11 the login state is shared by all sessions of a token; logout must clear it there
        // too.
        login.loginUser(tokens, null, null);
        Session other = tokens.getSession(true);
        assertTrue(other.isUserLoggedIn());
        login.logout();
        assertFalse(other.isUserLoggedIn());
        // The borrowed session is handed back to the token manager.
        tokens.disposeSession(other);
    }
}
