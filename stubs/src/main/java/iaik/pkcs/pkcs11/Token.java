/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Token: the token in a slot (sessions, PIN and token initialisation, mechanisms). */
package iaik.pkcs.pkcs11;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;

import iaik.pkcs.pkcs11.wrapper.PKCS11;

import java.util.Arrays;

public class Token {

    final Slot slot;

    Token(Slot slot) {
        this.slot = slot;
    }

    private PKCS11 pkcs11() {
        return slot.module.pkcs11;
    }

    public TokenInfo getTokenInfo() throws TokenException {
        return new TokenInfo(TokenException.call(() -> pkcs11().C_GetTokenInfo(slot.slotId)));
    }

    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
            throws TokenException {
        long flags = (serialSession ? CKF_SERIAL_SESSION : 0) | (rwSession ? CKF_RW_SESSION : 0);
        // The notify argument is ignored and null goes to C_OpenSession, so no callback is
        // registered, unlike the IAIK wrapper, which passes a given Notify on.
        return new Session(pkcs11(), TokenException.call(() -> pkcs11().C_OpenSession(slot.slotId, flags, application, null)));
    }

    public void closeAllSessions() throws TokenException {
        TokenException.run(() -> pkcs11().C_CloseAllSessions(slot.slotId));
    }

    public void initToken(char[] pin, String label) throws TokenException {
        // CK_TOKEN_INFO labels are 32 characters padded with blanks
        char[] paddedLabel = new char[32];
        Arrays.fill(paddedLabel, ' ');
        label.getChars(0, Math.min(label.length(), paddedLabel.length), paddedLabel, 0);
        TokenException.run(() -> pkcs11().C_InitToken(slot.slotId, pin, paddedLabel, true));
    }

    public Mechanism[] getMechanismList() throws TokenException {
        return Arrays.stream(TokenException.call(() -> pkcs11().C_GetMechanismList(slot.slotId)))
                .mapToObj(Mechanism::get).toArray(Mechanism[]::new);
    }

    public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
        return new MechanismInfo(TokenException.call(() -> pkcs11().C_GetMechanismInfo(slot.slotId, mechanism.code)));
    }
}
