/*
 * Checks that a JKS-backed certificate cache starts empty on a new file, imports a PEM
 * certificate, rejects a file that is not a certificate, and persists what it imported. The
 * written store is then read back twice, once directly as a KeyStore and once through a new
 * provider, to show the import really reached the file. A final import into another new file shows
 * that importing does not require the cache to have been listed first.
 */
package md.cts.cryptography;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.io.FileInputStream;
import java.util.Collection;

import md.cts.TestEnvironment;
import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheCertificateProviderTest {

    @TempDir
    Path dir;

    @Test
    void newCacheReceivesItsFirstCertificateAndKeepsIt() throws Exception {
        // Starting the services also produces signer.pem in the PKI directory.
        TestEnvironment.pki();
        String store = dir.resolve("cache.jks").toString();
        // The store file does not exist yet, so the first listing must come back empty.
        JKSCacheCertificateProvider cache = new JKSCacheCertificateProvider(store);
        assertTrue(cache.getCertificates(false).isEmpty());

        CertificateModel imported = cache.importCertificate(TestEnvironment.pki("signer.pem"));
        assertTrue(imported.getCertificate().getSubjectDN().toString().contains("signer"));
        // a file that is not a certificate is refused and leaves the cache as it was
        assertNull(cache.importCertificate(Files.writeString(dir.resolve("note.txt"), "not a certificate").toString()));

        // Reading the file with the plain KeyStore API checks the stored entry count apart from
        // the provider's own parsing.
        KeyStore written = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(store)) {
            written.load(in, "changeit".toCharArray());
        }
        assertEquals(1, written.size());
        // A second provider over the same path has only the file to go on, so a matching entry
        // shows the import was saved to disk.
        Collection<CertificateModel> listed = new JKSCacheCertificateProvider(store).getCertificates(false);
        assertEquals(1, listed.size());
        assertEquals(imported, listed.iterator().next());
        // a cache imports before anything has listed it
        assertNotNull(new JKSCacheCertificateProvider(dir.resolve("other.jks").toString()).importCertificate(TestEnvironment.pki("signer.pem")));
    }
}
