/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate: X.509 certificate object attributes. */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ISSUER;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SERIAL_NUMBER;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SUBJECT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKC_X_509;

public class X509PublicKeyCertificate extends Certificate {

    private final ByteArrayAttribute subject = attribute(new ByteArrayAttribute(CKA_SUBJECT));
    private final ByteArrayAttribute id = attribute(new ByteArrayAttribute(CKA_ID));
    private final ByteArrayAttribute issuer = attribute(new ByteArrayAttribute(CKA_ISSUER));
    private final ByteArrayAttribute serialNumber = attribute(new ByteArrayAttribute(CKA_SERIAL_NUMBER));
    private final ByteArrayAttribute value = attribute(new ByteArrayAttribute(CKA_VALUE));

    public X509PublicKeyCertificate() {
        certificateType.value = CKC_X_509;
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public ByteArrayAttribute getIssuer() {
        return issuer;
    }

    public ByteArrayAttribute getSerialNumber() {
        return serialNumber;
    }

    public ByteArrayAttribute getValue() {
        return value;
    }
}
