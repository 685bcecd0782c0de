/*
 * Represents one PKCS#11 slot reached through a CardSelector, plus the card assigned to it, if
 * any. Slot info and the security provider are created on first use and then cached. Presence
 * checks run as CheckCardPresentWorker jobs on the shared "PKCS11" scheduler and are waited for,
 * so they take turns with other work on that scheduler. The card is handed out only once the
 * readable flag has been set to true.
 */
package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.Security;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.CheckCardPresentWorker;
import md.cts.pkcs11.providers.workers.results.IsCardPresentResult;

public class CardReader {

    private static final Logger logger = Logger.getLogger(CardReader.class.getName());
    private Slot slot;
    private SlotInfo info = null;
    private IAIKPkcs11 provider;
    private CardSelector selector;
    private Card card = null;
    /**
     * Has three states: null means not yet determined, then true or false once setReadable is
     * called.
     */
    private Boolean readable = null;

    public CardReader(Slot slot, CardSelector selector) {
        this.slot = slot;
        this.selector = selector;
    }

    private SlotInfo getSlotInfo() {
        if (info == null) {
            try {
                // Read once. A failure leaves info null, and the next call tries again.
                info = slot.getSlotInfo();
            } catch (TokenException ex) {
                Logger.getLogger(CardReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return info;
    }

    public Boolean getReadable() {
        return readable;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public boolean checkCardPresent() {
        CheckCardPresentWorker worker = new CheckCardPresentWorker(this);

        // Looked up by name, so every reader shares the one "PKCS11" scheduler and its single
        // thread.
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String session = scheduler.scheduleWorker(worker);
        try {
            // Blocks until the worker finishes; the exceptions below are only logged.
            IsCardPresentResult cardPresent = scheduler.getResult(session, IsCardPresentResult.class);
            return cardPresent.isCardPresent();
        } catch (OperationFailedException ex) {
            logger.log(Level.WARNING, "Reading card present failed OperationFailedException", ex);
        } catch (InvalidPinException ex) {
            logger.log(Level.WARNING, "Reading card present failed InvalidPinException", ex);
        } catch (ClassCastException ex) {
            logger.log(Level.WARNING, "Reading card present failed ClassCastException", ex);
        }
        //in case of an exception assume the card is present
        return true;
    }

    public IAIKPkcs11 getProvider() {
        if (provider == null) {
            Properties providerConfig = selector.getProviderConfig();
            // The slot id binds the provider to this reader's slot. The provider is then
            // registered with java.security.Security and reused on later calls.
            providerConfig.setProperty("SLOT_ID", Long.toString(slot.getSlotID()));
            provider = new IAIKPkcs11(providerConfig);
            Security.addProvider(provider);
        }
        return provider;
    }

    public String getName() {
        StringBuilder cardName = new StringBuilder();
        if (getSlotInfo() != null) {
            // info was filled by getSlotInfo just above. For example, a slot described as "Reader
            // 0" with a card labelled "ID" gives "Reader 0(ID)".
            cardName.append(info.getSlotDescription().trim());
            if (card != null) {
                cardName.append("(").append(card.getName()).append(")");
            }
        } else {
            cardName.append("[No name]");
        }
        return cardName.toString();
    }

    public Card getCard() {
        // A null or false readable flag hides the stored card, so callers get null until the card
        // is known to be readable.
        if (readable != null && readable) {
            return card;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CardReader other = (CardReader) obj;
        // Two readers are equal when their slots and the slots' modules are equal. A reader whose
        // own slot or module is null is never equal to another.
        if (this.slot == null || this.slot.getModule() == null || (!this.slot.equals(other.slot)) || (!this.slot.getModule().equals(other.slot.getModule()))) {
            return false;
        }
        return true;
    }

    public String getId() {
        // For example, selector id "A" and slot id 2 give "A-2". This is the key under which
        // CardReaderManager stores the reader.
        return selector.getId() + "-" + this.slot.getSlotID();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Combines the same slot and module that equals compares, so equal readers hash alike: 47
        // * 7 plus the sum of both hash codes.
        hash = 47 * hash + (this.slot.hashCode() + this.slot.getModule().hashCode());
        return hash;
    }

    public Slot getSlot() {
        return slot;
    }

    public void close() {
        // Closes the selector this reader came from and forgets the card.
        selector.close();
        card = null;
    }

    public CardSelector getSelector() {
        return selector;
    }
}
