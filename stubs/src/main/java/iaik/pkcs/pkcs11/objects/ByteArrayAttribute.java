/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.ByteArrayAttribute. */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

    ByteArrayAttribute(long type) {
        super(type);
    }

    public void setByteArrayValue(byte[] byteArrayValue) {
        value = byteArrayValue;
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }
}
