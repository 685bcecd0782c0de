/*
 * Value object pairing a CardReader with an INSERTED or REMOVED action; it has no setters, so both
 * values are fixed at construction.
 */
package md.cts.pkcs11.cards.observers;

import md.cts.pkcs11.cards.CardReader;

public class CardReaderEvent {

    public enum Action {

        REMOVED, INSERTED
    };

    private CardReader reader;

    private Action action;

    public CardReaderEvent(CardReader reader, Action action) {
        this.reader = reader;
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public CardReader getReader() {
        return reader;
    }
}
