package md.cts.pkcs11.providers.workers;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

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

    private VerifyPdfInputModel input;

    public VerifyPDFWorker(VerifyPdfInputModel input) {
        super(SecurityOperationsProviderManager.getDefault());
        this.input = input;
    }

    @Override
    public VerifyPdfResponseModel call() throws OperationFailedException, InvalidPinException {
        if (input.getSignedFile() == null || "".equals(input.getSignedFile().trim())) {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }

        Provider p = secProvider.getProvider();

        try {
            PdfReader reader;
            try {
                reader = new PdfReader(input.getSignedFile());
            } catch (IOException ex) {
                Logger.getLogger(VerifyPDFWorker.class.getName()).log(Level.SEVERE, null, ex);
                throw new OperationFailedException(ex);
            }
            AcroFields af = reader.getAcroFields();
            ArrayList<String> signatureNames = af.getSignatureNames();
            if (signatureNames == null || signatureNames.isEmpty()) {
                throw new OperationFailedException("exception.signatures.verification.not_signed",
                        new Exception("The signature file doesn't contain any sognature"));
            }
            for (String signatureName : signatureNames) {

                Security.addProvider(new BouncyCastleProvider());
                PdfPKCS7 pk = af.verifySignature(signatureName, "BC");
                boolean res = pk.verify();
                if (!res) {
                    throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("Signature is invalid, probably the document has been changed"));
                }
                Calendar cal = pk.getSignDate();
                GlobalCertificateProvider.get().validateCertificate(new CertificateModel(pk.getSigningCertificate()),
                        cal.getTime(),
                        1);
                TimeStampToken timeStampToken = pk.getTimeStampToken();
                if (!pk.isTsp() && timeStampToken != null) {
                    cal = pk.getTimeStampDate();
                    if (!pk.verifyTimestampImprint()) {
                        throw new OperationFailedException("exception.signatures.timestamp_not_valid", new Exception("The timestamp is not valid"));
                    }
                    if (timeStampToken.getCertificates() instanceof X509Store) {
                        X509Store store = (X509Store)timeStampToken.getCertificates();
                        
                        SignerId siD = timeStampToken.getSID();
                        Collection matches = store.getMatches(siD);
                        
                        for (Object o : matches) {
                            if (o instanceof X509Certificate) {
                                X509Certificate cert = (X509Certificate) o;
                                GlobalCertificateProvider.get().validateCertificate(new CertificateModel(cert), cal.getTime(),
                                        3);
                            }
                        }
                    }
                }
            }
            reader.close();
        } catch (OperationFailedException ex) {
            throw ex;
        } catch (Throwable ex) {
            Logger.getLogger(VerifyPDFWorker.class.getName()).log(Level.WARNING, "Operation failed", ex);
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        } finally {
            try {
                Security.removeProvider("BC");
            } catch (SecurityException e) {
            }
            try {
                if (p instanceof IAIKPkcs11) {
                    IAIKPkcs11 prov = (IAIKPkcs11) p;
                    prov.getTokenManager().clearSessionPool(true);
                }
            } catch (Throwable e) {
            }
        }
        return new VerifyPdfResponseModel(true);
    }
}
