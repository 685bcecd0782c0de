/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Slot: a slot id of a module; equal by module and id. */
package iaik.pkcs.pkcs11;

import java.util.Objects;

public class Slot {

    final Module module;
    final long slotId;

    Slot(Module module, long slotId) {
        this.module = module;
        this.slotId = slotId;
    }

    public Module getModule() {
        return module;
    }

    public long getSlotID() {
        return slotId;
    }

    public SlotInfo getSlotInfo() throws TokenException {
        return new SlotInfo(TokenException.call(() -> module.pkcs11.C_GetSlotInfo(slotId)));
    }

    public Token getToken() throws TokenException {
        return getSlotInfo().isTokenPresent() ? new Token(this) : null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Slot && ((Slot) obj).module == module && ((Slot) obj).slotId == slotId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, slotId);
    }
}
