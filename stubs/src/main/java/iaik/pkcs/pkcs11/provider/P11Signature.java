/* Stand-in for IAIK PKCS#11 Provider's RSA signatures (SHA1withRSA = ExternalSHA1WithRSA, SHA256withRSA): the digest is
   computed in software and the DigestInfo signed on the token with CKM_RSA_PKCS; verification is done in software. */
package iaik.pkcs.pkcs11.provider;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

final class P11Signature extends SignatureSpi {

    // DER DigestInfo prefixes (RFC 8017, 9.2)
    private static final byte[] SHA1_PREFIX = Hex.decode("3021300906052b0e03021a05000414");
    private static final byte[] SHA256_PREFIX = Hex.decode("3031300d060960864801650304020105000420");

    private final TokenManager tokenManager;
    private final String algorithm;
    private final MessageDigest digest;
    private iaik.pkcs.pkcs11.objects.PrivateKey key;
    private Signature verifier;

    P11Signature(TokenManager tokenManager, String algorithm) {
        this.tokenManager = tokenManager;
        this.algorithm = algorithm;
        try {
            digest = MessageDigest.getInstance(algorithm.startsWith("SHA1") ? "SHA-1" : "SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        key = tokenManager.loginAndFindKey(privateKey);
        verifier = null;
        digest.reset();
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        try {
            verifier = Signature.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e);
        }
        verifier.initVerify(publicKey);
        key = null;
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[]{b}, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (verifier != null) {
            verifier.update(b, off, len);
        } else {
            digest.update(b, off, len);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        byte[] digestInfo = Arrays.concatenate(digest.getDigestLength() == 20 ? SHA1_PREFIX : SHA256_PREFIX, digest.digest());
        Session session = tokenManager.getSession(false);
        try {
            return session.sign(Mechanism.get(CKM_RSA_PKCS), key, digestInfo);
        } catch (TokenException e) {
            throw new SignatureException(e.getMessage(), e);
        } finally {
            tokenManager.closeSession(session);
        }
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        return verifier.verify(signature);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException(param);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException(param);
    }
}
