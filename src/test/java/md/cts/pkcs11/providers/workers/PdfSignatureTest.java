/*
 * Tests PDF signing and verification end to end through the default Scheduler. SignPDFWorker and
 * VerifyPDFWorker are queued with scheduleWorker, and their response models are fetched with
 * getResult using the returned id. Helpers build small iText PDFs, optionally encrypted, and fill
 * a SignPdfInputModel for the test signer with PIN 1234 and SHA-256. Another helper polls for
 * Swing windows that the workers open. One PAdES-T signed file is made lazily and shared by the
 * tests that only read it, so it must stay unchanged; the tampering tests write their altered
 * copies to new files.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import md.cts.Gui;
import md.cts.TestEnvironment;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.DrawingPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSignatureTest {

    /**
     * Static so that the folder, and the shared signed file inside it, last for the whole class
     * rather than one test.
     */
    @TempDir
    static Path dir;
    private static Path signed;

    private static Path pdf(String name, String userPassword) throws Exception {
        Path file = dir.resolve(name);
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file.toFile()));
        // Null means no encryption. Any other value, even an empty string, encrypts with 128-bit
        // standard encryption, that user password and a fixed owner password, and allows only
        // printing.
        if (userPassword != null) {
            writer.setEncryption(userPassword.getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        }
        document.open();
        document.add(new Paragraph("Contract no. 1"));
        document.close();
        return file;
    }

    private static SignPdfInputModel input(Path original, Path signedFile, String format) throws Exception {
        SignPdfInputModel input = new SignPdfInputModel();
        input.setCertificate(TestEnvironment.signer());
        input.setPin("1234");
        input.setOriginalFile(original.toString());
        input.setSignedFile(signedFile.toString());
        input.setFormat(format);
        input.setAlgorithm("SHA-256");
        return input;
    }

    private static String sign(SignPdfInputModel input) throws Exception {
        Scheduler scheduler = SchedulerManager.getDefault();
        // Worker failures surface as exceptions thrown from this call, which the refusal tests
        // catch. This passes false as the first flag and expects no interaction; the placement
        // test passes true and gets a DrawingPanel window.
        return scheduler.getResult(scheduler.scheduleWorker(new SignPDFWorker(input, false, true)), SignPdfResponseModel.class)
                .getSignedFile();
    }

    /** Signed once for the class: PAdES-T at the default place. */
    private static synchronized Path signed() throws Exception {
        // The null check runs under the class lock, so the file is signed once even if tests run
        // concurrently, and later calls return the same path.
        if (signed == null) {
            signed = Path.of(sign(input(pdf("contract.pdf", null), dir.resolve("contract-signed.pdf"), "PAdES-T")));
        }
        return signed;
    }

    private static boolean verify(Path file) throws Exception {
        VerifyPdfInputModel input = new VerifyPdfInputModel();
        input.setSignedFile(file.toString());
        Scheduler scheduler = SchedulerManager.getDefault();
        return scheduler.getResult(scheduler.scheduleWorker(new VerifyPDFWorker(input)), VerifyPdfResponseModel.class).isValid();
    }

    private static Frame waitForFrame(Predicate<Frame> which) throws InterruptedException {
        // Scans every showing frame up to 300 times, 100 ms apart, so a window has about 30
        // seconds to appear before the test fails.
        for (int i = 0; i < 300; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && which.test(frame)) {
                    return frame;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window appeared");
    }

    @Test
    void padesTAtDefaultPlaceIsTimeStampedAndLtvEnabled() throws Exception {
        PdfReader reader = new PdfReader(signed().toString());
        AcroFields fields = reader.getAcroFields();
        String name = fields.getSignatureNames().get(0);
        Rectangle place = fields.getFieldPositions(name).get(0).position;
        // With no placement, the field sits at left 10, bottom 10, right 206, top 66, a 196 by 56
        // box; the placement test expects the same size.
        assertArrayEquals(new float[]{10, 10, 206, 66}, new float[]{place.getLeft(), place.getBottom(), place.getRight(), place.getTop()});
        PdfPKCS7 pkcs7 = fields.verifySignature(name);
        assertTrue(pkcs7.verify());
        assertEquals(TestEnvironment.signer().getCertificate().getSerialNumber(), pkcs7.getSigningCertificate().getSerialNumber());
        assertNotNull(pkcs7.getTimeStampToken());
        assertTrue(pkcs7.verifyTimestampImprint());
        // The OCSP array in the document security store is what marks the signature as
        // LTV-enabled.
        assertNotNull(reader.getCatalog().getAsDict(PdfName.DSS).getAsArray(PdfName.OCSPS));
        reader.close();
    }

    @Test
    void visibleSignatureLandsWhereClickedInDrawingPanel() throws Exception {
        SignPdfInputModel input = input(pdf("placed.pdf", null), dir.resolve("placed-signed.pdf"), "PAdES");
        Scheduler scheduler = SchedulerManager.getDefault();
        String id = scheduler.scheduleWorker(new SignPDFWorker(input, true, true));
        // Waits for whichever frame holds a DrawingPanel, because the worker shows it on its own
        // thread while the test thread waits here.
        Frame frame = waitForFrame(f -> Gui.find(f, DrawingPanel.class, p -> true) != null);
        DrawingPanel panel = Gui.find(frame, DrawingPanel.class, p -> true);
        // The event is dispatched on the Swing event thread: one left-button click at panel point
        // 200, 160.
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(
                new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 200, 160, 1, false, MouseEvent.BUTTON1)));
        Gui.click(frame, "OK");
        PdfReader reader = new PdfReader(scheduler.getResult(id, SignPdfResponseModel.class).getSignedFile());
        AcroFields fields = reader.getAcroFields();
        AcroFields.FieldPosition position = fields.getFieldPositions(fields.getSignatureNames().get(0)).get(0);
        // the panel shows the page at 0.8, so a panel point is 1.25 page points, y from the top
        float x = 200 * 1.25f;
        float y = reader.getPageSize(1).getHeight() - 160 * 1.25f;
        assertEquals(1, position.page);
        // Worked through: x is 250, so the expected box runs from 172 to 368. Its bottom is 43
        // points below the clicked height and its top 13 above, giving the same 196 by 56 box as
        // the default place.
        assertArrayEquals(new float[]{x - 78, y - 43, x + 118, y + 13}, new float[]{position.position.getLeft(),
            position.position.getBottom(), position.position.getRight(), position.position.getTop()});
        reader.close();
    }

    @Test
    void sameSourceAndDestinationIsRefused() throws Exception {
        Path pdf = pdf("same.pdf", null);
        byte[] before = Files.readAllBytes(pdf);
        assertEquals("exception.signatures.both_files_match",
                assertThrows(OperationFailedException.class, () -> sign(input(pdf, pdf, "PAdES"))).getMessage());
        // Comparing bytes proves that the refused job left the source file untouched.
        assertArrayEquals(before, Files.readAllBytes(pdf));
    }

    @Test
    void passwordProtectedPdfIsRefusedAsReadOnly() throws Exception {
        // with a user password PDFBox cannot open it; with only an owner password it opens read-only
        for (String userPassword : new String[]{"secret", ""}) {
            Path out = dir.resolve("protected-signed.pdf");
            // The same file name is rewritten on each pass, once with a user password and once
            // with an empty one.
            OperationFailedException ex = assertThrows(OperationFailedException.class,
                    () -> sign(input(pdf("protected.pdf", userPassword), out, "PAdES")));
            assertEquals("File is read only", ex.getCause().getMessage());
            assertFalse(Files.exists(out));
            // Disposing the error window stops it showing, so the next pass's wait cannot match
            // this same window again.
            waitForFrame(f -> "File is read only".equals(f.getTitle())).dispose();
        }
    }

    @Test
    void verifierAcceptsSignedPdf() throws Exception {
        assertTrue(verify(signed()));
    }

    @Test
    void verifierRejectsChangedByteAndUnsignedPdf() throws Exception {
        byte[] bytes = Files.readAllBytes(signed());
        // 16 is the length of the searched text, so the index lands on the first character of the
        // creation date. The test expects changing that one byte to break the signature.
        int date = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("/CreationDate(D:") + 16;
        bytes[date]++;
        Path changed = Files.write(dir.resolve("changed.pdf"), bytes);
        assertEquals("exception.signatures.verification.invalid_signature",
                assertThrows(OperationFailedException.class, () -> verify(changed)).getMessage());
        // A PDF with no signature fails with its own message rather than being reported invalid.
        assertEquals("exception.signatures.verification.not_signed",
                assertThrows(OperationFailedException.class, () -> verify(pdf("unsigned.pdf", null))).getMessage());
    }

    @Test
    void verifierRejectsRevisionAppendedAfterSigning() throws Exception {
        Path appended = dir.resolve("appended.pdf");
        // The true argument makes PdfStamper append an incremental revision and leave the signed
        // bytes as they were. The verifier must still refuse the file because of the rectangle
        // drawn after signing.
        PdfStamper stamper = new PdfStamper(new PdfReader(signed().toString()), new FileOutputStream(appended.toFile()), '\0', true);
        PdfContentByte page = stamper.getOverContent(1);
        page.rectangle(36, 700, 200, 20);
        page.fill();
        stamper.close();
        assertEquals("exception.signatures.verification.invalid_signature",
                assertThrows(OperationFailedException.class, () -> verify(appended)).getMessage());
    }
}
