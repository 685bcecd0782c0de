/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.Certificate. */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CERTIFICATE_TYPE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;

public class Certificate extends Object {

    final Attribute certificateType = attribute(new Attribute(CKA_CERTIFICATE_TYPE));

    Certificate() {
        super(CKO_CERTIFICATE);
    }
}
