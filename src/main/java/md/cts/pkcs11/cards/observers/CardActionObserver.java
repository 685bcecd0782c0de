/*
 * Callback that receives a CardReaderEvent when a card is inserted or removed.
 */
package md.cts.pkcs11.cards.observers;

public interface CardActionObserver {

    public void onCardAction(CardReaderEvent evt);
}
