/*
 * Tests raw card signatures and PIN handling through the default Scheduler, using the provider
 * that belongs to the test signer's certificate. SignatureWorker signs a fixed byte payload read
 * from a stream, and SignatureVerifierWorker checks the result against the card's certificate
 * object. A revoked certificate and a wrong or missing PIN exercise the refusal paths. The PIN
 * cases go through the EnterPinDialog window, which the tests drive with the Gui helpers.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPasswordField;

import md.cts.Gui;
import md.cts.TestEnvironment;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignatureResopnseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.certificates.generators.PKCS7Reader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.workers.results.SignatureResult;
import md.cts.pkcs11.util.ByteArrayWrapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets 180 seconds, so a PIN dialog that nobody answers fails the test instead of
 * hanging the run.
 */
@Timeout(180)
class SignatureWorkerTest {

    private static final byte[] DATA = "Payment order no. 7".getBytes();

    private static CertificateModel signer;
    private static SecurityOperationProvider provider;
    private final Scheduler scheduler = SchedulerManager.getDefault();

    @TempDir
    Path dir;

    /**
     * Runs once before all tests; the provider lookup needs signer to be set first.
     */
    @BeforeAll
    static void card() throws Exception {
        signer = TestEnvironment.signer();
        provider = SecurityOperationsProviderManager.getProvider(signer.getProviderId());
    }

    private byte[] sign(CertificateModel certificate, char[] pin) throws Exception {
        String id = scheduler.scheduleWorker(new SignatureWorker(provider, new ByteArrayInputStream(DATA), certificate, pin));
        return scheduler.getResult(id, SignatureResult.class).getSignature();
    }

    private boolean verify(byte[] data, byte[] signature) throws Exception {
        // Picks the card's own certificate object equal to the signer's certificate; get throws
        // NoSuchElementException if the card holds none.
        CertificateFull full = CardObjectManipulation.getInstance(TestEnvironment.card()).getPKCS11Certificates().stream()
                .filter(c -> c.getCert().equals(signer.getCertificate())).findFirst().get();
        String id = scheduler.scheduleWorker(new SignatureVerifierWorker(provider, new ByteArrayInputStream(data), full,
                new ByteArrayWrapper(signature)));
        return scheduler.getResult(id, VerifySignatureResopnseModel.class).isValid();
    }

    @Test
    void cardSignatureVerifiesOnlyForTheSignedData() throws Exception {
        byte[] signature = sign(signer, TestEnvironment.PIN);
        assertTrue(verify(DATA, signature));
        // A payload differing only in its last digit must give false, not an exception.
        assertFalse(verify("Payment order no. 8".getBytes(), signature));
        // A signature cut to 100 bytes is malformed rather than merely wrong, so the worker fails
        // instead of reporting it invalid.
        assertEquals("exception.signatures.signature_exception", assertThrows(OperationFailedException.class,
                () -> verify(DATA, Arrays.copyOf(signature, 100))).getMessage());
    }

    @Test
    void revokedCertificateIsRefused() throws Exception {
        CertificateModel revoked = new CertificateModel(new PKCS7Reader(TestEnvironment.pki("revoked.pem")).getCertificate());
        // Taking the signer's label leaves the certificate as the only difference from the working
        // signer, so the refusal comes from revocation.
        revoked.setLabel(signer.getLabel());
        assertEquals("exception.certificate.revoked",
                assertThrows(OperationFailedException.class, () -> sign(revoked, TestEnvironment.PIN)).getMessage());
    }

    @Test
    void pinDialogIsAskedWhenThePinIsMissingOrWrong() throws Exception {
        // PIN 0000 is wrong, so the worker opens the PIN dialog; cancelling it ends the job with
        // InvalidPinException.
        String wrong = scheduler.scheduleWorker(new SignatureWorker(provider, new ByteArrayInputStream(DATA), signer, "0000".toCharArray()));
        Gui.click(Gui.waitForFrame(EnterPinDialog.class), "Cancel");
        assertThrows(InvalidPinException.class, () -> scheduler.getResult(wrong, SignatureResult.class));

        Path file = Files.writeString(dir.resolve("order.txt"), "Payment order no. 7");
        // No PIN is set on this model, so SignXAdESWorker has to ask for it through the same
        // dialog.
        SignFileInputModel input = new SignFileInputModel();
        input.setCertificate(signer);
        input.setFilesToSign(List.of(file.toString()));
        input.setSignatureFile(dir.resolve("order.xml").toString());
        input.setType("Detached");
        input.setSignFormat("XAdES-BES");
        input.setSignAlgorithm("SHA-256");
        String id = scheduler.scheduleWorker(new SignXAdESWorker(input));
        EnterPinDialog dialog = Gui.waitForFrame(EnterPinDialog.class);
        // Typing the real PIN lets the job finish with one signature and the XML file written.
        Gui.find(dialog, JPasswordField.class, f -> true).setText(new String(TestEnvironment.PIN));
        Gui.click(dialog, "OK");
        assertEquals(1, scheduler.getResult(id, XadesSignatureModelContainer.class).getSignatures().size());
        assertTrue(Files.exists(dir.resolve("order.xml")));
    }
}
