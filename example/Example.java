/*
 * Example: the library used the way the MoldSign client uses it. A card is found, the test signer is imported onto it,
 * a file is signed as XAdES-T and a PDF as PAdES-T, and both are verified. Run by example/run.sh (see README), which
 * gives it a fresh SoftHSM2 token; it starts the PKI services stand-in (stubs/) itself.
 * Arguments: <work folder> <card PIN>
 */

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.generators.PKCS12Reader;
import md.cts.pkcs11.cards.certificates.importers.CertificateCardImporter;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.providers.workers.SignPDFWorker;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;
import md.cts.pkcs11.providers.workers.VerifyPDFWorker;
import md.cts.pkcs11.providers.workers.VerifySignedFileWorker;
import stubs.pki.PkiServer;

public class Example {

    public static void main(String[] args) throws Exception {
        // Both arguments are required; a missing one ends the run with
        // ArrayIndexOutOfBoundsException. The folder is made absolute so the paths given to the
        // workers do not depend on the current directory.
        File work = new File(args[0]).getAbsoluteFile();
        String pin = args[1];

        // MoldSign's PKI services: here the stand-in, with the code's time-stamp hosts routed to it
        File pki = new File(work, "pki");
        // The server serves files from the pki folder. The port it returns is what the proxy
        // properties below point to, so it must start first.
        int port = PkiServer.start(pki, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Trust anchors for verification come from trusted.jks in the same folder.
        GlobalCertificateProvider.get().registerProvider(new JKSCacheCertificateProvider(new File(pki, "trusted.jks").getPath()), true);

        // what the client does when a card comes in
        CardReaderManager.getInstance().registerCardActionObserver(evt -> {
            if (evt.getAction() == CardReaderEvent.Action.INSERTED) {
                GlobalCertificateProvider.get().registerProvider(CardObjectManipulation.getInstance(evt.getReader()), false);
                SecurityOperationsProviderManager.registerProvider(evt.getReader().getId(), new PKCS11SecurityProvider(evt.getReader()));
            }
        });
        CardReaderManager.getInstance().loadDriver("/usr/lib/softhsm/libsofthsm2.so");
        // Picks the first reader holding a card with exactly this name; get() throws
        // NoSuchElementException if there is none.
        CardReader reader = CardReaderManager.getInstance().getReaders().stream()
                .filter(r -> r.getCard() != null && "MoldSign example".equals(r.getCard().getName())).findFirst().get();
        System.out.println("Card: " + reader.getCard().getName() + ", serial " + reader.getCard().getSerialNumber());

        // Writes the key and certificate from signer.p12 onto the card, using the card PIN given
        // on the command line.
        new CertificateCardImporter(reader.getCard()).storeCertificateData(
                new PKCS12Reader(new File(pki, "signer.p12").getPath(), "1234".toCharArray()), pin.toCharArray(), true);
        // Re-reads the card objects after the import, so the certificate list below includes the
        // new one.
        CardObjectManipulation.getInstance(reader).refreshCertificates();
        // Takes the first card certificate whose subject DN contains "signer"; get() ends the run
        // if the import left none.
        CertificateModel signer = CardObjectManipulation.getInstance(reader).getCertificates(true).stream()
                .filter(c -> c.getCertificate().getSubjectDN().toString().contains("signer")).findFirst().get();
        System.out.println("Signer: " + signer.getCertificate().getSubjectDN());

        // One scheduler runs all four jobs; each result is fetched through the handle that
        // scheduleWorker returns and typed by the class passed in.
        Scheduler scheduler = SchedulerManager.getDefault();
        File contract = new File(work, "contract.txt");
        Files.writeString(contract.toPath(), "Contract no. 1\n");
        SignFileInputModel xades = new SignFileInputModel();
        xades.setCertificate(signer);
        xades.setPin(pin);
        xades.setFilesToSign(List.of(contract.getPath()));
        xades.setSignatureFile(new File(work, "contract.xml").getPath());
        // Detached means the XML signature goes to contract.xml and refers to contract.txt, which
        // stays unchanged. XAdES-T adds a signature time-stamp, whose time is printed below.
        xades.setType("Detached");
        xades.setSignFormat("XAdES-T");
        xades.setSignAlgorithm("SHA-256");
        XadesSignatureModelContainer signed = scheduler.getResult(
                scheduler.scheduleWorker(new SignXAdESWorker(xades)), XadesSignatureModelContainer.class);
        XAdESSignatureModel signature = signed.getSignatures().get(0);
        System.out.println("XAdES: " + signature.getType() + ", " + signature.getSignatureFormat() + ", time-stamp "
                + signature.getTimestamp().getTime() + " -> " + xades.getSignatureFile());
        // Verification needs the same list of contract paths as signing, the id of the signature
        // to check, and the card's security provider, found by the provider id stored in the
        // signer model.
        boolean xadesValid = scheduler.getResult(scheduler.scheduleWorker(new VerifySignedFileWorker(
                SecurityOperationsProviderManager.getProvider(signer.getProviderId()), xades.getSignatureFile(),
                List.of(contract.getPath()), signature.getId())), VerifySignedFileResponseModel.class).isValid();
        System.out.println("XAdES verification: " + (xadesValid ? "valid" : "invalid"));

        File pdf = new File(work, "contract.pdf");
        // Builds a one-page PDF with iText; close() finishes writing the file before it is signed.
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Contract no. 1"));
        document.close();
        SignPdfInputModel pades = new SignPdfInputModel();
        pades.setCertificate(signer);
        pades.setPin(pin);
        pades.setOriginalFile(pdf.getPath());
        pades.setSignedFile(new File(work, "contract-signed.pdf").getPath());
        pades.setFormat("PAdES-T");
        pades.setAlgorithm("SHA-256");
        String signedPdf = scheduler.getResult(scheduler.scheduleWorker(new SignPDFWorker(pades, false, true)),
                SignPdfResponseModel.class).getSignedFile();
        System.out.println("PAdES-T -> " + signedPdf);
        // Only the signed file is given; the PDF check needs no certificate or provider.
        VerifyPdfInputModel check = new VerifyPdfInputModel();
        check.setSignedFile(signedPdf);
        boolean pdfValid = scheduler.getResult(scheduler.scheduleWorker(new VerifyPDFWorker(check)),
                VerifyPdfResponseModel.class).isValid();
        System.out.println("PDF verification: " + (pdfValid ? "valid" : "invalid"));

        // Schedulers are stopped after the server. System.exit then ends the JVM even if
        // non-daemon threads are still running.
        PkiServer.stop();
        SchedulerManager.stopAllSchedulers();
        System.exit(0);
    }
}
