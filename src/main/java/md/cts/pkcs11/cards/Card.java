/*
 * Wraps one PKCS#11 token and a cached copy of its token info, which readTokenInfo and refreshCard
 * reload from the token. The name, serial, version and memory getters read only that cached copy,
 * so one of those two methods has to run first. Until then the string getters return a placeholder
 * and the memory getters throw InvalidCardException. The PIN and PUK methods open a read-write
 * session, run the change, and turn the token's error message into InvalidPinException,
 * PinLockedException or a general failure.
 */
package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.exceptions.InvalidCardException;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;

public class Card {

    private Token token = null;
    /**
     * Cached token info. It stays null until readTokenInfo or refreshCard succeeds and is left
     * unchanged when a later read fails.
     */
    private TokenInfo info = null;
    /**
     * Set from outside through setReader; getId relies on it.
     */
    private CardReader reader = null;
    private static final Logger logger = Logger.getLogger(Card.class.getName());

    public Card(Token token) throws InvalidCardException {
        this.token = token;
    }

    public CardReader getReader() {
        return reader;
    }

    public void setReader(CardReader reader) {
        this.reader = reader;
    }

    public final void readTokenInfo() throws InvalidCardException {
        logger.log(Level.INFO, "Reading token info");
        try {
            info = token.getTokenInfo();
        } catch (TokenException ex) {
            throw new InvalidCardException("Card information cannot be read", ex);
        }
    }

    /**
     * Does the same read as readTokenInfo, but a failure is only logged and the previous info is
     * kept.
     */
    public void refreshCard() {
        try {
            info = token.getTokenInfo();
        } catch (TokenException ex) {
            Logger.getLogger(Card.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String getCardVersion() {
        if (info != null) {
            return info.getHardwareVersion().toString().trim();
        } else {
            return "[No card present]";
        }
    }

    public boolean isPinLastAtempt() {
        logger.log(Level.INFO, "Check if it is pin last try");
        try {
            // The final-try flag can change after every attempt, so the info is reread here. If
            // the read fails, the flag comes from the info cached earlier.
            readTokenInfo();
        } catch (InvalidCardException ex) {
            Logger.getLogger(Card.class.getName()).log(Level.SEVERE, null, ex);
        }
        return info.isUserPinFinalTry();
    }

    public boolean isPukLastAtempt() {
        logger.log(Level.INFO, "Check if is PUK last attempt");
        try {
            readTokenInfo();
        } catch (InvalidCardException ex) {
            Logger.getLogger(Card.class.getName()).log(Level.SEVERE, null, ex);
        }
        return info.isSoPinFinalTry();
    }

    public boolean isPinLocked() {
        // Uses the cached info without rereading it, unlike isPinLastAtempt.
        logger.log(Level.INFO, "Check if PIN is locked", info.isUserPinLocked());
        return info.isUserPinLocked();
    }

    public boolean isPukLocked() {
        logger.log(Level.INFO, "Check if PUK is locked", info.isSoPinLocked());
        return info.isSoPinLocked();
    }

    public String getName() {
        if (info != null && info.getLabel() != null) {
            return info.getLabel().trim();
        } else {
            return "[No card present]";
        }
    }

    public String getSerialNumber() {
        if (info != null) {
            return info.getSerialNumber().trim();
        } else {
            return "[No card present]";
        }
    }

    public boolean isTokenInitialized() throws InvalidCardException {
        logger.log(Level.INFO, "Check if card is initialized");
        // Info is read only when nothing is cached yet; a cached copy is reused as it is.
        if (info == null) {
            readTokenInfo();
        }
        return info.isTokenInitialized();
    }

    public long getTotalPrivateMemory() throws InvalidCardException {
        if (info != null) {
            return info.getTotalPrivateMemory();
        } else {
            throw new InvalidCardException();
        }
    }

    public long getFreePrivateMemory() throws InvalidCardException {
        if (info != null) {
            return info.getFreePrivateMemory();
        } else {
            throw new InvalidCardException();
        }
    }

    public long getTotalPublicMemory() throws InvalidCardException {
        if (info != null) {
            return info.getTotalPublicMemory();
        } else {
            throw new InvalidCardException();
        }
    }

    public long getFreePublicMemory() throws InvalidCardException {
        if (info != null) {
            return info.getFreePublicMemory();
        } else {
            throw new InvalidCardException();
        }
    }

    public void changePin(char[] oldPin, char[] newPin) throws InvalidPinException, PinLockedException, Exception {
        try {
            Session s = token.openSession(true, true, null, null);
            // No login comes first, so under PKCS#11 C_SetPIN changes the normal user's PIN,
            // checking oldPin against the current one.
            s.setPIN(oldPin, newPin);
            s.closeSession();
        } catch (TokenException ex) {
            // Failures are told apart by the exception's message text. A wrong old PIN becomes
            // InvalidPinException and a blocked PIN becomes PinLockedException. A new PIN of
            // unsupported length, like any other code, becomes a plain Exception.
            if (ex.getMessage().equals("CKR_PIN_INCORRECT")) {
                throw new InvalidPinException(ex);
            } else if (ex.getMessage().equals("CKR_PIN_LOCKED")) {
                throw new PinLockedException(ex);
            } else if (ex.getMessage().equals("CKR_PIN_LEN_RANGE")) {
                throw new Exception(ex);
            } else {
                System.out.println("Exception:" + ex.getMessage());
                Logger.getLogger(Card.class.getName()).log(Level.SEVERE, null, ex);
                throw new Exception(ex);
            }
        }
    }

    public void changePuk(char[] oldPuk, char[] newPuk) throws InvalidPinException, PinLockedException, OperationFailedException {
        try {
            Session s = token.openSession(true, true, null, null);
            // login(false, …) logs in as security officer, so the following setPIN changes the
            // security officer's PIN, the PUK, rather than the user PIN.
            s.login(false, oldPuk);
            s.setPIN(oldPuk, newPuk);
            s.logout();
            s.closeSession();
        } catch (TokenException ex) {
            if (ex.getMessage().equals("CKR_PIN_INCORRECT")) {
                throw new InvalidPinException(ex);
            } else if (ex.getMessage().equals("CKR_PIN_LOCKED")) {
                throw new PinLockedException(ex);
            } else {
                System.out.println("Exception:" + ex.getMessage());
                Logger.getLogger(Card.class.getName()).log(Level.SEVERE, null, ex);
                throw new OperationFailedException(ex);
            }
        }
    }

    public void resetPin(char[] puk, char[] pin) throws InvalidPinException, PinLockedException, Exception {
        try {
            // On connected card security officer has to be logged in to set a PIN   
            token.closeAllSessions();
            Session s = token.openSession(true, true, null, null);
            s.login(false, puk);
            // initPIN runs in the security officer session and sets the user PIN to the new value
            // without needing the old one.
            s.initPIN(pin);
            s.logout();
            s.closeSession();
        } catch (TokenException ex) {

            if (ex.getMessage().equals("CKR_PIN_INCORRECT")) {
                throw new InvalidPinException(ex);
            } else if (ex.getMessage().equals("CKR_PIN_LOCKED")) {
                throw new PinLockedException(ex);
            } else if (ex.getMessage().equals("CKR_PIN_LEN_RANGE")) {
                throw new Exception(ex);
            } else {
                System.out.println("Exception:" + ex.getMessage());
                Logger.getLogger(Card.class.getName()).log(Level.SEVERE, null, ex);
                throw new Exception(ex);
            }
        }
    }

    public void resetCard(char[] pin, String cardName) throws InvalidPinException, OperationFailedException {
        try {
            // PKCS#11 refuses to initialize a token while sessions are open, so all are closed
            // first. initToken then reinitializes the token with pin as the security officer PIN
            // and cardName as the new label.
            token.closeAllSessions();
            token.initToken(pin, cardName);
        } catch (TokenException ex) {
            if (ex.getMessage().equals("CKR_PIN_INCORRECT")) {
                throw new InvalidPinException(ex);
            } else {
                Logger.getLogger(Card.class.getName()).log(Level.SEVERE, null, ex);
                throw new OperationFailedException(ex);
            }
        }

    }

    /**
     * Delegates to the reader, so setReader must have been called first.
     */
    public String getId() {
        return reader.getId();
    }

    public TokenInfo getInfo() {
        return info;
    }

    public Token getToken() {
        return token;
    }
}
