/*
 * Encrypts a file with a password, choosing one of two formats from the algorithm name. Names for
 * 128, 192 or 256 bit AES use a Bouncy Castle AES-CBC path that writes its own header followed by
 * the ciphertext. Every other name, unknown ones included, goes through the IAIK CMS
 * encrypted-data path with the SHA and 3-key Triple DES PBE algorithm. Both paths read
 * fileToEncrypt and write encryptedFile, and every failure becomes an OperationFailedException.
 * The response returned by call holds only the destination path.
 */
package md.cts.pkcs11.providers.workers;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedDataStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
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
 * Encrypts a file with symmetric encryption algorithm.
 * 
 */
public class EncryptCMSSymmetricWorker extends
		SecurityOperationWorker<EncryptDecryptFileResponseModel> {

	private String fileToEncrypt;
	private String encryptedFile;
	/**
	 * Name of the requested algorithm; only the first match in encryptWithSelectedAlgorithm
	 * ignores case.
	 */
	private String algorithm;
	/**
	 * The password array is kept as passed and used to derive the key in either path.
	 */
	private char[] password;

	public EncryptCMSSymmetricWorker(SecurityOperationProvider secProvider,
			String fileName, String destinationFile, String algorithm,
			char[] password) {
		super(secProvider);
		this.fileToEncrypt = fileName;
		this.password = password;
		this.encryptedFile = destinationFile;
		this.algorithm = algorithm;
	}

	@Override
	public EncryptDecryptFileResponseModel call()
			throws OperationFailedException, InvalidPinException {
		// The files are compared as path strings before anything is opened.
		if (fileToEncrypt.equals(encryptedFile)) {
			throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
		}

		encryptWithSelectedAlgorithm();

		return new EncryptDecryptFileResponseModel(encryptedFile);
	}

	private void encryptWithSelectedAlgorithm() throws OperationFailedException {

		// Only this name is matched ignoring case; the AES names must match exactly, so 128bit_aes
		// falls to the default branch.
		if ("3_KeyTripleDES_CBC".equalsIgnoreCase(algorithm)) {
			defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC
					.clone());

		} else if ("DES_CBC".equals(algorithm)) {
			defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC
					.clone());

		} else if ("RC2_CBC".equals(algorithm)) {
			defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC
					.clone());

		} else if ("128bit_AES".equals(algorithm)) {
			// The number passed in is the AES key size in bits, used both for key derivation and
			// for the header digest.
			customBCEncryption(128);

		} else if ("192bit_AES".equals(algorithm)) {
			customBCEncryption(192);

		} else if ("256bit_AES".equals(algorithm)) {
			customBCEncryption(256);

		} else {
			defaultPBEEncryption((AlgorithmID) AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC
					.clone());
		}

	}

	/**
	 * Encryption using AES, implemented with Bouncycastle
	 * 
	 * @throws OperationFailedException
	 */
	private void customBCEncryption(Integer passwordBits)
			throws OperationFailedException {
		// The input stream is declared outside the try so the failure branch can close it if only
		// the output file could not be opened.
		BufferedInputStream is = null;
		BufferedOutputStream os;
		try {
			is = new BufferedInputStream(new FileInputStream(fileToEncrypt));
			os = new BufferedOutputStream(new FileOutputStream(encryptedFile));
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Reading the file that needs to be encrypted with password..");
		} catch (FileNotFoundException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex1) {
					Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex1);
				}
			}
			throw new OperationFailedException(
					"exception.general.file_not_found", ex);
		}
		try {
			SecureRandom r = new SecureRandom();
			// Generate 16 bytes to be used as salt
			byte[] passwordSalt = new byte[16];
			r.nextBytes(passwordSalt);
			os.write(passwordSalt);
			// Generate a 16 byte IV for AES
			byte[] ivBytes = new byte[16];
			r.nextBytes(ivBytes);
			os.write(ivBytes);

			MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
			// The digest is taken over the decimal text of the key size, so 256 hashes the three
			// characters 2, 5 and 6; this marks which AES size was used.
			messageDigest.update(passwordBits.toString().getBytes());
			byte[] encryptedAESType = messageDigest.digest();
			os.write(encryptedAESType);
			System.out.println("" + encryptedAESType.length);

			// The key is derived from the password and salt with 65537 iterations and a key length
			// equal to passwordBits.
			PBEKeySpec pbeKeySpec = new PBEKeySpec(password, passwordSalt,
					65537, passwordBits);
			// Registers Bouncy Castle so the BC key factory below can be found by provider name.
			Security.addProvider(new BouncyCastleProvider());
			String algorithmName;
			// Only 128 and 192 are checked; any other size uses the 256-bit algorithm name.
			if (passwordBits == 128) {
				algorithmName = "PBEWITHSHA256AND128BITAES-CBC-BC";
			} else if (passwordBits == 192) {
				algorithmName = "PBEWITHSHA256AND192BITAES-CBC-BC";
			} else {
				algorithmName = "PBEWithSHA256And256BitAES-CBC-BC";
			}

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
					algorithmName, "BC");
			// Only the derived key bytes are kept; the PBE algorithm name does not reach the
			// cipher, which is built from AES and CBC directly.
			SecretKeySpec secretKey = new SecretKeySpec(keyFactory
					.generateSecret(pbeKeySpec).getEncoded(), "AES");

			byte[] key = secretKey.getEncoded();
			KeyParameter keyParam = new KeyParameter(key);
			CipherParameters params = new ParametersWithIV(keyParam, ivBytes);
			// Create the block cipher with PKCS7 padding
			BlockCipherPadding padding = new PKCS7Padding();
			// PKCS7 padding always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes of
			// ciphertext after the 96-byte header.
			BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(new AESEngine()), padding);
			cipher.reset();
			cipher.init(true, params);
			// Input is read in 16-byte pieces, so obuf only needs room for about two blocks per
			// processBytes call and 512 leaves ample margin.
			byte[] buf = new byte[16];
			byte[] obuf = new byte[512];
			int noBytesRead = 0;
			int noBytesProcessed = 0;
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Encrypting the data...");
			// read returns -1 at end of file; a zero-length read would just pass zero bytes to the
			// cipher.
			while ((noBytesRead = is.read(buf)) >= 0) {
				noBytesProcessed = cipher.processBytes(buf, 0, noBytesRead,
						obuf, 0);
				os.write(obuf, 0, noBytesProcessed);
			}
			// and finish the operation
			noBytesProcessed = cipher.doFinal(obuf, 0);
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Saving the encrypted data in the destination file");
			os.write(obuf, 0, noBytesProcessed);
			os.flush();

		} catch (IOException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			throw new OperationFailedException(
					"exception.general.io_exception", ex);
		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			throw new OperationFailedException(
					"exception.general.no_such_algorithm", ex);
		} catch (NoSuchProviderException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			throw new OperationFailedException(
					"exception.general.no_such_provider", ex);
		} catch (InvalidKeySpecException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			throw new OperationFailedException(ex);
		} catch (DataLengthException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			throw new OperationFailedException(ex);
		} catch (IllegalStateException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			throw new OperationFailedException(ex);
		} catch (InvalidCipherTextException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			throw new OperationFailedException(ex);
		} finally {
			// Both streams are closed on every exit, and a failure to close the output is reported
			// as a write error, since buffered data is flushed on close.
			try {
				is.close();
			} catch (IOException ex) {
				Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			}
			try {
				os.close();
			} catch (IOException ex) {
				Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
				throw new OperationFailedException(
						"exception.general.io_exception_write", ex);
			}
		}
                Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Encryption operation finished successfully");
	}

	/**
	 * Encryption with DESede(3DES) - default iaik encryption
	 * 
	 * @throws OperationFailedException
	 */
	private void defaultPBEEncryption(AlgorithmID algorithm)
			throws OperationFailedException {

		FileInputStream dataInputStream = null;
		try {
			dataInputStream = new FileInputStream(fileToEncrypt);
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Reading the file that needs to be encrypted with password..");
		} catch (FileNotFoundException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
			throw new OperationFailedException(
					"exception.general.file_not_found", ex);
		}

		// create the EncryptedData object
		EncryptedDataStream encryptedData = new EncryptedDataStream(
				dataInputStream, 128);
		try {
			// setupCipher derives the key from the password, so bad key material surfaces here as
			// InvalidKeyException.
			encryptedData.setupCipher(algorithm, password);
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Encrypting the data...");
		} catch (InvalidKeyException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			throw new OperationFailedException(ex);
		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			throw new OperationFailedException(
					"exception.general.no_such_algorithm", ex);
		}

		// write encrypted data to a file
		FileOutputStream encryptedFileStream = null;
		try {
			encryptedFileStream = new FileOutputStream(encryptedFile);
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Saving the encrypted data in the destination file");
			// writeTo reads the input and writes the encrypted CMS structure in one pass.
			encryptedData.writeTo(encryptedFileStream);
		} catch (IOException ex) {
			Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.WARNING, null, ex);
			throw new OperationFailedException(
					"exception.general.io_exception_write", ex);
		} finally {
			// The output stream is null only if it could not be created, so it is closed only when
			// it exists.
			if (encryptedFileStream != null) {
				try {
					encryptedFileStream.close();
				} catch (IOException ex) {
					Logger.getLogger(EncryptCMSAsymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			try {
				dataInputStream.close();
			} catch (IOException ex) {
				Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.SEVERE, null, ex);
			}

		}
                Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Encryption operation finished successfully");

	}

}
