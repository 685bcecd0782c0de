/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.PrivateKey: private key attributes. */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_DECRYPT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SENSITIVE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SIGN;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SIGN_RECOVER;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SUBJECT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_UNWRAP;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

public class PrivateKey extends Key {

    private final ByteArrayAttribute subject = attribute(new ByteArrayAttribute(CKA_SUBJECT));
    private final BooleanAttribute sensitive = attribute(new BooleanAttribute(CKA_SENSITIVE));
    private final BooleanAttribute decrypt = attribute(new BooleanAttribute(CKA_DECRYPT));
    private final BooleanAttribute sign = attribute(new BooleanAttribute(CKA_SIGN));
    private final BooleanAttribute signRecover = attribute(new BooleanAttribute(CKA_SIGN_RECOVER));
    private final BooleanAttribute unwrap = attribute(new BooleanAttribute(CKA_UNWRAP));

    public PrivateKey() {
        super(CKO_PRIVATE_KEY);
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public BooleanAttribute getSensitive() {
        return sensitive;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt;
    }

    public BooleanAttribute getSign() {
        return sign;
    }

    public BooleanAttribute getSignRecover() {
        return signRecover;
    }

    public BooleanAttribute getUnwrap() {
        return unwrap;
    }
}
