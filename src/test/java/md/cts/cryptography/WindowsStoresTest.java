/*
 * Tests the Windows certificate stores through SunMSCAPI. It first writes a JKS holding only the
 * test root to the class-path resource ImportCertificates reads, runs that import, and expects the
 * root store to then hold exactly that root. It then puts the signer's key and certificate into
 * Windows-MY and expects MSCSPSecurityProvider to list it and to sign through the default
 * scheduler. The signature is checked as SHA1withRSA with the signer's public key over the raw
 * data.
 */
package md.cts.cryptography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Collection;

import md.cts.TestEnvironment;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.MSCSPTrustedCertificateProvider;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.global.ImportCertificates;
import md.cts.pkcs11.providers.workers.SignatureWorker;
import md.cts.pkcs11.providers.workers.results.SignatureResult;

import org.junit.jupiter.api.Test;

class WindowsStoresTest {

    @Test
    void trustedCertificatesGoToRootStoreAndMyStoreKeySigns() throws Exception {
        TestEnvironment.pki();
        // the trusted store ImportCertificates copies from is a class-path resource the client ships; here the test root
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        KeyStore root = load("root.p12");
        trusted.setCertificateEntry("moldsign test root", root.getCertificate("root"));
        // Writing beneath the class-path root makes the file show up at this resource path for
        // code that loads it as a class-path resource.
        File resource = new File(new File(WindowsStoresTest.class.getResource("/").toURI()),
                "md/cts/cryptography/certificates/resources/trusted.jks");
        resource.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(resource)) {
            trusted.store(out, "MoldSignKeyStorePass2012".toCharArray());
        }
        // Clears the directory named by the mscapi.dir property before the import; if the property
        // is not set, new File(null) throws NullPointerException.
        TestEnvironment.delete(new File(System.getProperty("mscapi.dir")));

        ImportCertificates.main(new String[0]);
        Collection<CertificateModel> roots = new MSCSPTrustedCertificateProvider().getCertificates(false);
        // Exactly one root is expected, so anything left from earlier runs would make the test
        // fail.
        assertEquals(1, roots.size());
        assertEquals(root.getCertificate("root"), roots.iterator().next().getCertificate());

        // the user's own key and certificate, as the Windows certificate manager would import them
        KeyStore signer = load("signer.p12");
        KeyStore my = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
        my.load(null, null);
        // The key entry is given a null password and the full chain from signer.p12.
        my.setKeyEntry("signer", signer.getKey("signer", "1234".toCharArray()), null, signer.getCertificateChain("signer"));

        MSCSPSecurityProvider windows = new MSCSPSecurityProvider();
        Collection<CertificateModel> mine = windows.getCertificates(true);
        assertEquals(1, mine.size());
        CertificateModel certificate = mine.iterator().next();
        byte[] data = "pay 100 MDL".getBytes();
        Scheduler scheduler = SchedulerManager.getDefault();
        // The worker signs the data stream with the listed certificate's key; scheduleWorker
        // returns an id that getResult then uses to fetch the SignatureResult.
        String id = scheduler.scheduleWorker(new SignatureWorker(windows, new ByteArrayInputStream(data), certificate, null));
        SignatureResult result = scheduler.getResult(id, SignatureResult.class);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(signer.getCertificate("signer").getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(result.getSignature()));
    }

    /**
     * Opens a PKCS#12 file from the PKI directory with the password all these test files share.
     */
    private static KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(TestEnvironment.pki(name))) {
            store.load(in, "1234".toCharArray());
        }
        return store;
    }
}
