/* Stand-in for IAIK PKCS#11 Wrapper iaik.pkcs.pkcs11.objects.PublicKey. */
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

public class PublicKey extends Key {

    public PublicKey() {
        super(CKO_PUBLIC_KEY);
    }
}
