/* Stand-in for IAIK-JCE iaik.pkcs.pkcs12.PKCS12: reads a PKCS#12 file (MAC check, key and certificate bags) with BouncyCastle's PKCS12PfxPdu. */
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class PKCS12 {
    private final PKCS12PfxPdu pfx;
    private KeyBag keyBag;
    private final List<CertificateBag> certificateBags = new ArrayList<>();

    public PKCS12(InputStream in) throws PKCSParsingException, IOException {
        byte[] der = in.readAllBytes();
        try {
            pfx = new PKCS12PfxPdu(der);
        } catch (IOException | RuntimeException e) {
            throw new PKCSParsingException("Not a PKCS#12 file: " + e.getMessage());
        }
    }

    // checks the integrity MAC
    public void verify(char[] password) throws PKCSException {
        try {
            if (!pfx.hasMac() || !pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE),
                    password)) {
                throw new PKCSException("Verification error! The MAC does not match (wrong password?)");
            }
        } catch (org.bouncycastle.pkcs.PKCSException e) {
            throw new PKCSException("Verification error! " + e.getMessage());
        }
    }

    // decrypts the private key and the certificates
    public void decrypt(char[] password) throws PKCSException {
        InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder()
                .setProvider(new BouncyCastleProvider()).build(password);
        ContentInfo[] infos = pfx.getContentInfos();
        // plain safes (where the shrouded key is) first: a wrong password is then reported on the key
        for (ContentInfo info : infos) {
            if (info.getContentType().equals(PKCSObjectIdentifiers.data)) {
                addBags(new PKCS12SafeBagFactory(info).getSafeBags(), decryptor);
            }
        }
        for (ContentInfo info : infos) {
            if (!info.getContentType().equals(PKCSObjectIdentifiers.data)) {
                PKCS12SafeBag[] bags;
                try {
                    bags = new PKCS12SafeBagFactory(info, decryptor).getSafeBags();
                } catch (org.bouncycastle.pkcs.PKCSException | RuntimeException e) {
                    throw new PKCSException("Unable to decrypt certificates! " + e.getMessage());
                }
                addBags(bags, decryptor);
            }
        }
    }

    private void addBags(PKCS12SafeBag[] bags, InputDecryptorProvider decryptor) throws PKCSException {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        for (PKCS12SafeBag bag : bags) {
            try {
                if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
                    PrivateKeyInfo info;
                    try {
                        info = ((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(decryptor);
                    } catch (org.bouncycastle.pkcs.PKCSException e) {
                        throw new PKCSException("Unable to decrypt PrivateKey! " + e.getMessage());
                    }
                    keyBag = new KeyBag(converter.getPrivateKey(info));
                } else if (bag.getType().equals(PKCSObjectIdentifiers.keyBag)) {
                    keyBag = new KeyBag(converter.getPrivateKey((PrivateKeyInfo) bag.getBagValue()));
                } else if (bag.getType().equals(PKCSObjectIdentifiers.certBag)) {
                    certificateBags.add(new CertificateBag(
                            new X509Certificate(((X509CertificateHolder) bag.getBagValue()).getEncoded())));
                }
            } catch (IOException | CertificateException e) {
                throw new PKCSParsingException("Invalid bag in PKCS#12 file: " + e.getMessage());
            }
        }
    }

    public KeyBag getKeyBag() {
        return keyBag;
    }

    public CertificateBag[] getCertificateBags() {
        return certificateBags.toArray(new CertificateBag[0]);
    }
}
