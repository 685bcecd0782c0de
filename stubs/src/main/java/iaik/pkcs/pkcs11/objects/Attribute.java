/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.Attribute: one CKA_ type and its value (null when not present). */
package iaik.pkcs.pkcs11.objects;

class Attribute {

    final long type;
    java.lang.Object value;

    Attribute(long type) {
        this.type = type;
    }
}
