/* Stand-in for IAIK-CMS iaik.cms.EnvelopedDataStream: streaming CMS EnvelopedData with RSA key transport, written and
   parsed by bcpkix; the content-encryption key is decrypted through the current SecurityProvider. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.operator.OutputEncryptor;

public class EnvelopedDataStream {

    private InputStream content;
    private OutputEncryptor encryptor;
    private RecipientInfo[] recipientInfos;

    public EnvelopedDataStream(InputStream content, AlgorithmID contentEncryptionAlgorithm)
            throws NoSuchAlgorithmException {
        this.content = content;
        try {
            encryptor = new JceCMSContentEncryptorBuilder(
                    new ASN1ObjectIdentifier(contentEncryptionAlgorithm.getAlgorithm().getID())).build();
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new NoSuchAlgorithmException(e.getMessage(), e);
        }
    }

    public EnvelopedDataStream(InputStream in) throws IOException, CMSParsingException {
        try {
            recipientInfos = new CMSEnvelopedDataParser(in).getRecipientInfos().getRecipients().stream().map(r -> {
                RecipientInfo info = new RecipientInfo();
                info.information = r;
                return info;
            }).toArray(RecipientInfo[]::new);
        } catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
            throw new CMSParsingException("Not a CMS EnvelopedData: " + e.getMessage());
        }
    }

    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        this.recipientInfos = recipientInfos;
    }

    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos;
    }

    public void writeTo(OutputStream os) throws IOException {
        CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
        for (RecipientInfo info : recipientInfos) {
            generator.addRecipientInfoGenerator(info.generator);
        }
        try (OutputStream out = generator.open(os, encryptor)) {
            content.transferTo(out);
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void setupCipher(PrivateKey key, int recipientInfoIndex)
            throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
        try {
            content = recipientInfos[recipientInfoIndex].information.getContentStream(new Recipient(key))
                    .getContentStream();
        } catch (org.bouncycastle.cms.CMSException | IOException e) {
            if (e.getCause() instanceof NoSuchAlgorithmException cause) {
                throw cause;
            }
            if (e.getCause() instanceof GeneralSecurityException cause) {
                throw new InvalidKeyException(cause.getMessage(), cause);
            }
            throw new CMSException(e.getMessage());
        }
    }

    public InputStream getInputStream() {
        return content;
    }

    private static final class Recipient extends JceKeyTransEnvelopedRecipient {

        private final PrivateKey key;

        Recipient(PrivateKey key) {
            super(key);
            this.key = key;
        }

        @Override
        protected Key extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm,
                AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedKey)
                throws org.bouncycastle.cms.CMSException {
            // JCA key name of the content cipher (the JDK's ciphers check it)
            String cek = contentEncryptionAlgorithm.getAlgorithm().getId();
            String cekName = cek.startsWith(NISTObjectIdentifiers.aes.getId() + ".") ? "AES"
                    : cek.equals(CMSAlgorithm.DES_EDE3_CBC.getId()) ? "DESede" : cek;
            try {
                return SecurityProvider.getSecurityProvider().decryptKey(encryptedKey,
                        new AlgorithmID(keyEncryptionAlgorithm.getAlgorithm().getId(), "RSA"), key, cekName);
            } catch (GeneralSecurityException e) {
                throw new org.bouncycastle.cms.CMSException("Cannot decrypt the content-encryption key", e);
            }
        }
    }
}
