package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.TokenException;

import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.results.IsCardPresentResult;

/**
 * This class allows for checking of the card presence and readability.
 * <ul>
 * <li>The card presence is determined by the driver.
 * <li>The readability is assessed only once per reader, by trying to read the
 * token information; the fact that the card is inserted does not mean that
 * it can be read by the PKCS#11 driver.
 * </ul>
 */
public class CheckCardPresentWorker extends PKCS11Worker<IsCardPresentResult> {

    private static final Logger logger = Logger.getLogger(CheckCardPresentWorker.class.getName());

    public CheckCardPresentWorker(CardReader reader) {
        super(reader);
    }

    @Override
    public IsCardPresentResult call() throws OperationFailedException, InvalidPinException {
        // Starts as true so that when the slot query fails with CKR_CRYPTOKI_NOT_INITIALIZED, the
        // method goes on as if a card were present.
        boolean cardPresent = true;
        try {
            cardPresent = reader.getSlot().getSlotInfo().isTokenPresent();
            if (!cardPresent) {
                //There is no token inserted 
                return new IsCardPresentResult(cardPresent);
            }

        } catch (TokenException ex) {
            // The error text is compared exactly. An invalid slot id is reported as no card rather
            // than as a failure.
            if (ex.getMessage().equals("CKR_SLOT_ID_INVALID")) {
                //There is no token inserted 
                return new IsCardPresentResult(false);
            }
            // Every token error other than the not-initialized one is passed to the caller. The
            // not-initialized one falls through to the readability check.
            if (!ex.getMessage().equals("CKR_CRYPTOKI_NOT_INITIALIZED")) {
                //The exception is thrown to the caller.
                throw new OperationFailedException(ex);
            }
        }
        //There is a token inserted.
        if (reader.getReadable() == null) {
            /* We try to read the information on the card
             to see if it is readable
            */
            try {
                // The readability probe runs only while getReadable() is null. Once true or false
                // is stored, later calls for this reader skip it until something resets the flag.
                logger.log(Level.INFO, "Check if card is readable by the driver {0}", reader.getName());
                Card card = new Card(reader.getSlot().getToken());
                card.setReader(reader);
                card.readTokenInfo();
                // The card is attached to the reader only after readTokenInfo succeeded, so a
                // reader never holds a card whose token info could not be read.
                reader.setCard(card);
                reader.setReadable(true);
                logger.log(Level.INFO, "Card is readable by the driver {0}", reader.getName());
            } catch (InvalidCardException ex) {
                // Storing false stops the probe from being repeated. The card is still reported as
                // present.
                reader.setReadable(false);
                logger.log(Level.FINE, "The card cannot be read");
            } catch (TokenException ex) {
                reader.setReadable(false);
                logger.log(Level.FINE, "The card cannot be read");
            }
        }
        // The result reports presence only. Callers must ask the reader for readability.
        return new IsCardPresentResult(cardPresent);
    }
}
