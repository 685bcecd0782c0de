/*
 * Tests the PKCS#11 card code against the SoftHSM2 token built by TestEnvironment, which already
 * holds the signer and its chain. Helpers refresh CardObjectManipulation and look entries up by
 * object id or by certificate, and certificatesOnCard opens a session to count certificate objects
 * directly, so duplicates can be seen. The tests cover listing and certificate details, importing
 * a certificate and then its key without creating duplicates, rejection of wrong passwords and
 * PINs by the readers and importers, deleting certificates and keys that have no certificate, and
 * exporting as DER or PEM. Tests that add objects remove them again so the card keeps only the
 * signer's objects for the next test.
 */
package md.cts.pkcs11.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.x509.extensions.KeyUsage;

import md.cts.TestEnvironment;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.certificates.generators.PKCS12Reader;
import md.cts.pkcs11.cards.certificates.generators.PKCS7Reader;
import md.cts.pkcs11.cards.certificates.generators.SigningRequest;
import md.cts.pkcs11.cards.certificates.generators.StorableKeyAndCertificate;
import md.cts.pkcs11.cards.certificates.importers.CertificateCardImporter;
import md.cts.pkcs11.cards.exceptions.CertificateImportException;
import md.cts.pkcs11.cards.exceptions.InvalidCertificatePasswordException;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CardCertificatesTest {

    private static final char[] WRONG_PIN = "0000".toCharArray();
    /**
     * Both are set once in card() and shared by every test, so the tests depend on the card state
     * each leaves behind.
     */
    private static CardReader reader;
    private static CardObjectManipulation objects;

    @TempDir
    Path dir;

    @BeforeAll
    static void card() throws Exception {
        // Calling signer() first ensures the signer is imported before any test lists the card.
        TestEnvironment.signer();
        reader = TestEnvironment.card();
        objects = CardObjectManipulation.getInstance(reader);
    }

    /**
     * Looks up by ByteArrayWrapper because Java arrays compare by identity, and returns null when
     * the id is not on the card.
     */
    private static CertificateFull refreshed(byte[] id) throws Exception {
        objects.refreshCertificates();
        return objects.getCerts().get(new ByteArrayWrapper(id));
    }

    private static CertificateFull listed(java.security.cert.X509Certificate cert) {
        // orElseThrow fails the test with NoSuchElementException when no listed entry holds an
        // equal certificate.
        return objects.getPKCS11Certificates().stream().filter(c -> cert.equals(c.getCert())).findFirst().orElseThrow();
    }

    private static int certificatesOnCard(byte[] id) throws Exception {
        // No login is done, so only objects readable without the PIN, such as certificates, are
        // counted.
        Session session = reader.getCard().getToken().openSession(true, false, null, null);
        try {
            X509PublicKeyCertificate template = new X509PublicKeyCertificate();
            template.getId().setByteArrayValue(id);
            session.findObjectsInit(template);
            // At most 10 matches are returned, which is enough to tell one certificate object from
            // duplicates.
            int found = session.findObjects(10).length;
            session.findObjectsFinal();
            return found;
        } finally {
            session.closeSession();
        }
    }

    private static void store(StorableKeyAndCertificate data, char[] pin, boolean chain) throws Exception {
        new CertificateCardImporter(reader.getCard()).storeCertificateData(data, pin, chain);
    }

    @Test
    void listsTheSignerWithItsKeyAndDetailsAndTheChainRoot() throws Exception {
        CertificateModel signer = TestEnvironment.signer();
        objects.refreshCertificates();
        CertificateFull full = listed(signer.getCertificate());
        assertTrue(full.isPriveteKeyPresent());
        // The display name is expected to be the subject name followed by its policy OID in
        // brackets.
        assertEquals("MoldSign Test signer (2.999.1.1)", full.getName());
        assertTrue(full.checkCertOidMatch(new ObjectID("2.999.1.1")));
        assertFalse(full.checkCertOidMatch(new ObjectID("2.999.2.1")));
        // The services' port appears in both addresses, so the certificate's OCSP and issuer URIs
        // point at the running server.
        String base = "http://127.0.0.1:" + TestEnvironment.pki();
        assertEquals(base + "/ocsp", full.getOCSPUri());
        assertEquals(base + "/ca.cer", full.getIssuerUri());
        assertFalse(full.isCa());

        CertificateFull root = objects.getPKCS11Certificates().stream()
                .filter(c -> "MoldSign Test Root CA".equals(c.getName())).findFirst().orElseThrow();
        assertTrue(root.isCa());
        assertFalse(root.isPriveteKeyPresent());

        CertificateModel model = objects.getCertificates(true).stream().filter(signer::equals).findFirst().orElseThrow();
        assertEquals(reader.getId(), model.getProviderId());
        // The certificate id in the model is the string form of the card object id.
        assertEquals(new ByteArrayWrapper(full.getId()).toString(), model.getCertificateId());
    }

    @Test
    void importsACertificateAloneThenItsPkcs12KeyWithoutDuplicates() throws Exception {
        PKCS7Reader certificate = new PKCS7Reader(TestEnvironment.pki("revoked.pem"));
        PKCS12Reader p12 = new PKCS12Reader(TestEnvironment.pki("revoked.p12"), "1234".toCharArray());
        byte[] id = p12.getObjectId();
        // The PEM and the PKCS#12 yield the same object id for the same certificate, which is what
        // lets the later key import join the existing entry.
        assertArrayEquals(id, certificate.getObjectId());
        objects.refreshCertificates();
        try {
            store(certificate, TestEnvironment.PIN, false);
            CertificateFull entry = refreshed(id);
            assertEquals(certificate.getCertificate(), entry.getCert());
            assertFalse(entry.isPriveteKeyPresent());

            // A wrong PIN is expected to throw InvalidPinException.
            assertThrows(InvalidPinException.class, () -> store(p12, WRONG_PIN, true));
            store(p12, TestEnvironment.PIN, true);
            entry = refreshed(id);
            assertTrue(entry.isPriveteKeyPresent());
            // The label is expected to be the first 20 characters of the id's string form.
            assertEquals(new ByteArrayWrapper(id).toString().substring(0, 20), entry.getLabel());
            assertEquals(1, certificatesOnCard(id));
            // The chain root was already on the card from the signer import, so a count of 1 shows
            // it was not stored a second time.
            assertEquals(1, certificatesOnCard(p12.getChain().get(0).getObjectId()));
        } finally {
            // Cleanup runs even when an assertion fails, and skips the delete when the entry never
            // reached the card.
            CertificateFull entry = refreshed(id);
            if (entry != null) {
                objects.deleteCertificate(TestEnvironment.PIN, entry, false);
                objects.refreshCertificates();
            }
        }
    }

    @Test
    void readersRefuseWrongPasswordsAndPutTheLeafOfABundleFirst() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(TestEnvironment.pki("signer.p12"))) {
            store.load(in, "1234".toCharArray());
        }
        Certificate[] chain = store.getCertificateChain("signer");
        // the MAC takes the file password, the key was encrypted under another one
        PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
        pfx.addData(new JcaPKCS12SafeBagBuilder((PrivateKey) store.getKey("signer", "1234".toCharArray()),
                new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                        .build("other".toCharArray())).build());
        pfx.addData(new JcaPKCS12SafeBagBuilder((X509Certificate) chain[0]).build());
        Path mixed = dir.resolve("mixed.p12");
        Files.write(mixed, pfx.build(new BcPKCS12MacCalculatorBuilder(), "1234".toCharArray()).getEncoded());
        // That key password mismatch is expected as InvalidCertificatePasswordException, while a
        // wrong file password or a file that is not PKCS#12 gives the more general
        // CertificateImportException.
        assertThrows(InvalidCertificatePasswordException.class, () -> new PKCS12Reader(mixed.toString(), "1234".toCharArray()));
        assertThrows(CertificateImportException.class, () -> new PKCS12Reader(TestEnvironment.pki("signer.p12"), "4321".toCharArray()));
        assertThrows(CertificateImportException.class, () -> new PKCS12Reader(TestEnvironment.pki("signer.pem"), "1234".toCharArray()));

        CMSSignedDataGenerator bundle = new CMSSignedDataGenerator();
        // The bundle puts the root before the leaf, so the reader has to work out which one is the
        // leaf.
        bundle.addCertificates(new JcaCertStore(List.of(chain[1], chain[0])));
        Path p7b = dir.resolve("chain.p7b");
        // Empty content with no signers makes this a certificates-only bundle.
        Files.write(p7b, bundle.generate(new CMSProcessableByteArray(new byte[0])).getEncoded());
        PKCS7Reader read = new PKCS7Reader(p7b.toString());
        assertEquals(chain[0], read.getCertificate());
        // The chain is expected to hold only the root, with the leaf returned on its own by
        // getCertificate.
        assertEquals(List.of(chain[1]), read.getChain().stream().map(StorableKeyAndCertificate::getCertificate).toList());
        assertThrows(CertificateImportException.class, () -> new PKCS7Reader(dir.resolve("missing.cer").toString()));
        assertThrows(CertificateImportException.class, () -> new PKCS7Reader(TestEnvironment.pki("signer.p12")));
    }

    @Test
    void deletesACertificateWithItsKeyAndKeysLeftWithoutCertificate() throws Exception {
        // The TSA certificate is stored without its chain, so deleting it later only has the TSA
        // objects to remove.
        PKCS12Reader tsa = new PKCS12Reader(TestEnvironment.pki("tsa.p12"), "1234".toCharArray());
        SigningRequest request = new SigningRequest();
        Name name = new Name();
        name.addRDN(ObjectID.commonName, "Pending request");
        request.setName(name);
        request.setUsage(new KeyUsage(1)); // digitalSignature only
        // The request is saved to a file before being stored; the card then holds a key with no
        // certificate under the request's object id.
        request.saveCSRFile(dir.resolve("request.csr").toFile());
        objects.refreshCertificates();
        store(tsa, TestEnvironment.PIN, false);
        store(request, TestEnvironment.PIN, false);
        CertificateFull entry = refreshed(tsa.getObjectId());
        assertTrue(entry.isPriveteKeyPresent());
        CertificateFull pending = objects.getCerts().get(new ByteArrayWrapper(request.getObjectId()));
        assertTrue(pending.isPriveteKeyPresent());
        assertNull(pending.getCert());
        // a key alone has nothing to export or look up
        assertFalse(pending.save(dir.resolve("pending.cer").toString()));
        assertNull(pending.getCrl());
        assertNull(pending.getOCSPUri());
        assertNull(pending.getIssuerUri());
        assertFalse(pending.isCa());
        // and it may only sign, as its usage says
        Session session = reader.getCard().getToken().openSession(true, false, null, null);
        try {
            session.login(true, TestEnvironment.PIN);
            RSAPrivateKey template = new RSAPrivateKey();
            template.getId().setByteArrayValue(request.getObjectId());
            session.findObjectsInit(template);
            // Takes the first private key with the request's id; if none is found, indexing the
            // empty array throws.
            Key key = (Key) session.findObjects(1)[0];
            session.findObjectsFinal();
            // Raw CKM_RSA_PKCS signing of 32 zero bytes is expected to succeed because the key
            // usage allows digitalSignature.
            session.sign(Mechanism.get(CKM_RSA_PKCS), key, new byte[32]);
            TokenException denied = assertThrows(TokenException.class, () -> session.decrypt(Mechanism.get(CKM_RSA_PKCS), key, new byte[256]));
            // The token is expected to refuse decryption with this key because its usage allows
            // only signing.
            assertEquals("CKR_KEY_FUNCTION_NOT_PERMITTED", denied.getMessage());
            session.logout();
        } finally {
            session.closeSession();
        }

        assertThrows(InvalidPinException.class, () -> objects.deleteCertificate(WRONG_PIN, entry, false));
        // A failed delete with the wrong PIN leaves the certificate on the card.
        assertEquals(1, certificatesOnCard(tsa.getObjectId()));
        objects.deleteCertificate(TestEnvironment.PIN, entry, false);
        assertNull(refreshed(tsa.getObjectId()));
        // Deleting a certificate leaves keys without certificates in place until
        // deleteUncertifiedKeys removes them.
        assertTrue(objects.getCerts().containsKey(new ByteArrayWrapper(request.getObjectId())));
        objects.deleteUncertifiedKeys(TestEnvironment.PIN);
        assertNull(refreshed(request.getObjectId()));
        // The signer's key is still present afterwards, so the cleanup did not touch keys that
        // have a certificate.
        assertTrue(listed(TestEnvironment.signer().getCertificate()).isPriveteKeyPresent());
    }

    @Test
    void exportsTheCardCertificateAsDerAndPemThatReadBack() throws Exception {
        objects.refreshCertificates();
        CertificateFull signer = listed(TestEnvironment.signer().getCertificate());
        String der = dir.resolve("signer.cer").toString();
        // The output format follows the file name: .cer gets raw DER, and .PEM, in capitals, still
        // gets PEM text.
        String pem = dir.resolve("signer.PEM").toString();
        assertTrue(signer.save(der));
        assertTrue(signer.save(pem));
        assertArrayEquals(signer.getCert().getEncoded(), Files.readAllBytes(Path.of(der)));
        assertTrue(Files.readString(Path.of(pem)).startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertEquals(signer.getCert(), new PKCS7Reader(der).getCertificate());
        assertEquals(signer.getCert(), new PKCS7Reader(pem).getCertificate());
        // Saving into a directory that does not exist is expected to return false.
        assertFalse(signer.save(dir.resolve("missing").resolve("signer.cer").toString()));
    }
}
