/*
 * Covers XAdES signing, inspection, verification and deletion through the default Scheduler with
 * the test signer's card. The sign helper fills a SignFileInputModel for SignXAdESWorker; a
 * non-null reference turns the call into a counter-signature of that signature id. The info helper
 * reads a signature file back into models, verify checks one signature id against the given data
 * files, and delete removes a signature and rewrites the same file. Each signing into an existing
 * XML file adds a signature to it, so later assertions index signatures by signing order.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import iaik.xml.crypto.XSecProvider;

import javax.xml.crypto.dsig.XMLSignatureException;

import md.cts.TestEnvironment;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.certificates.generators.PKCS7Reader;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(180)
class XAdESWorkersTest {

    private static CertificateModel signer;
    private static SecurityOperationProvider provider;
    private final Scheduler scheduler = SchedulerManager.getDefault();

    @TempDir
    Path dir;

    @BeforeAll
    static void card() throws Exception {
        signer = TestEnvironment.signer();
        provider = SecurityOperationsProviderManager.getProvider(signer.getProviderId());
    }

    private XadesSignatureModelContainer sign(String type, String format, String algorithm, Path signature, String reference,
            Path... files) throws Exception {
        SignFileInputModel input = new SignFileInputModel();
        input.setCertificate(signer);
        // The PIN is supplied up front, so no dialog is expected here.
        input.setPin(new String(TestEnvironment.PIN));
        input.setFilesToSign(Arrays.stream(files).map(Path::toString).toList());
        input.setSignatureFile(signature.toString());
        input.setType(type);
        input.setSignFormat(format);
        input.setSignAlgorithm(algorithm);
        input.setSignatureReference(reference);
        return scheduler.getResult(scheduler.scheduleWorker(new SignXAdESWorker(input)), XadesSignatureModelContainer.class);
    }

    private XadesSignatureModelContainer info(Path signature) throws Exception {
        return scheduler.getResult(scheduler.scheduleWorker(new XAdESSignatureInfoWorker(provider, signature.toString())),
                XadesSignatureModelContainer.class);
    }

    private boolean verify(Path signature, String id, Path... files) throws Exception {
        return scheduler.getResult(scheduler.scheduleWorker(new VerifySignedFileWorker(provider, signature.toString(),
                Arrays.stream(files).map(Path::toString).toList(), id)), VerifySignedFileResponseModel.class).isValid();
    }

    private List<XAdESSignatureModel> delete(Path signature, String id) throws Exception {
        DeleteSignatureInputModel input = new DeleteSignatureInputModel();
        input.setSignatureFile(signature.toString());
        input.setSignatureReference(id);
        // Destination equals source, so the signature file is rewritten in place.
        input.setDestinationFile(signature.toString());
        return scheduler.getResult(scheduler.scheduleWorker(new DeleteSignatureWorker(provider, input)),
                XadesSignatureModelContainer.class).getSignatures();
    }

    @Test
    void detachedSignaturesAreDescribedAndVerifiedUntilTheFileChanges() throws Exception {
        Path contract = Files.writeString(dir.resolve("contract.txt"), "Contract no. 1\n");
        Path xml = dir.resolve("contract.xml");
        // signing and time-stamp times have whole seconds
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
        // with no destination file the signature file is written, and named in the result
        assertEquals(xml.toString(), sign("Detached", "XAdES-C", "SHA-256", xml, null, contract).getFileLocation());
        XAdESSignatureModel c = info(xml).getSignatures().get(0);
        assertEquals(signer.getCertificate(), c.getSigner().getCertificate());
        assertEquals("XAdES-C", c.getType());
        assertEquals("Detached", c.getSignatureFormat());
        // Both times are compared with a start truncated to the second, so a time falling in the
        // same second as the start still passes.
        assertFalse(c.getTimeSigned().before(before));
        assertFalse(c.getTimestamp().getTime().before(before));
        assertEquals(new PKCS7Reader(TestEnvironment.pki("tsa.pem")).getCertificate(), c.getTimestamp().getSigner().getCertificate());
        // The file's reference is the second one, and its URI carries only the file name, not the
        // temporary folder.
        assertEquals("file:/contract.txt", c.getReferences().get(1).getUri());
        // The reference digest is the Base64 SHA-256 of the file's bytes, so the test can
        // recompute it.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(contract))),
                c.getReferences().get(1).getDigest());
        assertTrue(verify(xml, c.getId(), contract));

        // Signing into the same XML again appends a second signature after the first, so the types
        // come back in signing order.
        List<XAdESSignatureModel> both = sign("Detached", "XAdES-T", "SHA-256", xml, null, contract).getSignatures();
        assertEquals(List.of("XAdES-C", "XAdES-T"), both.stream().map(XAdESSignatureModel::getType).toList());
        XAdESSignatureModel t = both.get(1);
        // Deleting the XAdES-C signature leaves only the XAdES-T one, which verifies until the
        // contract text changes.
        assertEquals(List.of(t.getId()), delete(xml, c.getId()).stream().map(XAdESSignatureModel::getId).toList());
        assertTrue(verify(xml, t.getId(), contract));
        Files.writeString(contract, "Contract no. 2\n");
        assertFalse(verify(xml, t.getId(), contract));
    }

    @Test
    void envelopingSignatureEmbedsTheFileAndIsCounterSigned() throws Exception {
        // larger than one read of the file
        byte[] data = "Order no. 1\n".repeat(15000).getBytes();
        Path xml = dir.resolve("order.xml");
        XAdESSignatureModel s = sign("Enveloping", "XAdES-BES", "SHA-1", xml, null, Files.write(dir.resolve("order.txt"), data))
                .getSignatures().get(0);
        // The embedded content decodes back to exactly the signed bytes.
        assertArrayEquals(data, Base64.getDecoder().decode(info(xml).getEncodedData()));
        assertEquals("Embedded", s.getSignatureFormat());
        // For a XAdES-BES enveloping signature, info reports no type and no time-stamp.
        assertNull(s.getType());
        assertNull(s.getTimestamp());
        // 20 bytes is the length of a SHA-1 digest, matching the requested algorithm.
        assertEquals(20, Base64.getDecoder().decode(s.getReferences().get(1).getDigest()).length);
        assertTrue(verify(xml, s.getId()));

        // a parallel signature of the enveloping file embeds the same document, not the XML file
        XAdESSignatureModel parallel = sign("Enveloping", "XAdES-BES", "SHA-1", xml, null, xml).getSignatures().get(1);
        // The reference URI is a fragment, so dropping its first character gives the id of the
        // embedded object.
        assertArrayEquals(data, Base64.getDecoder().decode(new SignatureFile(xml.toFile())
                .getDataForId(parallel.getReferences().get(1).getUri().substring(1))));
        assertTrue(verify(xml, s.getId()));
        assertTrue(verify(xml, parallel.getId()));

        // A null type, no files and a signature id make this a counter-signature of s, requested
        // as XAdES-T with SHA-256.
        XAdESSignatureModel counter = sign(null, "XAdES-T", "SHA-256", xml, s.getId()).getSignatures().get(0)
                .getCounterSignatures().get(0);
        assertEquals("XAdES-T", counter.getType());
        assertEquals(signer.getCertificate(), counter.getSigner().getCertificate());
        // a counter-signature digests with the algorithm of the signature it countersigns
        assertEquals(20, Base64.getDecoder().decode(counter.getReferences().get(1).getDigest()).length);
        assertTrue(verify(xml, counter.getId()));
        // Deleting the counter-signature leaves s with an empty counter-signature list, and s
        // still verifies.
        assertEquals(List.of(), delete(xml, counter.getId()).get(0).getCounterSignatures());
        assertTrue(verify(xml, s.getId()));

        // Changes one character at the start of the embedded FileObject content, which must make s
        // fail verification.
        Files.writeString(xml, Files.readString(xml).replaceFirst("(Id=\"FileObject-[^\"]+\">)T3", "$1U3"));
        assertFalse(verify(xml, s.getId()));
    }

    @Test
    void signerFollowedByItsIssuerInX509DataIsTheSigner() throws Exception {
        Path deed = Files.writeString(dir.resolve("deed.txt"), "Deed no. 1\n");
        Path xml = dir.resolve("deed.xml");
        String id = sign("Detached", "XAdES-BES", "SHA-256", xml, null, deed).getSignatures().get(0).getId();
        String root = Base64.getEncoder().encodeToString(new PKCS7Reader(TestEnvironment.pki("root.pem")).getCertificate().getEncoded());
        // $0 is the matched closing tag, so the root certificate is inserted as a second
        // X509Certificate right after the signer's.
        Files.writeString(xml, Files.readString(xml).replaceFirst("</ds:X509Certificate>", "$0<ds:X509Certificate>" + root + "$0"));
        // The first certificate is still taken as the signer with its issuer following it, and the
        // added element does not stop verification.
        assertEquals(signer.getCertificate(), info(xml).getSignatures().get(0).getSigner().getCertificate());
        assertTrue(verify(xml, id, deed));
    }

    @Test
    void counterSignatureThatCannotBeAppendedIsRefused() throws Exception {
        Path deed = Files.writeString(dir.resolve("deed.txt"), "Deed no. 2\n");
        Path xml = dir.resolve("plain.xml");
        String id = sign("Detached", "XAdES-BES", "SHA-256", xml, null, deed).getSignatures().get(0).getId();
        // a plain XML signature: no XAdES properties to hold a counter-signature
        Files.writeString(xml, Files.readString(xml).replaceAll("(?s)<ds:Object>.*</ds:Object>", ""));
        // The library's XMLSignatureException is kept as the cause of the worker's failure.
        assertInstanceOf(XMLSignatureException.class, assertThrows(OperationFailedException.class,
                () -> sign(null, "XAdES-BES", "SHA-256", xml, id)).getCause());
    }

    @Test
    void missingFileOrCountersignedSignatureIsRefused() throws Exception {
        // Calls SignatureFile directly to show that addFileObject itself fails on a missing file,
        // not only the worker.
        SignatureFile sf = new SignatureFile();
        assertEquals("exception.general.file_not_found", assertThrows(OperationFailedException.class,
                () -> sf.createNewSignature(new XSecProvider()).addFileObject(sf, dir.resolve("none.txt").toFile())).getMessage());
        Path xml = dir.resolve("none.xml");
        assertEquals("exception.general.file_not_found", assertThrows(OperationFailedException.class,
                () -> sign("Detached", "XAdES-BES", "SHA-256", xml, null, dir.resolve("none.txt"))).getMessage());
        // Counter-signing an id in a signature file that does not exist fails as not valid.
        assertEquals("exception.signatures.not_valid", assertThrows(OperationFailedException.class,
                () -> sign(null, "XAdES-BES", "SHA-256", xml, "Signature-none")).getMessage());
        // None of these failures created the signature file.
        assertFalse(Files.exists(xml));
    }
}
