/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.SlotInfo: the slot's CK_SLOT_INFO. */
package iaik.pkcs.pkcs11;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_PRESENT;

import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;

public class SlotInfo {

    private final CK_SLOT_INFO info;

    SlotInfo(CK_SLOT_INFO info) {
        this.info = info;
    }

    public String getSlotDescription() {
        return new String(info.slotDescription);
    }

    public boolean isTokenPresent() {
        return (info.flags & CKF_TOKEN_PRESENT) != 0;
    }
}
