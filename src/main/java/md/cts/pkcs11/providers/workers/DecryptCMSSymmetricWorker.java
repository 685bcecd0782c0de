/*
 * Decrypts a password-protected file that may be in one of two formats and returns the output
 * path. call first settles the destination name. It then tries to parse the input as a CMS
 * EncryptedData stream keyed by the password. If that parsing raises DerInputException, call
 * closes its streams and falls back to customBCDecipher, which reads a raw header of salt, IV and
 * key-size digest followed by AES-CBC data. Both paths read fileToDecrypt and write decryptedFile,
 * so decryptedFile must be final before either runs.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.DerInputException;
import iaik.cms.CMSParsingException;
import iaik.cms.EncryptedDataStream;
import iaik.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This worker is used to decrypt a symmetrically CMS encrypted file.
 */
public class DecryptCMSSymmetricWorker extends SecurityOperationWorker<EncryptDecryptFileResponseModel> {

    /**
     * The file which is to be decrypted
     */
    private String fileToDecrypt;

    /**
     * The password which is used to decrypt data
     */
    private char[] password;

    /**
     * The destination decrypted file.
     */
    private String decryptedFile;

    /**
     * Creates a new instance of this symmetrically encrypted file  decryption worker.
     * @param secProvider The security operation provider which provides information about the
     * underlying security provider, provider etc.
     * @param fileName The file to be decrypted
     * @param destinationFile The destination file in which the decrypted data is written
     * @param password The password which is used to decrypt data.
     */
    public DecryptCMSSymmetricWorker(SecurityOperationProvider secProvider, String fileName, String destinationFile,
            char[] password) {
        super(secProvider);

        this.fileToDecrypt = fileName;
        this.password = password;
        // A null destination is accepted; call then builds the output name from the input name.
        this.decryptedFile = destinationFile;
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
        // With no destination, the input name is the starting point, and only the suffix strip
        // below can make it differ from the input.
        if (decryptedFile == null) {
            decryptedFile = fileToDecrypt;
        }

        // For example "doc.pdf.symmetric.p7m" becomes "doc.pdf"; this also applies to an
        // explicitly given destination that ends with the suffix.
        if (decryptedFile.endsWith(".symmetric.p7m")) {
            decryptedFile = decryptedFile.substring(0, decryptedFile.lastIndexOf(".symmetric.p7m"));
        }
        // This also catches a null destination for an input without the ".symmetric.p7m" suffix;
        // opening the output would otherwise truncate the file still being read.
        if (decryptedFile.equals(fileToDecrypt)) {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }

        // Get the input stream of the file to be decrypted
        FileInputStream dataInputStream;
        EncryptedDataStream encryptedData;

        try {
            dataInputStream = new FileInputStream(fileToDecrypt);
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Reading the file encrypted with password...");
            // Assigned here so the DerInputException handler can test it, because the constructor
            // below may throw before encryptedData is set.
            encryptedData = null;

        } catch (FileNotFoundException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }

        try {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Starting to decrypt the file...");
            // Parsing starts here; a DerInputException from this step or from setupCipher sends
            // the input to the non-CMS format handler.
            encryptedData = new EncryptedDataStream(dataInputStream);

            // Sets up decryption with the password; the content itself is read later through
            // getInputStream.
            encryptedData.setupCipher(password);
        } catch (InvalidParameterSpecException ex) {
            // Each checked failure of parsing or cipher setup is logged and mapped to a message
            // key, and none of them falls back to the custom format.
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.decryption.invalid_parameters", ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (CMSParsingException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.decryption.invalid_file_format", ex);
        } catch (DerInputException die) {
            // Both streams are closed before the fallback because customBCDecipher reopens
            // fileToDecrypt from its first byte, and the CMS parser has already consumed part of
            // the current stream.
            try {

                if (encryptedData != null) {
                    encryptedData.getInputStream().close();
                }

            } catch (IOException ioe) {
                Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ioe);
            }

            try {

                dataInputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
            customBCDecipher();
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "File successfully decrypted.");
            // Returning here keeps the CMS copy below from running on the fallback path.
            return new EncryptDecryptFileResponseModel(decryptedFile);
        } catch (IOException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.decryption.invalid_key", ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }

        // Reading this stream yields the plaintext; Util.copyStream drives it into the destination
        // file.
        InputStream decrypted = encryptedData.getInputStream();
        FileOutputStream decryptedFileStream = null;
        try {

            // Opening the output creates or truncates the destination file.
            decryptedFileStream = new FileOutputStream(decryptedFile);
            Util.copyStream(decrypted, decryptedFileStream, null);

            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Destination file successfully created.");
        } catch (IOException ex) {
            // Closing the output stream.
            if (decryptedFileStream != null) {
                try {
                    decryptedFileStream.close();
                } catch (IOException ex1) {
                    Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
            // Deleting the output file if created.
            File f = new File(decryptedFile);
            // The partial output is removed so a failed write leaves no incomplete plaintext file.
            if (f.exists()) {
                f.delete();
            }

            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
            throw new OperationFailedException("exception.general.io_exception_write", ex);

        } catch (Throwable ex) {
            // Any non-IOException failure during the copy, runtime errors included, is reported to
            // the caller as a wrong password.
            throw new InvalidPinException();
        } finally {
            // Runs on both success and error paths. The output stream may already have been closed
            // by the IOException handler. On the CMS path, the input stream is closed only here.
            if (decryptedFileStream != null) {
                try {
                    decryptedFileStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            try {

                dataInputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        return new EncryptDecryptFileResponseModel(decryptedFile);
    }

    /**
     * Decrypts a file that is not in CMS format. The file starts with a 16 byte
     * salt, a 16 byte IV and the SHA-512 digest of the AES key size, followed by
     * the AES/CBC/PKCS7 encrypted data.
     *
     * @throws OperationFailedException :if the decryption fails
     */
    public void customBCDecipher() throws OperationFailedException {

        // Starts as null so the handler can tell whether the input was already opened when opening
        // the output failed.
        BufferedInputStream is = null;

        BufferedOutputStream os;
        try {
            is = new BufferedInputStream(new FileInputStream(fileToDecrypt));
            // If this throws, the input opened on the previous line is closed in the handler
            // before the exception is rethrown.
            os = new BufferedOutputStream(new FileOutputStream(decryptedFile));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex1) {
                    Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
            throw new OperationFailedException("exception.general.file_not_found", ex);
        }
        // Stays false until all output is flushed, so the finally block deletes a partial or empty
        // output on any failure.
        boolean decrypted = false;
        try {
            byte[] passwordSalt = new byte[16];
            // Header layout: bytes 0-15 hold the salt, 16-31 the IV, 32-95 a 64-byte SHA-512
            // digest naming the key size, and the ciphertext starts at byte 96.
            is.read(passwordSalt);

            byte[] ivBytes = new byte[16];
            is.read(ivBytes);

            // Read the verification data
            byte[] encryptedAESType = new byte[64];
            is.read(encryptedAESType);

            // Verify the type of AES password used
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            Integer passwordBits;
            String algorithmName;
            // The field is compared with the digests of the strings "128" and "192"; digest resets
            // md, so the second comparison starts fresh. Any other value, including a short
            // header, selects 256 bits.
            if (Arrays.equals(md.digest("128".getBytes()), encryptedAESType)) {
                passwordBits = 128;
                algorithmName = "PBEWITHSHA256AND128BITAES-CBC-BC";
            } else if (Arrays.equals(md.digest("192".getBytes()), encryptedAESType)) {
                passwordBits = 192;
                algorithmName = "PBEWITHSHA256AND192BITAES-CBC-BC";
            } else {
                passwordBits = 256;
                algorithmName = "PBEWithSHA256And256BitAES-CBC-BC";
            }
            // register the Bouncy Castle Provider
            Security.addProvider(new BouncyCastleProvider());
            // Adding the provider again leaves the first installation in place, because
            // addProvider returns -1 when a provider with that name exists; the "BC" lookup here
            // needs it installed.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithmName, "BC");

            // The key comes from the password, the 16-byte salt, 65537 iterations and the key size
            // read from the header, so a different password gives a different key.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password, passwordSalt, 65537, passwordBits);
            // Only the raw key bytes are used; they are handed to the lightweight Bouncy Castle
            // cipher below, not to a JCE Cipher.
            SecretKeySpec secretKey = new SecretKeySpec(keyFactory.generateSecret(pbeKeySpec).getEncoded(), "AES");

            // create the AES cipher
            byte[] key = secretKey.getEncoded();
            KeyParameter keyParam = new KeyParameter(key);
            // The 16-byte IV from the header seeds CBC for the first block.
            CipherParameters params = new ParametersWithIV(keyParam, ivBytes);

            BlockCipherPadding padding = new PKCS7Padding();
            // AES in CBC mode with PKCS7 padding; the padding is checked and removed only in
            // doFinal.
            BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                    new CBCBlockCipher(new AESEngine()), padding);

            cipher.reset();
            // false selects decryption with the derived key and IV.
            cipher.init(false, params);

            // Reading one 16-byte block at a time keeps each processBytes output far below the
            // 512-byte obuf; the cipher may hold back the last block until doFinal.
            byte[] buf = new byte[16]; // this buffer is just to load blocks from the encrypted file
            byte[] obuf = new byte[512]; // this buffer collects the data from the decryption process
            int noBytesRead = 0; // number of bytes read from input
            int noBytesProcessed = 0; // number of bytes in output
            // read returns -1 at end of file, which ends the loop.
            while ((noBytesRead = is.read(buf)) >= 0) { // read all data from the file and process it
                noBytesProcessed = cipher.processBytes(buf, 0, noBytesRead, obuf, 0); // process the data read
                os.write(obuf, 0, noBytesProcessed); // write the data processed to the file
            }

            // doFinal decrypts the held-back last block, removes the PKCS7 padding, and throws
            // InvalidCipherTextException when the padding is not valid.
            noBytesProcessed = cipher.doFinal(obuf, 0); // complete what's left in this block cipher
            os.write(obuf, 0, noBytesProcessed);
            os.flush();
            decrypted = true;
        } catch (IOException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_provider", ex);
        } catch (InvalidKeySpecException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        } catch (DataLengthException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        } catch (IllegalStateException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        } catch (InvalidCipherTextException ex) {
            Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        } finally {
            // The output is closed before the possible delete below, and the input is closed last
            // on every path.
            try {
                os.close();
            } catch (IOException ex) {
                Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (!decrypted) {
                new File(decryptedFile).delete();
            }

            try {
                is.close();
            } catch (IOException ex) {
                Logger.getLogger(DecryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

    }

}
