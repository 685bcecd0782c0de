/* Stand-in for IAIK PKCS#11 Provider's token KeyStore: aliases are the labels of the X.509 certificates on the token, each
   alias' key is the token private key with the certificate's CKA_ID. */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class P11KeyStore extends KeyStoreSpi {

    private final TokenManager tokenManager;
    private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();
    private final Map<String, byte[]> ids = new HashMap<>();

    P11KeyStore(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    @Override
    public void engineLoad(InputStream stream, char[] pin) throws IOException, CertificateException {
        certificates.clear();
        ids.clear();
        Session session = tokenManager.getSession(false);
        try {
            if (pin != null) {
                session.login(true, pin);
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            session.findObjectsInit(new X509PublicKeyCertificate());
            for (iaik.pkcs.pkcs11.objects.Object[] found = session.findObjects(1); found.length > 0; found = session.findObjects(1)) {
                X509PublicKeyCertificate object = (X509PublicKeyCertificate) found[0];
                String alias = object.getLabel().toString();
                certificates.put(alias, (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(object.getValue().getByteArrayValue())));
                ids.put(alias, object.getId().getByteArrayValue());
            }
            session.findObjectsFinal();
        } catch (TokenException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            tokenManager.closeSession(session);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        X509Certificate certificate = certificates.get(alias);
        // A certificate whose public key is not RSA yields no key in this stub, unlike the IAIK
        // PKCS#11 provider, which also hands out EC private keys from the token.
        if (certificate == null || !(certificate.getPublicKey() instanceof RSAPublicKey)) {
            return null;
        }
        return new TokenPrivateKey(ids.get(alias), ((RSAPublicKey) certificate.getPublicKey()).getModulus());
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return certificates.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return certificates.containsKey(alias) ? new Certificate[]{certificates.get(alias)} : null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return certificates.entrySet().stream().filter(e -> e.getValue().equals(cert)).map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null; // PKCS#11 objects carry no creation date
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(certificates.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return certificates.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    // Objects are written to the token through the wrapper (CertificateCardImporter), not through this KeyStore.
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Read-only token KeyStore");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Read-only token KeyStore");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Read-only token KeyStore");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("Read-only token KeyStore");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("Read-only token KeyStore");
    }
}
