package md.cts.pkcs11.providers.workers;

import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.utils.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;

/**
 * This worker is used to decrypt an asymmetrically CMS encrypted file.
 */
public class DecryptCMSAsymmetricWorker extends SecurityOperationWorker<EncryptDecryptFileResponseModel> {

    /**
     * The file which is to be decrypted
     */
    private String fileToDecrypt;

    /**
     * The destination decrypted file.
     */
    private String destinationFile;

    /**
     * The certificate used to decrypt data
     */
    private CertificateModel certificate;

    /**
     * The password used to secure the private key used for decryption.
     */
    private char[] pin;

    PKCS11PinProvider loginManager;

    /**
     * Creates a new instance of this asymmetrically encrypted file  decryption worker.
     * @param secProvider The security operation provider which provides information about the
     * underlying security provider, provider etc.
     * @param fileToEncrypt The file to be decrypted
     * @param destinationFile The destination file in which the decrypted data is written
     * @param certificate The certificate which is used for decrypting.
     * @param pin The password used to secure this perticular certificate at the time of generation.
     */
    public DecryptCMSAsymmetricWorker(SecurityOperationProvider secProvider, String fileToEncrypt, String destinationFile,
            CertificateModel certificate, char[] pin) {
        super(secProvider);

        this.fileToDecrypt = fileToEncrypt;
        this.destinationFile = destinationFile;
        this.certificate = certificate;
        this.pin = pin;
    }

    /**
     * Decrypts an encrypted file with the given key.
     *
     * @return A worker result containing the path of the decrypted file
     *
     * @throws OperationFailedException :if the decryption fails
     */
    @Override
    public EncryptDecryptFileResponseModel call() throws OperationFailedException, InvalidPinException {
        // The paths are compared as plain strings before any file is opened.
        if (fileToDecrypt.equals(destinationFile)) {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }

        Provider provider = secProvider.getProvider();
        SecurityProvider cmsSecurityProvider = secProvider.getSecurityProvider();

        // This sets the global CMS security provider, so it applies to all later CMS work in the
        // process. It must happen before the enveloped data is parsed.
        SecurityProvider.setSecurityProvider(cmsSecurityProvider);

        // The certificate is checked for encryption use before the token is unlocked or the file
        // is read.
        GlobalCertificateProvider.get().validateCertificate(certificate, OidsXml.OPERATION_ENCRYPTION);

        // Unlock PKCS11 tokens
        if (provider instanceof IAIKPkcs11) {
            // The login manager must be installed before getPrivateKey, which may need a token
            // login. The sessionId selects this worker's login context.
            loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(null), sessionId);

            IAIKPkcs11 prov = (IAIKPkcs11) provider;

            prov.setLoginManager(loginManager);
        }

        // The private key is looked up by the certificate label in the current provider.
        PrivateKey key = secProvider.getPrivateKey(certificate.getLabel());

        // Get the input stream of the file to be decrypted
        FileInputStream dataInputStream;
        EnvelopedDataStream envelopedData;

        try {
            dataInputStream = new FileInputStream(fileToDecrypt);
            Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.INFO, "Reading the file that should be decrypted...");

        } catch (FileNotFoundException ex) {
            Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }

        try {
            try {
                envelopedData = new EnvelopedDataStream(dataInputStream);
            } catch (IOException ex) {
                Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
                throw new OperationFailedException("exception.general.io_exception", ex);
            } catch (CMSParsingException ex) {
                Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
                throw new OperationFailedException("exception.decryption.invalid_file_format", ex);
            }

            RecipientInfo[] infos = envelopedData.getRecipientInfos();

            // -1 means no recipient matched. The first recipient entry that matches the
            // certificate is used.
            int recipientIndex = -1;
            for (int i = 0; i < infos.length; i++) {
                RecipientInfo recipientInfo = infos[i];
                if (recipientInfo.isRecipientInfoFor(certificate.getCertificate()) != null) {
                    recipientIndex = i;
                    break;
                }
            }

            if (recipientIndex == -1) {
                // There no certificate associated with the enveloped file 
                throw new OperationFailedException("exception.decryption.wrong_certificate", new Exception("The selected certificate was not used for encrypting of this file"));
            }

            InputStream decrypted = null;
            FileOutputStream decryptedFileStream = null;
            try {
                Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.INFO, "Starting to decrypt the file ...");
                // The recipient index must be the one found for this certificate, or the content
                // key cannot be recovered with this private key.
                envelopedData.setupCipher(key, recipientIndex);
                decrypted = envelopedData.getInputStream();
                decryptedFileStream = new FileOutputStream(destinationFile);
                Util.copyStream(decrypted, decryptedFileStream, null);
            } catch (IOException ex) {
                Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
                throw new OperationFailedException("exception.general.io_exception", ex);
            } catch (InvalidKeyException ex) {
                Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
                throw new OperationFailedException("exception.decryption.invalid_key", ex);
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
                throw new OperationFailedException("exception.general.no_such_algorithm", ex);
            } catch (CMSException ex) {
                Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
                throw new OperationFailedException("exception.decryption.invalid_file_format", ex);
            } finally {
                if (decryptedFileStream != null) {
                    try {
                        decryptedFileStream.close();
                        Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.INFO, "File successfully decrypted.");
                    } catch (IOException ex) {
                        Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        } finally {
            try {
                // The input file is closed whether parsing or decryption succeeded or failed.
                dataInputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(DecryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Reached only when decryption finished without an exception. The PKCS#11 session pool is
        // cleared after the key was used.
        if (provider instanceof IAIKPkcs11) {
            IAIKPkcs11 prov = (IAIKPkcs11) provider;

            prov.getTokenManager().clearSessionPool(true);
        }

        // The returned path is the destination exactly as the caller gave it.
        return new EncryptDecryptFileResponseModel(destinationFile);
    }
}
