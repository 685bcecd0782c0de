/* Stand-in for IAIK PKCS#11 Provider's Cipher RSA/ECB/PKCS1Padding: decryption with a token private key (CKM_RSA_PKCS). */
package iaik.pkcs.pkcs11.provider;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

final class P11Cipher extends CipherSpi {

    private final TokenManager tokenManager;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private iaik.pkcs.pkcs11.objects.PrivateKey key;
    private int modulusLength;

    P11Cipher(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!"ECB".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException(mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException(padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return modulusLength;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Only decryption with a token private key works in this stub, while the IAIK provider's
        // RSA cipher can also encrypt.
        if (opmode != Cipher.DECRYPT_MODE) {
            throw new InvalidKeyException("Token keys only decrypt; encrypt with the certificate's public key");
        }
        this.key = tokenManager.loginAndFindKey(key);
        modulusLength = (((TokenPrivateKey) key).getModulus().bitLength() + 7) / 8;
        input.reset();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException {
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException {
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] in, int inputOffset, int inputLen) {
        input.write(in, inputOffset, inputLen);
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] in, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        input.write(in, inputOffset, inputLen);
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int inputOffset, int inputLen) throws BadPaddingException {
        if (in != null) {
            input.write(in, inputOffset, inputLen);
        }
        Session session = tokenManager.getSession(false);
        try {
            return session.decrypt(Mechanism.get(CKM_RSA_PKCS), key, input.toByteArray());
        } catch (TokenException e) {
            throw new BadPaddingException(e.getMessage());
        } finally {
            input.reset();
            tokenManager.closeSession(session);
        }
    }

    @Override
    protected int engineDoFinal(byte[] in, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, BadPaddingException {
        byte[] plain = engineDoFinal(in, inputOffset, inputLen);
        if (output.length - outputOffset < plain.length) {
            throw new ShortBufferException();
        }
        System.arraycopy(plain, 0, output, outputOffset, plain.length);
        return plain.length;
    }
}
