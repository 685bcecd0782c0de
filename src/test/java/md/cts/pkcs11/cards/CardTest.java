/*
 * Exercises card operations on the two software tokens: reading information and changing the user
 * PIN on the shared card, and initialising, setting PINs on and resetting the blank one. Both
 * tests change state that persists on the tokens. The first restores the original PIN in a finally
 * block so later tests can still log in. The second ends with the blank token re-initialised under
 * a new label and SO PIN, and with no user PIN.
 */
package md.cts.pkcs11.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import md.cts.TestEnvironment;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.junit.jupiter.api.Test;

class CardTest {

    @Test
    void sharedCardShowsItsInformationAndChangesItsPin() throws Exception {
        Card card = TestEnvironment.card().getCard();
        // Token information is reloaded before the getters are read, so they reflect the token's
        // current state.
        card.refreshCard();
        assertEquals(TestEnvironment.LABEL, card.getName());
        // The serial number must be sixteen lowercase hex digits and the version must have the
        // form major.minor; each value is passed as the failure message.
        assertTrue(card.getSerialNumber().matches("[0-9a-f]{16}"), card.getSerialNumber());
        assertTrue(card.getCardVersion().matches("\\d+\\.\\d+"), card.getCardVersion());
        // SoftHSM reports its memory as CK_UNAVAILABLE_INFORMATION
        assertEquals(-1L, card.getTotalPrivateMemory());
        assertEquals(-1L, card.getFreePublicMemory());
        assertTrue(card.isTokenInitialized());
        assertFalse(card.isPinLocked() || card.isPukLocked() || card.isPinLastAtempt());

        char[] other = "4321".toCharArray();
        // Once the PIN is changed, the original PIN is wrong, so repeating the same change must
        // fail as an invalid PIN.
        card.changePin(TestEnvironment.PIN, other);
        try {
            assertThrows(InvalidPinException.class, () -> card.changePin(TestEnvironment.PIN, other));
            // A two-digit new PIN is refused with some other exception, which keeps a length error
            // distinguishable from a wrong PIN.
            Exception tooShort = assertThrows(Exception.class, () -> card.changePin(other, "12".toCharArray()));
            assertFalse(tooShort instanceof InvalidPinException);
        } finally {
            // Restoring the PIN in finally keeps the shared card usable even if an assertion above
            // fails.
            card.changePin(other, TestEnvironment.PIN);
        }
    }

    @Test
    void blankCardIsInitialisedGivenPinsAndReset() throws Exception {
        TestEnvironment.card();
        // SoftHSM always offers one blank token; the manager lists it as a card
        Card card = CardReaderManager.getInstance().getReaders().stream().map(CardReader::getCard)
                .filter(c -> c != null && !c.getInfo().isTokenInitialized()).findFirst().orElseThrow();
        char[] so = TestEnvironment.SO_PIN;
        char[] newSo = "87654321".toCharArray();
        char[] pin = "1111".toCharArray();

        // a blank card has no PINs to change yet
        assertThrows(Exception.class, () -> card.changePin(pin, pin));
        // Only changePuk has to fail with OperationFailedException on a blank card; the other two
        // calls only need to throw.
        assertThrows(OperationFailedException.class, () -> card.changePuk(so, newSo));
        assertThrows(Exception.class, () -> card.resetPin(so, pin));
        // Initialising with the SO PIN sets the label that the refreshed card must then report.
        card.resetCard(so, "MoldSign second");
        card.refreshCard();
        assertEquals("MoldSign second", card.getName());
        assertTrue(card.isTokenInitialized());
        // The SO PIN sets the user PIN to 1111, and changing it to 2222 makes 1111 wrong for the
        // next call.
        card.resetPin(so, pin);
        card.changePin(pin, "2222".toCharArray());
        assertThrows(InvalidPinException.class, () -> card.changePin(pin, pin));

        assertThrows(InvalidPinException.class, () -> card.changePuk(newSo, newSo));
        // changePuk replaces the SO PIN, so from here on only newSo can reset the user PIN.
        card.changePuk(so, newSo);
        assertThrows(InvalidPinException.class, () -> card.resetPin(so, pin));
        card.resetPin(newSo, pin);
        // Setting the PIN to the same value it already has is accepted.
        card.changePin(pin, pin);

        // A reset with the outdated SO PIN fails as an invalid PIN and leaves the label unchanged.
        assertThrows(InvalidPinException.class, () -> card.resetCard(so, "MoldSign third"));
        // a session still open on the card, as the provider's pool keeps them, must not stop the reset
        card.getToken().openSession(true, true, null, null);
        card.resetCard(newSo, "MoldSign third");
        card.refreshCard();
        assertEquals("MoldSign third", card.getName());
        // re-initialised: the user PIN is gone
        assertThrows(InvalidPinException.class, () -> card.changePin(pin, pin));
    }
}
