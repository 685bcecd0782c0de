/*
 * Checks the card reader manager singleton against the shared test token from TestEnvironment. It
 * verifies that readers can be found by id and that insertion and removal are announced as events
 * recorded in TestEnvironment.EVENTS. It also checks that a refresh rebuilds a reader that was
 * removed. Both tests work on the same singleton, so the reader removed in the second test is
 * restored by the refresh before that test ends.
 */
package md.cts.pkcs11.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import md.cts.TestEnvironment;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.cards.observers.CardReaderEvent.Action;

import org.junit.jupiter.api.Test;

class CardReaderManagerTest {

    /**
     * Matches the action and the very same reader object by reference, so a reader rebuilt by a
     * refresh needs an INSERTED event of its own.
     */
    private static boolean announced(Action action, CardReader reader) {
        return TestEnvironment.EVENTS.stream().anyMatch(e -> e.getAction() == action && e.getReader() == reader);
    }

    @Test
    void loadedDriverListsTheTokenAsAnAnnouncedCard() throws Exception {
        CardReader reader = TestEnvironment.card();
        CardReaderManager manager = CardReaderManager.getInstance();
        assertEquals(TestEnvironment.LABEL, reader.getCard().getName());
        assertSame(reader, manager.getReader(reader.getId()));
        assertTrue(announced(Action.INSERTED, reader));
        // Loading a module the manager already holds hands back the reader's existing selector
        // instead of a new one.
        assertSame(reader.getSelector(), manager.loadDriver(TestEnvironment.MODULE));
        // the module is already initialised by the manager's selector
        assertTrue(new CardSelector(TestEnvironment.MODULE).getAllReaders().contains(reader));
        // A module path that does not exist yields null rather than an exception.
        assertNull(manager.loadDriver(new File(TestEnvironment.TARGET, "missing-pkcs11.so").getPath()));
    }

    @Test
    void removedCardIsAnnouncedAndFoundAgainOnRefresh() throws Exception {
        CardReader shared = TestEnvironment.card();
        CardReaderManager manager = CardReaderManager.getInstance();
        // SoftHSM tokens never leave their slot: remove the other (blank) one as the remove monitor does
        CardReader other = manager.getReaders().stream().filter(r -> !r.equals(shared)).findFirst().orElseThrow();
        manager.removeCard(other);
        assertNull(manager.getReader(other.getId()));
        assertTrue(announced(Action.REMOVED, other));

        manager.refreshCardReaders();
        CardReader back = manager.getReader(other.getId());
        assertNotNull(back);
        // The refreshed reader keeps the old id but is a new object, which is why its announcement
        // is checked against back and not other.
        assertNotSame(other, back);
        assertTrue(announced(Action.INSERTED, back));
        // The shared reader, never removed, keeps its identity through the refresh.
        assertSame(shared, manager.getReader(shared.getId()));
    }
}
