/*
 * Signs a PDF with a certificate's private key from a security provider, writing the signature as
 * an appended revision into a separate destination file, then tries to add LTV validation data to
 * that file. call first opens the source with PDFBox to check its access permissions and refuses
 * read-only files with a Swing notice. Otherwise it validates the certificate, hands a PIN
 * provider to IAIK PKCS#11 providers, builds the certificate chain, and optionally uses a
 * time-stamp client for the PAdES-T format. After signing, OCSP and CRL data are merged in a
 * second append pass through a temporary file that then replaces the signed file. If that pass
 * fails the plain signed file is kept; any other failure deletes the destination file, and the
 * token login and session pool are cleared in finally blocks.
 */
package md.cts.pkcs11.providers.workers;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.CrlClientOnline;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.x509.X509Certificate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.util.ByteArrayWrapper;
import md.cts.pkcs11.util.DrawingPanel;
import md.cts.pkcs11.util.PdfProtectedDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Worker whose call result is the signed file's path; the provider handed to the superclass is
 * looked up from the input certificate's provider id.
 */
public class SignPDFWorker extends SecurityOperationWorker<SignPdfResponseModel> {
    
    /**
     * Source path, destination path, PIN, format, algorithm and certificate for one signing run.
     */
    private SignPdfInputModel input;
    /**
     * Set in call only for IAIK PKCS#11 providers; the outer finally logs out through it under
     * that same instanceof check.
     */
    private PKCS11PinProvider loginManager;
    /**
     * pdfState selects whether the visible box position comes from the DrawingPanel or from a
     * fixed corner; signature selects whether a visible appearance is drawn at all and may be
     * overwritten by the panel's choice.
     */
    private boolean pdfState, signature;
    /**
     * Box centre in PDF user space, computed from the panel's point; only set when both pdfState
     * and signature are true on entry.
     */
    private Point lastpoint;

    public Point point;
    /**
     * Page that receives the visible signature; stays 1 unless the panel reports a page.
     */
    private int page = 1;
    String fileNamePdf = null;
    /**
     * Kept as fields so the outer catch in call can close the stream and delete a partly written
     * destination file.
     */
    private File f;
    private FileOutputStream fout;
    /**
     * Defaults for the appearance's location and reason text; the setters replace them before call
     * runs.
     */
    private String location = "Moldova";
    private String reason = "MoldSign signature";
    
    public SignPDFWorker(SignPdfInputModel input, boolean pdfState, boolean signature) {
        super(SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId()));
        this.input = input;
        this.pdfState = pdfState;
        this.signature = signature;

    }

    public void setLocation( String location ){
        this.location = location;
    }
    
    public void setReason( String reason ){
        this.reason = reason;
    }
    
    /**
     * Copies source to dest in 1024-byte chunks until read returns no more bytes; both streams are
     * closed in finally.
     */
    private static void copyFile(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            is.close();
            os.close();
        }
    }
    

    /**
     * Verifies that a PDF file contains signatures.
     *
     * @param path the PDF file
     * @return true if there is at least one signature
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public boolean verifySignatures(String path) throws IOException, GeneralSecurityException {
        // The AcroFields are obtained before the reader is closed, and the signature names are
        // counted from them afterwards.
        PdfReader reader = new PdfReader(path);
        AcroFields fields = reader.getAcroFields();
        reader.close();
        return fields.getSignatureNames().size() > 0;
    }
    /**
     * Shows a non-modal frame naming only the file's last path segment; closing it hides the frame
     * rather than exiting the application.
     */
    private static void createWindow(String fileName) {
        JFrame frame = new JFrame("File is read only");
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        JLabel textLabel = new JLabel("File: " + getFileName(fileName) + " read only", SwingConstants.CENTER);
        textLabel.setPreferredSize(new Dimension(400, 120));
        frame.getContentPane().add(textLabel, BorderLayout.CENTER);
        frame.setLocationRelativeTo(null);
        frame.pack();
        frame.setVisible(true);
    }
    
    /**
     * Cuts at the last forward slash if there is one, otherwise at the last backslash; for
     * example, "C:\docs\a.pdf" gives "a.pdf", while "dir/sub\x" gives "sub\x" because the forward
     * slash is checked first.
     */
    private static String getFileName(String file) {
        if (file.lastIndexOf("/") != -1) {
            return file.substring(file.lastIndexOf("/") + 1);
        } else if (file.lastIndexOf("\\") != -1) {
            return file.substring(file.lastIndexOf("\\") + 1);
        }
        
        return file;
    }
    
    /**
     * Runs on the worker thread and either returns the destination path or throws
     * OperationFailedException; a read-only source never reaches the signing code.
     */
    @Override
    public SignPdfResponseModel call() throws OperationFailedException, InvalidPinException {
        
        // Starts as true, so a source PDFBox rejects with InvalidPasswordException (caught below
        // without rethrow) is handled as read-only.
        boolean readOnly = true;
        
        try {
            File initialFile = new File(input.getOriginalFile());
            try (InputStream targetStream = new FileInputStream(initialFile)) {
                PDDocument doc = PDDocument.load(targetStream);
                Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "File is read only");
                // Replaced by PDFBox's permission flag; only a document whose current permissions
                // are not read-only goes on to signing.
                readOnly = doc.getCurrentAccessPermission().isReadOnly();
                doc.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new OperationFailedException("exception.general.file_not_found", e);
        } catch (InvalidPasswordException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            throw new OperationFailedException("exception.general.io_exception", e);
        }
        
        if (readOnly == false) {
            Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Signing PDF file  operation started...");
            // Certificate validation for the signing operation happens before any file is opened
            // or written.
            GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), OidsXml.OPERATION_SIGNING);
            Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Certificate validated.");
            // Trims both paths before comparing, so names that differ only by surrounding spaces
            // count as the same file and are rejected before the destination is opened for
            // writing.
            if (
                    input.getOriginalFile() != null && input.getSignedFile() != null
                            && input.getOriginalFile().trim().equals(input.getSignedFile().trim())) {
                
                throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
            }
            
            // A null PIN is passed to PKCS11PinProvider as-is; the EnterPinDialog given alongside
            // it is tied to the requester.
            char[] pin = null;
            if (input.getPin() != null) {
                pin = input.getPin().toCharArray();
            }
            
            Provider p = secProvider.getProvider();
            // Only IAIK PKCS#11 providers get the PIN provider as their login manager; other
            // providers are used without it.
            if (p instanceof IAIKPkcs11) {
                loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(input.getRequester()), sessionId);
                IAIKPkcs11 prov = (IAIKPkcs11) p;
                prov.getLoginManager();
                prov.setLoginManager(loginManager);
            }
            
            try {
                
                // The chain models are unwrapped into X509Certificates in the same order, and that
                // order becomes the certificate array embedded in the signature and used for CRL
                // lookup.
                List<CertificateModel> chainModels = GlobalCertificateProvider.get().getCertificateChain(input.getCertificate());
                List<X509Certificate> chain = new ArrayList<X509Certificate>(chainModels.size());
                for (CertificateModel certModel : chainModels) {
                    chain.add(certModel.getCertificate());
                }
                // The exception type is matched by canonical name, so the password dialog is shown
                // only for iText's bad-password exception; the read failure is still logged and
                // rethrown.
                String bpex = "com.itextpdf.text.exceptions.BadPasswordException";
                
                PdfReader reader;
                
                // Global iText flag that lets PdfReader open documents restricted by an owner
                // password without supplying that password.
                PdfReader.unethicalreading = true;
                
                try {
                    reader = new PdfReader(input.getOriginalFile());
                    System.out.println(input.getOriginalFile() + "  <<<<< ORIGINAL FILE");
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Reading the pdf file...");
                } catch (IOException ex) {
                    if (bpex.equals(ex.getClass().getCanonicalName())) {
                        PdfProtectedDialog dlg = new PdfProtectedDialog();
                        dlg.init();
                    }
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.SEVERE, null, ex);
                    throw new OperationFailedException("exception.general.io_exception", ex);
                }
                
                try {
                    // The destination file is created if missing and then opened for writing,
                    // which truncates any existing contents.
                    f = new File(input.getSignedFile());
                    System.out.println(input.getSignedFile() + "  <<<<< SIGNED FILE");
                    System.out.println(f.exists() + "  << SIGNED FILE EXISTS T/F");
                    if (!f.exists()) {
                        f.createNewFile();
                        Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Created new destination  file.");
                    }
                    fout = new FileOutputStream(f);
                } catch (IOException ex) {
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.SEVERE, null, ex);
                    throw new OperationFailedException("exception.general.io_exception_write", ex);
                }
                PdfStamper stp;
                try {
                    // Passing '\0' keeps the source PDF version, the temp directory lets iText
                    // buffer the signed output in a temporary file, and true appends the signature
                    // as an incremental revision instead of rewriting the document.
                    stp = PdfStamper.createSignature(reader, fout, (char) 0, new File(System.getProperty("java.io.tmpdir")), true);
                } catch (DocumentException ex) {
                    // On stamper failure the destination stream is closed before rethrowing; the
                    // partly created file is then deleted by the outer catch.
                    try {
                        fout.close();
                    } catch (IOException ex1) {
                    }
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.SEVERE, null, ex);
                    throw new OperationFailedException(ex);
                } catch (IOException ex) {
                    try {
                        fout.close();
                    } catch (IOException ex1) {
                    }
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.SEVERE, null, ex);
                    throw new OperationFailedException("exception.general.io_exception_write", ex);
                }
                
                //get tsa if time certification is required.
                TSAClientBouncyCastle tsaClient = null;
                // A time-stamp client is built only for the exact format string "PAdES-T"; for any
                // other format tsaClient stays null and the signature carries no time-stamp token.
                if ("PAdES-T".equals(input.getFormat())) {
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO,"Attemting to contact time-stamp server");
                    // The URL's last segment comes from the certificate's serial-number bytes
                    // after ByteArrayWrapper's reverse and toString.
                    ByteArrayWrapper serialNumber = new ByteArrayWrapper(input.getCertificate().getCertificate().getSerialNumber().toByteArray());
                    serialNumber.reverse();
                    // Empty user name and password, 6500 as the estimated token size in bytes, and
                    // SHA-256 as the digest for the time-stamp request.
                    tsaClient = new TSAClientBouncyCastle("http://tsp.timestamp.example/tsa/" + serialNumber.toString(), "", "", 6500, "sha256");
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Time stamp acquired.");
                }
                
                // The appearance is taken from the stamper before the reader is closed; the
                // stamper keeps using it until signDetached finishes.
                PdfSignatureAppearance sap = stp.getSignatureAppearance();
                
                reader.close();
                
                // The panel step runs only when both flags are true; it blocks until the user has
                // picked a position.
                if (pdfState && this.signature) {
                    String inputpath = input.getOriginalFile();
                    File inputfile = new File(inputpath);
                    PDDocument document = PDDocument.load(inputfile);
                    try {
                        // The height of the first page is always used for the y-axis flip,
                        // whichever page the user chooses.
                        float pageHeight = document.getPage(0).getMediaBox().getHeight();

                        DrawingPanel panel = new DrawingPanel(document);
                        panel.init(panel);
                        // The worker thread waits on the panel's monitor until something calls
                        // notify on it; the point, page and signature flag are read only after
                        // that wake-up, and an interrupted wait is only logged.
                        synchronized (panel) {
                            try {
                                panel.wait();
                            } catch (Exception ex) {
                                Logger.getLogger(SignPDFWorker.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                        Point newpoint = panel.getFinalPoint();

                        // Scales both panel coordinates up by a quarter with integer division,
                        // then flips y from the top-origin screen axis to PDF's bottom-origin
                        // axis; for example, point (400, 200) on an 842-high page gives (500, 842
                        // - 250) = (500, 592).
                        lastpoint = new Point((newpoint.x) + newpoint.x / 4, Math.round(pageHeight) - (newpoint.y + newpoint.y / 4));
                    
                        // Adds 1 to the panel's page index to get the 1-based page number that
                        // iText's setVisibleSignature expects.
                        page = panel.getFinalPage() + 1;
                    
                        // The panel's choice replaces the flag, so the user can still drop the
                        // visible appearance at this point.
                        this.signature = panel.getSignature();
                    
                    } finally {
                        document.close();
                    }
                }
                
                if (this.signature) {
                    
                    // Times font loaded from the classpath with Identity-H encoding and embedded,
                    // so layer-2 text can show characters outside Latin-1.
                    BaseFont bf = BaseFont.createFont("md/cts/pkcs11/providers/pin_providers/resources/TIMES.TTF", "Identity-H",
                                                      true);
                    Font fnt = new Font(bf);
                    
                    sap.setLayer2Font(fnt);
                    
                    sap.setReason(reason);
                    
                    sap.setLocation(location);
                    
                    // The stamp image is loaded as an AWT image from the classpath and converted
                    // to an iText image for the appearance.
                    Image img =
                            Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/md/cts/pkcs11/providers/pin_providers/resources/pdfSignatureImage.png"));
                    
                    com.itextpdf.text.Image i = com.itextpdf.text.Image.getInstance(img, null);
                    
                    sap.setImage(i);
                    
                    if (pdfState) {
                        // Box 196 wide and 56 high, with its x centre shifted 20 units right of
                        // lastpoint; for lastpoint (500, 592) it spans x 422 to 618 and y 549 to
                        // 605.
                        sap.setVisibleSignature(new Rectangle(lastpoint.x - 98 + 20, lastpoint.y - 43, lastpoint.x + 98 + 20, lastpoint.y + 13),
                                                page, null);
                    } else {
                        // Same 196 by 56 size placed near the lower-left corner of the page held
                        // in page.
                        sap.setVisibleSignature(new Rectangle(10, 10, 206, 66), page, null);
                    }
                }
                
                ExternalDigest digest = new BouncyCastleDigest();
                // The private key is fetched by the certificate's label from the same provider
                // whose name is given to PrivateKeySignature, so the signing runs inside that
                // provider.
                PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());
                // This local shadows the signature field; from here on, a bare signature means the
                // ExternalSignature, not the visible-appearance flag.
                ExternalSignature signature =
                        new PrivateKeySignature(key, input.getAlgorithm(), secProvider.getProvider().getName());
                try {
                    
                    Certificate[] certs = chain.toArray(new X509Certificate[chain.size()]);
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO,"Attemting to sign the pdf file..");
                    // No CRL list or OCSP client is embedded at signing time; estimated size 0
                    // lets iText estimate the signature space itself, and CADES selects the CAdES
                    // signature format.
                    MakeSignature.signDetached(sap, digest, signature, certs, null, null, tsaClient, 0,
                                               MakeSignature.CryptoStandard.CADES);
                    
                } catch (DocumentException ex) {
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.SEVERE, null, ex);
                    throw new OperationFailedException(ex);
                } catch (Throwable et) {
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.SEVERE, null, et);
                    throw new OperationFailedException(et);
                } finally {
                    try {
                        if (p instanceof IAIKPkcs11) {
                            IAIKPkcs11 prov = (IAIKPkcs11) p;
                            prov.getTokenManager().clearSessionPool(true);
                        }
                    } catch (Throwable ex) {
                        Logger.getLogger(SignPDFWorker.class.getName()).log(Level.WARNING, "Could not clearSessionPool..", ex);
                    }
                    try {
                        fout.close();
                    } catch (IOException ex) {
                    }
                }
                
                // Second pass: reads the signed file, appends validation data into "<signed>.tmp",
                // then moves the temp file over the signed file.
                File ltvFile = null;
                File originalSigned = null;
                String fname;
                PdfReader signedReader = null;
                FileOutputStream ltvOut = null;
                try {

                    fname = input.getSignedFile();

                    originalSigned = new File(fname);

                    ltvFile = new File(fname + ".tmp");

                    if (!ltvFile.exists()) {
                        ltvFile.createNewFile();
                        Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Created new LTV temp destination  file.");
                    }

                    Certificate[] certs = chain.toArray(new X509Certificate[chain.size()]);

                    // The CRL client is built from the same chain array used for signing.
                    CrlClientOnline crlc = new CrlClientOnline(certs);
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Entering ltv adding procedure.");
                    
                    AccessPermission ap = new AccessPermission();
                    
                    ap.setCanPrint(true);
                    ap.setCanFillInForm(true);
                    
                    signedReader = new PdfReader(input.getSignedFile());
                    ltvOut = new FileOutputStream(ltvFile);
                    // '\0' keeps the PDF version, and true appends a new revision so the signature
                    // bytes already written stay unchanged.
                    stp = new PdfStamper(signedReader, ltvOut, '\0', true );
                    
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Stamper ready starting procedure.");
                    
                    LtvVerification v = stp.getLtvVerification();
                    AcroFields fields = stp.getAcroFields();
                    
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Acrofields retrieved.");

                    List<String> nms = fields.getSignatureNames();
                    // Takes the last name in the list as the signature that decides which LTV
                    // branch runs; an empty list throws and lands in the catch below.
                    String sname = nms.get(nms.size() - 1);
                    // BouncyCastle is registered first so the verifySignature call below can find
                    // the provider by name.
                    Security.addProvider(new BouncyCastleProvider());
                    
                    PdfPKCS7 pkcs7 = fields.verifySignature(sname, new BouncyCastleProvider().getName());
                    
                    // For a document time-stamp only the signing certificate gets OCSP and CRL
                    // entries; otherwise every signature gets entries for its whole chain.
                    if (pkcs7.isTsp()) {
                        Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "pkcs7 is tsp, adding ltv checkout..");
                        v.addVerification(sname, new OcspClientBouncyCastle(), crlc, LtvVerification.CertificateOption.SIGNING_CERTIFICATE, LtvVerification.Level.OCSP_CRL,
                                          LtvVerification.CertificateInclusion.NO);
                    } else {
                        for (String nm : nms) {
                            Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Adding ltv checkout..");
                            v.addVerification(nm, new OcspClientBouncyCastle(), crlc, LtvVerification.CertificateOption.WHOLE_CHAIN, LtvVerification.Level.OCSP_CRL,
                                              LtvVerification.CertificateInclusion.NO);
                        }
                    }
                    // merge writes the collected entries into the document before the stamper
                    // closes the temp output.
                    v.merge();
                    stp.close();
                    reader.close();
                    signedReader.close();
                    
                    // Replaces the signed file with its LTV-enabled copy only after every stream
                    // on both files is closed.
                    Files.move(ltvFile.toPath(), originalSigned.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "Document enabled for LTV");
                    
                } catch (Throwable ex) {
                    Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "LTV addition failed..");
                    originalSigned = null;
                    if (signedReader != null) {
                        signedReader.close();
                    }
                    if (ltvOut != null) {
                        try {
                            ltvOut.close();
                        } catch (IOException ex1) {
                        }
                    }
                    if (ltvFile != null) {
                        ltvFile.delete();
                    }
                }
            } catch (Throwable ex) {
                if (f != null && f.exists()) {
                    try {
                        if (fout != null) {
                            fout.close();
                        }
                    } catch (IOException ex1) {
                        Logger.getLogger(SignPDFWorker.class.getName()).log(Level.SEVERE, null, ex1);
                    }
                    f.delete();
                }
                System.out.println(ex);
                throw new OperationFailedException("exception.general.unknown_problem", ex);
            } finally {
                try {
                    if (p instanceof IAIKPkcs11) {
                        loginManager.logout();
                        IAIKPkcs11 prov = (IAIKPkcs11) p;
                        prov.getTokenManager().clearSessionPool(true);
                    }
                } catch (Throwable e) {
                }
            }
            
            Logger.getLogger(SignPDFWorker.class.getName()).log(Level.INFO, "File successfully signed.");
            // The response carries the destination path as given in the input, whether or not the
            // LTV pass succeeded.
            return new SignPdfResponseModel(input.getSignedFile());
            
        } else {
            // A read-only source only shows the notice window and then fails; no destination file
            // is created.
            createWindow(input.getOriginalFile());
            throw new OperationFailedException("exception.general.unknown_problem", new Throwable("File is read only"));
        }
    }
}
