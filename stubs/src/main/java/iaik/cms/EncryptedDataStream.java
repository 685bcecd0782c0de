/* Stand-in for IAIK-CMS iaik.cms.EncryptedDataStream: streaming password-based CMS EncryptedData; the content is
   encrypted with a PBE algorithm (salt and iteration count in its parameters) by BouncyCastle's JCA provider. */
package iaik.cms;

import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncryptedDataStream {

    private static final Provider BC = new BouncyCastleProvider();
    private static final int ITERATIONS = 2000;

    private InputStream content;
    private int blockSize;
    private AlgorithmIdentifier algorithm;
    private Cipher cipher;

    public EncryptedDataStream(InputStream content, int blockSize) {
        this.content = content;
        this.blockSize = blockSize;
    }

    // Reads the header of a ContentInfo holding an EncryptedData; the encrypted content is left to stream.
    public EncryptedDataStream(InputStream in) throws IOException, CMSParsingException {
        ContentInfoParser contentInfo;
        ASN1ObjectIdentifier contentType;
        try {
            contentInfo = new ContentInfoParser((ASN1SequenceParser) new ASN1StreamParser(in).readObject());
            contentType = Objects.requireNonNull(contentInfo.getContentType());
        } catch (IOException | RuntimeException e) {
            throw new DerInputException("Not a DER encoded ContentInfo: " + e);
        }
        if (!CMSObjectIdentifiers.encryptedData.equals(contentType)) {
            throw new CMSParsingException("Not a CMS EncryptedData: " + contentType);
        }
        try {
            ASN1SequenceParser encryptedData = (ASN1SequenceParser) contentInfo.getContent(BERTags.SEQUENCE);
            encryptedData.readObject(); // version
            EncryptedContentInfoParser info = new EncryptedContentInfoParser(
                    (ASN1SequenceParser) encryptedData.readObject());
            algorithm = info.getContentEncryptionAlgorithm();
            content = ((ASN1OctetStringParser) info.getEncryptedContent(BERTags.OCTET_STRING)).getOctetStream();
        } catch (IOException | RuntimeException e) {
            throw new CMSParsingException("Malformed CMS EncryptedData: " + e);
        }
    }

    public void setupCipher(AlgorithmID pbeAlgorithm, char[] password)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        // PKCS#12 PBE parameters and PKCS#5 PBEParameter share the encoding SEQUENCE { salt, iterationCount }
        PKCS12PBEParams params = new PKCS12PBEParams(salt, ITERATIONS);
        algorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(pbeAlgorithm.getAlgorithm().getID()), params);
        try {
            cipher = pbeCipher(Cipher.ENCRYPT_MODE, password, params);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public void setupCipher(char[] password) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidParameterSpecException {
        PKCS12PBEParams params;
        try {
            params = PKCS12PBEParams.getInstance(algorithm.getParameters());
        } catch (IllegalArgumentException e) {
            throw new InvalidParameterSpecException("Bad PBE parameters: " + e.getMessage());
        }
        cipher = pbeCipher(Cipher.DECRYPT_MODE, password, params);
    }

    private Cipher pbeCipher(int mode, char[] password, PKCS12PBEParams params)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        String name = algorithm.getAlgorithm().getId();
        try {
            Cipher c = Cipher.getInstance(name, BC);
            c.init(mode, SecretKeyFactory.getInstance(name, BC).generateSecret(new PBEKeySpec(password)),
                    new PBEParameterSpec(params.getIV(), params.getIterations().intValue()));
            return c;
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    // A wrong password shows as a padding error (IOException) when the stream ends.
    public InputStream getInputStream() {
        return new CipherInputStream(content, cipher);
    }

    public void writeTo(OutputStream os) throws IOException {
        BERSequenceGenerator contentInfo = new BERSequenceGenerator(os);
        contentInfo.addObject(CMSObjectIdentifiers.encryptedData);
        BERSequenceGenerator encryptedData = new BERSequenceGenerator(contentInfo.getRawOutputStream(), 0, true);
        encryptedData.addObject(new ASN1Integer(0));
        BERSequenceGenerator info = new BERSequenceGenerator(encryptedData.getRawOutputStream());
        info.addObject(CMSObjectIdentifiers.data);
        info.addObject(algorithm);
        BEROctetStringGenerator encrypted = new BEROctetStringGenerator(info.getRawOutputStream(), 0, false);
        try (OutputStream out = new CipherOutputStream(encrypted.getOctetOutputStream(new byte[blockSize]), cipher)) {
            content.transferTo(out);
        }
        info.close();
        encryptedData.close();
        contentInfo.close();
    }
}
