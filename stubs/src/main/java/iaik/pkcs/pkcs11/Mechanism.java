/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.Mechanism: a CKM_ code, equal by code. */
package iaik.pkcs.pkcs11;

public class Mechanism {

    final long code;

    private Mechanism(long code) {
        this.code = code;
    }

    public static Mechanism get(long mechanismCode) {
        return new Mechanism(mechanismCode);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Mechanism && ((Mechanism) obj).code == code;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(code);
    }
}
