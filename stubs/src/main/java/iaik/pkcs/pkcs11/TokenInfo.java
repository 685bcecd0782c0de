/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.TokenInfo: the token's CK_TOKEN_INFO. */
package iaik.pkcs.pkcs11;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_SO_PIN_FINAL_TRY;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_SO_PIN_LOCKED;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_INITIALIZED;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_USER_PIN_FINAL_TRY;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_USER_PIN_LOCKED;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;

public class TokenInfo {

    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    public String getLabel() {
        return new String(info.label);
    }

    public String getSerialNumber() {
        return new String(info.serialNumber);
    }

    public Version getHardwareVersion() {
        return new Version(info.hardwareVersion);
    }

    public boolean isTokenInitialized() {
        return (info.flags & CKF_TOKEN_INITIALIZED) != 0;
    }

    public boolean isUserPinFinalTry() {
        return (info.flags & CKF_USER_PIN_FINAL_TRY) != 0;
    }

    public boolean isUserPinLocked() {
        return (info.flags & CKF_USER_PIN_LOCKED) != 0;
    }

    public boolean isSoPinFinalTry() {
        return (info.flags & CKF_SO_PIN_FINAL_TRY) != 0;
    }

    public boolean isSoPinLocked() {
        return (info.flags & CKF_SO_PIN_LOCKED) != 0;
    }

    public long getTotalPublicMemory() {
        return info.ulTotalPublicMemory;
    }

    public long getFreePublicMemory() {
        return info.ulFreePublicMemory;
    }

    public long getTotalPrivateMemory() {
        return info.ulTotalPrivateMemory;
    }

    public long getFreePrivateMemory() {
        return info.ulFreePrivateMemory;
    }
}
