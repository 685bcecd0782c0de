/* Stand-in for IAIK-CMS iaik.cms.SecurityProvider: the hook through which the CMS classes run their private-key
   operation (RSA decryption of the content-encryption key); the default uses the JCA. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecurityProvider {

    private static SecurityProvider current = new SecurityProvider();

    public static void setSecurityProvider(SecurityProvider provider) {
        current = provider;
    }

    public static SecurityProvider getSecurityProvider() {
        return current;
    }

    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey recipientKey,
            String cekAlgorithmName) throws GeneralSecurityException {
        // This stub always decrypts with RSA/ECB/PKCS1Padding and ignores keyEncryptionAlgorithm,
        // unlike IAIK-CMS, which picks the cipher from it.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, recipientKey);
        return new SecretKeySpec(cipher.doFinal(encryptedKey), cekAlgorithmName);
    }
}
