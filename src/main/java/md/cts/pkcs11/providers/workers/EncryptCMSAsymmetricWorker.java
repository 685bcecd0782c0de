/*
 * Encrypts a file for one certificate holder as CMS enveloped data. The certificate is first
 * checked for the encryption operation, then the source file is opened as a stream and wrapped in
 * an EnvelopedDataStream with AES-128-CBC as content cipher. A single key-transport recipient,
 * built from the certificate with RSA encryption, is attached. The content is encrypted while the
 * structure is streamed to the destination file. Every failure becomes an OperationFailedException
 * carrying a message key, and the response model holds the destination path.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509ExtensionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public class EncryptCMSAsymmetricWorker extends
        SecurityOperationWorker<EncryptDecryptFileResponseModel> {

    /**
     * Path of the plain input file; must differ from destinationFile.
     */
    private String fileToEncrypt;
    private String destinationFile;
    /**
     * The recipient certificate; its key wraps the content-encryption key.
     */
    private CertificateModel certificate;

    public EncryptCMSAsymmetricWorker(SecurityOperationProvider secProvider,
            String fileToEncrypt, String destinationFile,
            CertificateModel certificate) {
        super(secProvider);
        this.fileToEncrypt = fileToEncrypt;
        this.destinationFile = destinationFile;
        this.certificate = certificate;
    }

    @Override
    public EncryptDecryptFileResponseModel call()
            throws OperationFailedException, InvalidPinException {
        // Source and destination are compared as strings, so two different spellings of the same
        // path pass this check.
        if (fileToEncrypt.equals(destinationFile)) {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }
        // Validation runs before any file is opened, so an unsuitable certificate fails without
        // touching the file system.
        GlobalCertificateProvider.get().validateCertificate(certificate, OidsXml.OPERATION_ENCRYPTION);
        FileInputStream dataInputStream = null;
        try {
            dataInputStream = new FileInputStream(fileToEncrypt);
            Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.INFO, "Reading the file that needs to be encrypted with certificate");
        } catch (FileNotFoundException ex) {
            Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException(
                    "exception.general.file_not_found", ex);
        }

        // create the EnvelopedData object
        EnvelopedDataStream envelopedData = null;
        try {
            // The shared AES-128-CBC AlgorithmID constant is cloned so the stream works on its own
            // instance.
            envelopedData = new EnvelopedDataStream(dataInputStream,
                    (AlgorithmID) AlgorithmID.aes128_CBC.clone());
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }

        // create the KeyTransRecipient, for recipient info type
        // determination
        KeyTransRecipientInfo info = null;
        // Building the recipient info can fail on certificate extensions, which is reported under
        // the certificate_exception key.
        try {
            // create our recipient info
            info = new KeyTransRecipientInfo(certificate.getCertificate(),
                    0,
                    AlgorithmID.rsaEncryption);
        } catch (X509ExtensionException ex) {
            Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException(
                    "exception.general.certificate_exception", ex);
        }

        // Set recipient infos
        envelopedData.setRecipientInfos(new RecipientInfo[] { info });

        // write enveloped data to a file
        FileOutputStream envelopedDataOutputStream = null;
        try {
            envelopedDataOutputStream = new FileOutputStream(destinationFile);
            // writeTo pulls data from the input stream as it encrypts, so reading and writing both
            // happen inside this call.
            envelopedData.writeTo(envelopedDataOutputStream);
            Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.INFO, "Encryption of the file started...");
        } catch (IOException ex) {
            Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException(
                    "exception.general.io_exception_write", ex);
        } finally {
            // The output stream is null only if FileOutputStream failed, so it is closed only when
            // it was opened.
            if (envelopedDataOutputStream != null) {
                try {envelopedDataOutputStream.close();} catch (IOException ex1) {Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex1);}
            }
            // The input stream is closed here on both the success and the write-failure path.
            try {dataInputStream.close();} catch (IOException ex1) {Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex1);}
        }
        Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.INFO, "Encryption of the file with a certificate finished.");

        // The response holds only the destination path.
        return new EncryptDecryptFileResponseModel(destinationFile);
    }

}
