/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.MechanismInfo: the CK_MECHANISM_INFO flags. */
package iaik.pkcs.pkcs11;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_DECRYPT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_DERIVE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_SIGN;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_SIGN_RECOVER;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_UNWRAP;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM_INFO;

public class MechanismInfo {

    private final long flags;

    MechanismInfo(CK_MECHANISM_INFO info) {
        this.flags = info.flags;
    }

    public boolean isDecrypt() {
        return (flags & CKF_DECRYPT) != 0;
    }

    public boolean isSign() {
        return (flags & CKF_SIGN) != 0;
    }

    public boolean isSignRecover() {
        return (flags & CKF_SIGN_RECOVER) != 0;
    }

    public boolean isDerive() {
        return (flags & CKF_DERIVE) != 0;
    }

    public boolean isUnwrap() {
        return (flags & CKF_UNWRAP) != 0;
    }
}
