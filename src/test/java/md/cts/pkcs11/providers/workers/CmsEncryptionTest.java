/*
 * Runs the file encryption and decryption workers through the default scheduler on files in a
 * temporary directory, then checks the files they write. The asymmetric workers encrypt for the
 * card certificate and decrypt with the card key. The symmetric workers take a password and an
 * algorithm name and write CMS EncryptedData or, for the AES names, a raw salted layout. Further
 * tests cover refused and revoked certificates, files written directly with IAIK's
 * EncryptedDataStream, refusal to overwrite an input file, and wrong passwords. A worker's result
 * names the file it wrote.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedDataStream;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import md.cts.TestEnvironment;
import md.cts.cryptography.providers.DefaultSecurityOperationsProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.certificates.generators.PKCS7Reader;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmsEncryptionTest {

    /**
     * Twenty-eight bytes of UTF-8, which is less than two 16-byte cipher blocks.
     */
    private static final byte[] PLAIN = "Confidential contract no. 1\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    /**
     * Schedules the worker and reads its result as an EncryptDecryptFileResponseModel whose file
     * is the path written; a failing worker makes this throw, which the assertThrows calls depend
     * on.
     */
    private static String run(AbstractWorker worker) throws Exception {
        Scheduler scheduler = SchedulerManager.getDefault();
        return scheduler.getResult(scheduler.scheduleWorker(worker), EncryptDecryptFileResponseModel.class).getFile();
    }

    private Path plain() throws Exception {
        // Rewrites the plain file on each call, so a fresh copy is available wherever a test needs
        // one.
        return Files.write(dir.resolve("contract.txt"), PLAIN);
    }

    private Path encrypt(String algorithm, String password) throws Exception {
        // The output name ends in .txt.symmetric.p7m, so decrypting without a destination yields
        // algorithm plus .txt in the same directory.
        Path encrypted = dir.resolve(algorithm + ".txt.symmetric.p7m");
        run(new EncryptCMSSymmetricWorker(SecurityOperationsProviderManager.getDefault(), plain().toString(),
                encrypted.toString(), algorithm, password.toCharArray()));
        return encrypted;
    }

    @Test
    void fileEncryptedForCardCertificateIsDecryptedWithCardKey() throws Exception {
        CertificateModel signer = TestEnvironment.signer();
        SecurityOperationProvider card = SecurityOperationsProviderManager.getProvider(signer.getProviderId());
        Path encrypted = dir.resolve("contract.txt.p7m");
        run(new EncryptCMSAsymmetricWorker(card, plain().toString(), encrypted.toString(), signer));
        Path decrypted = Path.of(run(new DecryptCMSAsymmetricWorker(card, encrypted.toString(),
                dir.resolve("decrypted.txt").toString(), signer, TestEnvironment.PIN)));
        assertArrayEquals(PLAIN, Files.readAllBytes(decrypted));
        // After both workers finish, no descriptor of this process may still point at the
        // encrypted input.
        assertFalse(isOpen(encrypted));
    }

    /**
     * Lists /proc/self/fd, which exists only on Linux, and compares each link target with the
     * file's real path; descriptors that close during the scan count as not matching.
     */
    private static boolean isOpen(Path file) throws Exception {
        Path real = file.toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException gone) {
                    return false;
                }
            });
        }
    }

    @Test
    void decryptionRefusesOtherAndRevokedCertificates() throws Exception {
        CertificateModel signer = TestEnvironment.signer();
        SecurityOperationProvider card = SecurityOperationsProviderManager.getProvider(signer.getProviderId());
        CertificateModel revoked = new CertificateModel(new PKCS7Reader(TestEnvironment.pki("revoked.pem")).getCertificate());
        Path forOther = dir.resolve("other.p7m");
        // The file is enveloped with Bouncy Castle for the revoked certificate alone, so the
        // card's certificate is not among its recipients.
        CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(revoked.getCertificate()));
        try (OutputStream file = new FileOutputStream(forOther.toFile()); OutputStream out = generator.open(file,
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build())) {
            out.write(PLAIN);
        }
        Path decrypted = dir.resolve("decrypted.txt");
        // The failures are told apart by message key: the card's own certificate finds no matching
        // recipient, and the revoked certificate is refused for its revocation.
        assertEquals("exception.decryption.wrong_certificate", assertThrows(OperationFailedException.class,
                () -> run(new DecryptCMSAsymmetricWorker(card, forOther.toString(), decrypted.toString(), signer, TestEnvironment.PIN))).getMessage());
        assertEquals("exception.certificate.revoked", assertThrows(OperationFailedException.class,
                () -> run(new DecryptCMSAsymmetricWorker(card, forOther.toString(), decrypted.toString(), revoked, TestEnvironment.PIN))).getMessage());
        // Neither failure may leave a decrypted file behind or keep the input open.
        assertFalse(Files.exists(decrypted));
        assertFalse(isOpen(forOther));
    }

    @Test
    void everyPasswordAlgorithmRoundTripsCmsOrAesFormat() throws Exception {
        // a default provider the client registers stays the default
        SecurityOperationProvider registered = new DefaultSecurityOperationsProvider();
        SecurityOperationsProviderManager.registerProvider(SecurityOperationsProviderManager.DEFAULT_SCHEDULER_NAME, registered);
        assertSame(registered, SecurityOperationsProviderManager.getDefault());
        // All three legacy names are expected to be written with one and the same content
        // encryption algorithm identifier.
        Map<String, String> cmsAlgorithms = Map.of("3_KeyTripleDES_CBC", "1.2.840.113549.1.12.1.3",
                "DES_CBC", "1.2.840.113549.1.12.1.3", "RC2_CBC", "1.2.840.113549.1.12.1.3");
        for (String algorithm : new String[]{"3_KeyTripleDES_CBC", "DES_CBC", "RC2_CBC", "128bit_AES", "192bit_AES", "256bit_AES"}) {
            Path encrypted = encrypt(algorithm, "pass word");
            byte[] bytes = Files.readAllBytes(encrypted);
            // CMS output is parsed as DER ContentInfo holding EncryptedData; the AES names take
            // the other branch.
            if (cmsAlgorithms.containsKey(algorithm)) {
                EncryptedData data = EncryptedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(bytes)).getContent());
                assertEquals(cmsAlgorithms.get(algorithm), data.getEncryptedContentInfo().getContentEncryptionAlgorithm().getAlgorithm().getId());
            } else {
                // not DER: salt, IV, SHA-512 of the key size, then AES-CBC blocks; decryption takes the fallback
                assertEquals(16 + 16 + 64 + (PLAIN.length / 16 + 1) * 16, bytes.length, algorithm);
            }
            // no destination: the ".symmetric.p7m" suffix is dropped
            String decrypted = run(new DecryptCMSSymmetricWorker(SecurityOperationsProviderManager.getDefault(),
                    encrypted.toString(), null, "pass word".toCharArray()));
            // The decrypted path is the encrypted name with its suffix removed, in the same
            // directory.
            assertEquals(dir.resolve(algorithm + ".txt").toString(), decrypted);
            assertArrayEquals(PLAIN, Files.readAllBytes(Path.of(decrypted)), algorithm);
        }
    }

    @Test
    void filesEncryptedEarlierWithDesOrRc2StillDecrypt() throws Exception {
        // These files are written with IAIK's EncryptedDataStream under two PBE algorithms outside
        // the encryptor's list, and the symmetric decryptor must still read them.
        for (AlgorithmID algorithm : new AlgorithmID[]{AlgorithmID.pbeWithMD5AndDES_CBC, AlgorithmID.pbeWithSHAAnd40BitRC2_CBC}) {
            Path encrypted = dir.resolve("old.txt.symmetric.p7m");
            EncryptedDataStream data = new EncryptedDataStream(new ByteArrayInputStream(PLAIN), 128);
            data.setupCipher(algorithm, "pw".toCharArray());
            try (OutputStream out = Files.newOutputStream(encrypted)) {
                data.writeTo(out);
            }
            String decrypted = run(new DecryptCMSSymmetricWorker(SecurityOperationsProviderManager.getDefault(),
                    encrypted.toString(), null, "pw".toCharArray()));
            assertArrayEquals(PLAIN, Files.readAllBytes(Path.of(decrypted)), algorithm.getName());
        }
    }

    @Test
    void workersNeverWriteOverTheirInput() throws Exception {
        for (String algorithm : new String[]{"3_KeyTripleDES_CBC", "256bit_AES"}) {
            // no destination and no ".symmetric.p7m" suffix
            Path encrypted = Files.move(encrypt(algorithm, "pw"), dir.resolve(algorithm + ".enc"));
            byte[] bytes = Files.readAllBytes(encrypted);
            // Without the suffix, the default output would be the input itself, so the worker must
            // fail and leave the encrypted bytes untouched.
            assertThrows(OperationFailedException.class, () -> run(new DecryptCMSSymmetricWorker(
                    SecurityOperationsProviderManager.getDefault(), encrypted.toString(), null, "pw".toCharArray())));
            assertArrayEquals(bytes, Files.readAllBytes(encrypted), algorithm);
            Path source = plain();
            // Encrypting a file onto itself is refused as well, and the source keeps its plain
            // text.
            assertThrows(OperationFailedException.class, () -> run(new EncryptCMSSymmetricWorker(
                    SecurityOperationsProviderManager.getDefault(), source.toString(), source.toString(), algorithm, "pw".toCharArray())));
            assertArrayEquals(PLAIN, Files.readAllBytes(source), algorithm);
        }
        CertificateModel signer = TestEnvironment.signer();
        SecurityOperationProvider card = SecurityOperationsProviderManager.getProvider(signer.getProviderId());
        Path source = plain();
        Path encrypted = dir.resolve("contract.txt.p7m");
        run(new EncryptCMSAsymmetricWorker(card, source.toString(), encrypted.toString(), signer));
        byte[] bytes = Files.readAllBytes(encrypted);
        // The asymmetric workers refuse an output equal to their input in the same way, for both
        // encryption and decryption.
        assertThrows(OperationFailedException.class, () -> run(new EncryptCMSAsymmetricWorker(card, source.toString(), source.toString(), signer)));
        assertThrows(OperationFailedException.class, () -> run(new DecryptCMSAsymmetricWorker(card, encrypted.toString(),
                encrypted.toString(), signer, TestEnvironment.PIN)));
        assertArrayEquals(PLAIN, Files.readAllBytes(source));
        assertArrayEquals(bytes, Files.readAllBytes(encrypted));
    }

    @Test
    void wrongPasswordNeverGivesThePlainText() throws Exception {
        for (String algorithm : new String[]{"3_KeyTripleDES_CBC", "256bit_AES"}) {
            // Counts the attempts that threw; an attempt that did not throw still must not have
            // written the plain text.
            int failures = 0;
            for (int attempt = 0; attempt < 2; attempt++) {
                Path encrypted = encrypt(algorithm, "right");
                Path out = dir.resolve("wrong.txt");
                try {
                    run(new DecryptCMSSymmetricWorker(SecurityOperationsProviderManager.getDefault(), encrypted.toString(),
                            out.toString(), "wrong".toCharArray()));
                } catch (OperationFailedException expected) {
                    failures++;
                }
                // Whether or not the worker threw, wrong.txt must never hold the original text.
                assertFalse(Files.exists(out) && Arrays.equals(PLAIN, Files.readAllBytes(out)), algorithm);
            }
            // a wrong key still ends in valid padding about once in 256 tries, so one of two must fail
            assertTrue(failures > 0, algorithm);
        }
    }
}
