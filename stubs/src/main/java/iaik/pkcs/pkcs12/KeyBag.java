/* Stand-in for IAIK-JCE iaik.pkcs.pkcs12.KeyBag: the (decrypted) private key of a PKCS#12 file. */
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag {
    private final PrivateKey privateKey;

    public KeyBag(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
