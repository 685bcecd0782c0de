/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.Key: common key attributes. */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_DERIVE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_KEY_TYPE;

public class Key extends Object {

    final Attribute keyType = attribute(new Attribute(CKA_KEY_TYPE));
    private final ByteArrayAttribute id = attribute(new ByteArrayAttribute(CKA_ID));
    private final BooleanAttribute derive = attribute(new BooleanAttribute(CKA_DERIVE));

    Key(long objectClass) {
        super(objectClass);
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public BooleanAttribute getDerive() {
        return derive;
    }
}
