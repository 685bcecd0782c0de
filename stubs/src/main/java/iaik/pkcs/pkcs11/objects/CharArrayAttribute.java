/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.CharArrayAttribute: toString() is the text value. */
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {

    CharArrayAttribute(long type) {
        super(type);
    }

    public void setCharArrayValue(char[] charArrayValue) {
        value = charArrayValue;
    }

    @Override
    public String toString() {
        return value == null ? "<NULL_PTR>" : new String((char[]) value);
    }
}
