/* Stand-in for a SunMSCAPI Windows certificate store: a JDK PKCS#12 key store kept in <mscapi.dir>/<name>.p12 under a
   fixed password; every change is written at once, as Windows does, and passwords given by callers are ignored. */
package stubs.mscapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

final class WindowsStore extends KeyStoreSpi {

    private static final char[] PASSWORD = "mscapi".toCharArray();
    private final File file;
    private final KeyStoreSpi p12;

    WindowsStore(String name) throws NoSuchAlgorithmException {
        String dir = System.getProperty("mscapi.dir", System.getProperty("user.home") + File.separator + ".mscapi");
        file = new File(dir, name + ".p12");
        p12 = (KeyStoreSpi) SunMSCAPI.jdk("SUN", "KeyStore", "PKCS12");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (!file.exists()) {
            p12.engineLoad(null, null);
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            p12.engineLoad(in, PASSWORD);
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p12.engineStore(out, PASSWORD);
        }
    }

    private void persist() throws KeyStoreException {
        try {
            engineStore(null, null);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException("Cannot write " + file, e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        return p12.engineGetKey(alias, PASSWORD);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return p12.engineGetCertificateChain(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return p12.engineGetCertificate(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return p12.engineGetCreationDate(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        p12.engineSetKeyEntry(alias, key, PASSWORD, chain);
        persist();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        p12.engineSetKeyEntry(alias, key, chain);
        persist();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        p12.engineSetCertificateEntry(alias, cert);
        persist();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        p12.engineDeleteEntry(alias);
        persist();
    }

    @Override
    public Enumeration<String> engineAliases() {
        return p12.engineAliases();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return p12.engineContainsAlias(alias);
    }

    @Override
    public int engineSize() {
        return p12.engineSize();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return p12.engineIsKeyEntry(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return p12.engineIsCertificateEntry(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return p12.engineGetCertificateAlias(cert);
    }
}
