/*
 * Replaces IAIK-CMS key decryption so that the RSA unwrap of a content-encryption key runs inside
 * the PKCS#11 provider given at construction, where the recipient key can be used. The unwrapped
 * bytes come back as a SecretKeySpec for the algorithm the caller names; for example, 16 recovered
 * bytes with cekAlgorithmName "AES" give a 128-bit AES key.
 */
package md.cts.cryptography.providers;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * CMS security provider that decrypts the content-encryption key with the card's private key.
 */
public class IaikPkcs11SecurityProvider extends SecurityProvider {

    private final IAIKPkcs11 provider;

    public IaikPkcs11SecurityProvider(IAIKPkcs11 provider) {
        this.provider = provider;
    }

    @Override
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey recipientKey,
            String cekAlgorithmName) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
        cipher.init(Cipher.DECRYPT_MODE, recipientKey);
        return new SecretKeySpec(cipher.doFinal(encryptedKey), cekAlgorithmName);
    }
}
