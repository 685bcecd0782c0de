/*
 * Contract for a source of card events: observers register and unregister, and
 * notifyCardActionObservers delivers a CardReaderEvent to them.
 */
package md.cts.pkcs11.cards.subjects;

import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;

public interface CardActionSubject {

    public void registerCardActionObserver(CardActionObserver obs);

    public void removeCardActionObserver(CardActionObserver obs);

    public void notifyCardActionObservers(CardReaderEvent evt);

}
