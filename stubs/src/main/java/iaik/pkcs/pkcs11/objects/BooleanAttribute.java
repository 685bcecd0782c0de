/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.BooleanAttribute. */
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

    BooleanAttribute(long type) {
        super(type);
    }

    public void setBooleanValue(Boolean booleanValue) {
        value = booleanValue;
    }
}
