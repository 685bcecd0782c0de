/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Session: a Cryptoki session (login, PINs, objects, RSA operations). */
package iaik.pkcs.pkcs11;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKS_RO_USER_FUNCTIONS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKS_RW_USER_FUNCTIONS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKU_SO;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKU_USER;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;

public class Session {

    private final PKCS11 pkcs11;
    private final long handle;
    private boolean closed;

    Session(PKCS11 pkcs11, long handle) {
        this.pkcs11 = pkcs11;
        this.handle = handle;
    }

    public void login(boolean userType, char[] pin) throws TokenException {
        TokenException.Action login = () -> pkcs11.C_Login(handle, userType ? CKU_USER : CKU_SO, pin, true);
        try {
            TokenException.run(login);
        } catch (TokenException e) {
            // The login state belongs to the application, not the session: another (maybe forgotten) session holds it.
            // Log out and log in again, so that the PIN given here is always checked.
            if (!"CKR_USER_ALREADY_LOGGED_IN".equals(e.getMessage())
                    && !"CKR_USER_ANOTHER_ALREADY_LOGGED_IN".equals(e.getMessage())) {
                throw e;
            }
            // Unlike the IAIK wrapper, whose login passes any C_Login error on to the caller, this
            // stub logs out and tries once more on these two codes, and throws if the second
            // attempt also fails.
            logout();
            TokenException.run(login);
        }
    }

    public void logout() throws TokenException {
        TokenException.run(() -> pkcs11.C_Logout(handle));
    }

    public boolean isUserLoggedIn() throws TokenException {
        long state = TokenException.call(() -> pkcs11.C_GetSessionInfo(handle)).state;
        return state == CKS_RO_USER_FUNCTIONS || state == CKS_RW_USER_FUNCTIONS;
    }

    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        TokenException.run(() -> pkcs11.C_SetPIN(handle, oldPin, newPin, true));
    }

    public void initPIN(char[] pin) throws TokenException {
        TokenException.run(() -> pkcs11.C_InitPIN(handle, pin, true));
    }

    public void closeSession() throws TokenException {
        closed = true;
        TokenException.run(() -> pkcs11.C_CloseSession(handle));
    }

    public boolean isClosed() {
        return closed;
    }

    public void createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        TokenException.call(() -> pkcs11.C_CreateObject(handle, template.getSetAttributes(), true));
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        // Handles may not outlive a logout (SoftHSM drops those of private objects): find the object again by its attributes.
        findObjectsInit(object);
        long[] found = TokenException.call(() -> pkcs11.C_FindObjects(handle, 1));
        findObjectsFinal();
        // The IAIK wrapper destroys an object by its stored handle alone, while this stub first
        // searches with every set attribute, destroys the first match, and uses the stored handle
        // only when the search finds nothing.
        long objectHandle = found.length > 0 ? found[0] : object.getObjectHandle();
        TokenException.run(() -> pkcs11.C_DestroyObject(handle, objectHandle));
    }

    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        CK_ATTRIBUTE[] attributes = template == null ? new CK_ATTRIBUTE[0] : template.getSetAttributes();
        TokenException.run(() -> pkcs11.C_FindObjectsInit(handle, attributes, true));
    }

    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        long[] found = TokenException.call(() -> pkcs11.C_FindObjects(handle, maxObjectCount));
        iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[found.length];
        for (int i = 0; i < found.length; i++) {
            long objectHandle = found[i];
            objects[i] = TokenException.call(() -> iaik.pkcs.pkcs11.objects.Object.getInstance(pkcs11, handle, objectHandle));
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        TokenException.run(() -> pkcs11.C_FindObjectsFinal(handle));
    }

    public byte[] sign(Mechanism mechanism, Key key, byte[] data) throws TokenException {
        return TokenException.call(() -> {
            pkcs11.C_SignInit(handle, ckMechanism(mechanism), key.getObjectHandle(), true);
            return pkcs11.C_Sign(handle, data);
        });
    }

    public byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws TokenException {
        return TokenException.call(() -> {
            pkcs11.C_DecryptInit(handle, ckMechanism(mechanism), key.getObjectHandle(), true);
            return pkcs11.C_Decrypt(handle, data);
        });
    }

    /**
     * Only the mechanism code goes into the CK_MECHANISM here, with no parameter, whereas the IAIK
     * wrapper also passes any parameters set on the Mechanism.
     */
    private static CK_MECHANISM ckMechanism(Mechanism mechanism) {
        CK_MECHANISM ckMechanism = new CK_MECHANISM();
        ckMechanism.mechanism = mechanism.code;
        return ckMechanism;
    }
}
