/*
 * Verifies every signature in a signed PDF and returns a positive response only if all checks
 * pass; each failure is thrown as an OperationFailedException instead of giving a false result.
 * call() reads the file with iText and rejects documents that have no signatures. The last
 * signature must either cover the whole file or be followed only by validation data, which
 * onlyValidationDataAppended checks by comparing the signed revision with the current file object
 * by object through bytes(). Each signature is then verified, and its signing certificate and any
 * timestamp signer certificate are validated at the matching date. The finally block closes the
 * reader, removes the "BC" provider and clears an IAIK session pool.
 */
package md.cts.pkcs11.providers.workers;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.X509Store;

public class VerifyPDFWorker extends SecurityOperationWorker<VerifyPdfResponseModel> {

    /**
     * Only getSignedFile() is read from this model; its value goes straight to PdfReader's String
     * constructor.
     */
    private VerifyPdfInputModel input;

    public VerifyPDFWorker(VerifyPdfInputModel input) {
        // The default provider's JCA Provider is used in call() only so the finally block can
        // clear its IAIK session pool.
        super(SecurityOperationsProviderManager.getDefault());
        this.input = input;
    }

    @Override
    public VerifyPdfResponseModel call() throws OperationFailedException, InvalidPinException {
        // A null or whitespace-only value is rejected before any file is opened.
        if (input.getSignedFile() == null || "".equals(input.getSignedFile().trim())) {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }

        // Read before the try so the finally block can reach it even when opening the PDF fails.
        Provider p = secProvider.getProvider();

        PdfReader reader = null;
        try {
            try {
                reader = new PdfReader(input.getSignedFile());
            } catch (IOException ex) {
                // An I/O failure is logged and wrapped with its cause; the outer catch then
                // rethrows it unchanged.
                Logger.getLogger(VerifyPDFWorker.class.getName()).log(Level.SEVERE, null, ex);
                throw new OperationFailedException(ex);
            }
            AcroFields af = reader.getAcroFields();
            ArrayList<String> signatureNames = af.getSignatureNames();
            if (signatureNames == null || signatureNames.isEmpty()) {
                throw new OperationFailedException("exception.signatures.verification.not_signed",
                        new Exception("The signature file doesn't contain any sognature"));
            }
            // Only the last name in the list is checked for whole-document coverage; earlier
            // signatures get no coverage check here.
            String lastSignature = signatureNames.get(signatureNames.size() - 1);
            // Passes if the signature reaches the end of the file, or if later revisions only add
            // validation data. For example, a DSS appended after signing makes the coverage check
            // false, but the helper can still return true.
            if (!af.signatureCoversWholeDocument(lastSignature) && !onlyValidationDataAppended(reader, af, lastSignature)) {
                throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("The document has been changed after it was signed"));
            }
            for (String signatureName : signatureNames) {

                // verifySignature below names the "BC" provider, so BouncyCastle must be
                // registered first; Security.addProvider does nothing if it is already installed,
                // and the finally block removes it.
                Security.addProvider(new BouncyCastleProvider());
                PdfPKCS7 pk = af.verifySignature(signatureName, "BC");
                // A false result means the signature value does not match the signed content. It
                // is reported as an exception, so the response built at the end is only ever true.
                boolean res = pk.verify();
                if (!res) {
                    throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("Signature is invalid, probably the document has been changed"));
                }
                Calendar cal = pk.getSignDate();
                // The signing certificate is checked for signing use at the date the signature
                // itself reports.
                GlobalCertificateProvider.get().validateCertificate(new CertificateModel(pk.getSigningCertificate()),
                        cal.getTime(),
                        OidsXml.OPERATION_SIGNING);
                TimeStampToken timeStampToken = pk.getTimeStampToken();
                // Runs only for ordinary signatures that carry an embedded timestamp; document
                // timestamps (isTsp) skip it. cal is replaced with the timestamp time, so the
                // timestamp's certificates are validated at that moment.
                if (!pk.isTsp() && timeStampToken != null) {
                    cal = pk.getTimeStampDate();
                    // Checks that the token's message imprint matches the signature it claims to
                    // timestamp.
                    if (!pk.verifyTimestampImprint()) {
                        throw new OperationFailedException("exception.signatures.timestamp_not_valid", new Exception("The timestamp is not valid"));
                    }
                    // The timestamp signer's certificate is looked up by SignerId in the token's
                    // own certificate store. If the store is not an X509Store or nothing matches,
                    // no timestamp certificate is validated.
                    if (timeStampToken.getCertificates() instanceof X509Store) {
                        X509Store store = (X509Store)timeStampToken.getCertificates();
                        
                        SignerId signerId = timeStampToken.getSID();
                        Collection matches = store.getMatches(signerId);
                        
                        for (Object o : matches) {
                            if (o instanceof X509Certificate) {
                                X509Certificate cert = (X509Certificate) o;
                                // Checked for any operation, not for signing, at the timestamp
                                // date.
                                GlobalCertificateProvider.get().validateCertificate(new CertificateModel(cert), cal.getTime(),
                                        OidsXml.OPERATION_ANY);
                            }
                        }
                    }
                }
            }
        } catch (OperationFailedException ex) {
            // Rethrown as is so the specific message key reaches the caller; all other throwables
            // are wrapped below under the generic key.
            throw ex;
        } catch (Throwable ex) {
            Logger.getLogger(VerifyPDFWorker.class.getName()).log(Level.WARNING, "Operation failed", ex);
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        } finally {
            // reader stays null when the PdfReader constructor failed.
            if (reader != null) {
                reader.close();
            }
            try {
                // A SecurityException here is ignored so the remaining cleanup still runs.
                Security.removeProvider("BC");
            } catch (SecurityException e) {
            }
            try {
                // Any failure while clearing IAIK sessions is swallowed, so it cannot replace the
                // result or the exception already raised.
                if (p instanceof IAIKPkcs11) {
                    IAIKPkcs11 prov = (IAIKPkcs11) p;
                    prov.getTokenManager().clearSessionPool(true);
                }
            } catch (Throwable e) {
            }
        }
        // Reached only after every signature and timestamp check has passed.
        return new VerifyPdfResponseModel(true);
    }

    /**
     * Whether the revisions appended after the one the signature covers only add validation data (the DSS that
     * SignPDFWorker adds for LTV): every object of the signed revision is unchanged, but the document information, the
     * XMP metadata and the catalog's DSS and Extensions entries.
     */
    private static boolean onlyValidationDataAppended(PdfReader reader, AcroFields af, String signatureName) throws IOException {
        // signed holds the document exactly as it was at the revision this signature covers.
        PdfReader signed = new PdfReader(af.extractRevision(signatureName));
        try {
            PdfDictionary catalog = reader.getCatalog();
            PdfDictionary signedCatalog = signed.getCatalog();
            // Uses the union of both catalogs' keys, so an entry that was added or removed also
            // counts as a change. DSS and Extensions are the only catalog keys allowed to differ.
            Set<PdfName> keys = new HashSet<PdfName>(catalog.getKeys());
            keys.addAll(signedCatalog.getKeys());
            keys.removeAll(Arrays.asList(PdfName.DSS, PdfName.EXTENSIONS));
            for (PdfName key : keys) {
                // Entries are compared by their serialized form. A key missing on one side
                // serializes to an empty array, so it differs from any present value.
                if (!Arrays.equals(bytes(catalog.get(key)), bytes(signedCatalog.get(key)))) {
                    return false;
                }
            }
            // Lists the objects that may be rewritten: the catalog, the Info dictionary and the
            // XMP metadata, but only when they are indirect references. The catalog's content was
            // already compared key by key above.
            Set<Integer> rewritten = new HashSet<Integer>();
            for (PdfObject object : new PdfObject[]{signed.getTrailer().get(PdfName.ROOT), signed.getTrailer().get(PdfName.INFO), signedCatalog.get(PdfName.METADATA)}) {
                if (object instanceof PdfIndirectReference) {
                    rewritten.add(((PdfIndirectReference) object).getNumber());
                }
            }
            // Starts at 1 because object 0 heads the free list. Numbers at or past the signed
            // revision's xref size are objects added later, such as DSS streams, and are not
            // compared.
            for (int i = 1; i < signed.getXrefSize(); i++) {
                if (!rewritten.contains(i) && !Arrays.equals(bytes(signed.getPdfObjectRelease(i)), bytes(reader.getPdfObjectRelease(i)))) {
                    return false;
                }
            }
            return true;
        } finally {
            // Closed on every path, including an early false return or an exception.
            signed.close();
        }
    }

    /**
     * Serializes an object with no writer; null gives an empty array, so two missing objects
     * compare equal but a missing one never equals a present one.
     */
    private static byte[] bytes(PdfObject object) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (object != null) {
            object.toPdf(null, out);
        }
        return out.toByteArray();
    }
}
