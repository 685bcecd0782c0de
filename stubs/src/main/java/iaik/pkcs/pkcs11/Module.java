/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Module: one loaded Cryptoki library, driven through ipkcs11wrapper's JNI PKCS11. */
package iaik.pkcs.pkcs11;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_OS_LOCKING_OK;

import iaik.pkcs.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import iaik.pkcs.pkcs11.wrapper.PKCS11;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xipki.pkcs11.wrapper.PKCS11Module;

public class Module {

    private static final Map<String, Module> MODULES = new HashMap<>();
    final PKCS11 pkcs11;

    private Module(PKCS11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    // One instance per library path, so slots of the same library compare equal.
    public static synchronized Module getInstance(String pkcs11ModulePath) throws IOException {
        Module module = MODULES.get(pkcs11ModulePath);
        if (module == null) {
            module = new Module(PKCS11Module.getInstance(pkcs11ModulePath).getPKCS11Module());
            MODULES.put(pkcs11ModulePath, module);
        }
        return module;
    }

    /**
     * This stub ignores initArgs and always calls C_Initialize with arguments that only set
     * CKF_OS_LOCKING_OK, whereas IAIK's wrapper builds the arguments it passes from the ones
     * given.
     */
    public void initialize(Object initArgs) throws TokenException {
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        args.flags = CKF_OS_LOCKING_OK;
        TokenException.run(() -> pkcs11.C_Initialize(args, true));
    }

    public void finalize(Object args) throws TokenException {
        TokenException.run(() -> pkcs11.C_Finalize(args));
    }

    public Info getInfo() throws TokenException {
        return new Info(TokenException.call(pkcs11::C_GetInfo));
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        return Arrays.stream(TokenException.call(() -> pkcs11.C_GetSlotList(tokenPresent)))
                .mapToObj(id -> new Slot(this, id)).toArray(Slot[]::new);
    }
}
