/* Stand-in for IAIK-JCE iaik.x509.extensions.KeyUsage: the key usage extension on BouncyCastle's KeyUsage. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import org.bouncycastle.asn1.ASN1BitString;

public class KeyUsage extends V3Extension {
    public static final ObjectID oid = new ObjectID("2.5.29.15");

    // usage: bit i set = named bit i of the extension (1 digitalSignature, 2 nonRepudiation, 4 keyEncipherment, ...)
    public KeyUsage(int usage) {
        this(new org.bouncycastle.asn1.x509.KeyUsage(toBitStringInt(usage)));
    }

    public KeyUsage(org.bouncycastle.asn1.x509.KeyUsage keyUsage) {
        super(keyUsage);
    }

    // BouncyCastle numbers the bits from the high bit of each byte
    private static int toBitStringInt(int usage) {
        int bits = 0;
        for (int i = 0; i < 9; i++) {
            if ((usage >> i & 1) != 0) {
                bits |= (0x80 >> (i % 8)) << (8 * (i / 8));
            }
        }
        return bits;
    }

    public int get() {
        byte[] b = ASN1BitString.getInstance(value.toASN1Primitive()).getBytes();
        int usage = 0;
        for (int i = 0; i < b.length * 8; i++) {
            if ((b[i / 8] >> (7 - i % 8) & 1) != 0) {
                usage |= 1 << i;
            }
        }
        return usage;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }
}
