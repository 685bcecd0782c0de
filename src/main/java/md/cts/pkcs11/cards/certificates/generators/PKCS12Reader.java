/*
 * Loads a password-protected PKCS#12 file in the constructor and exposes its RSA private key,
 * end-entity certificate and remaining chain. The constructor checks the file with the password,
 * decrypts it, takes the key bag's private key, orders the certificates so the end-entity one is
 * first and wraps the rest in CertificateOnly. It then derives the object id from the
 * certificate's public key and reads its key usage, and the getters only return these stored
 * results. Errors surface as CertificateImportException, or as InvalidCertificatePasswordException
 * when decrypting the private key fails.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.provider.IAIK;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.exceptions.CertificateImportException;
import md.cts.pkcs11.cards.exceptions.InvalidCertificatePasswordException;

public class PKCS12Reader implements StorableKeyAndCertificate {
	private PrivateKey privateKey;
	private KeyUsage keyUsage;
	private byte[] objectId;

	/**
	 * Element 0 of the arranged chain; getPublicKey, getCertificateName and getCertificate all
	 * read from it.
	 */
	X509Certificate userCertificate;
	/**
	 * Holds the arranged certificates after the first, in arranged order; the capacity of 2 is
	 * only a starting size.
	 */
	List<StorableKeyAndCertificate> chain = new ArrayList<StorableKeyAndCertificate>(
			2);

	public PKCS12Reader(String p12File, char[] filePassword)
			throws CertificateImportException,
			InvalidCertificatePasswordException {
		try {
			Logger.getLogger(PKCS12Reader.class.getName()).info(
					"---Starting reading PKCS#12 file:");

			Logger.getLogger(PKCS12Reader.class.getName()).info(
					"Loading IAIK provider");
			// Adding a provider that is already installed does nothing in the JDK, so repeated
			// constructions don't stack providers.
			Security.addProvider(new IAIK());

			// load p12 certificates
			Logger.getLogger(PKCS12Reader.class.getName()).info(
					"Reading the file and getting certificates from it");

			PKCS12 pkcs12Object;
			// The stream is closed as soon as parsing ends; verify and decrypt work on the parsed
			// object.
			try (InputStream dataInputStream = new FileInputStream(p12File)) {
				pkcs12Object = new PKCS12(dataInputStream);
			}

			// verify the file
			pkcs12Object.verify(filePassword);
			// decrypt the private key
			pkcs12Object.decrypt(filePassword);
			// get the private key
			KeyBag keyBag = pkcs12Object.getKeyBag();
			// A key whose algorithm is not RSA is rejected before any certificate is handled.
			privateKey = keyBag.getPrivateKey();
			if (!privateKey.getAlgorithm().equals("RSA")) {
				throw new CertificateImportException("Only RSA supported");
			}
			// get the certificate
			Logger.getLogger(PKCS12Reader.class.getName())
					.info("Arrange certificate chain so that the original certificate is first");
			CertificateBag[] certificateBags = pkcs12Object
					.getCertificateBags();
			X509Certificate[] certificateChain = CertificateBag
					.getCertificates(certificateBags);
			certificateChain = Util.arrangeCertificateChain(certificateChain,
					false);
			// After arranging, element 0 is taken as the certificate for the private key; a file
			// holding one certificate leaves the chain empty.
			userCertificate = certificateChain[0];

			for (int i = 1; i < certificateChain.length; i++) {
				X509Certificate x509Certificate = certificateChain[i];
				chain.add(new CertificateOnly(x509Certificate));
			}

			// compute the identifier of the public key (used to match
			// parts(including certificate) of pkcs#11 objects)
			SubjectKeyIdentifier ski = null;
			try {
				ski = new SubjectKeyIdentifier(userCertificate.getPublicKey());
			} catch (CodingException ex) {
				Logger.getLogger(PKCS12Reader.class.getName()).log(
						Level.SEVERE, null, ex);
				throw new CertificateImportException();
			} catch (NoSuchAlgorithmException ex) {
				Logger.getLogger(PKCS12Reader.class.getName()).log(
						Level.SEVERE, null, ex);
				throw new CertificateImportException();
			}
			// Same derivation as CertificateOnly, so the user certificate and its private key
			// share one id.
			objectId = ski.get();
			// get the key usage
			Logger.getLogger(PKCS12Reader.class.getName()).info(
					"Try to get the key usage from the certificate");
			try {
				keyUsage = (KeyUsage) userCertificate
						.getExtension(KeyUsage.oid);
			} catch (X509ExtensionInitException ex) {
				Logger.getLogger(PKCS12Reader.class.getName()).log(
						Level.SEVERE, null, ex);
				// A bad key usage extension is logged and leaves keyUsage null rather than failing
				// the import.
				keyUsage = null;
			}

		} catch (PKCSParsingException ex) {
			throw new CertificateImportException("Problem reading file", ex);
		} catch (PKCSException ex) {
			// A wrong password is told apart only by this message prefix; any other PKCS failure,
			// including one from verify, becomes a generic import error.
			if (ex.getMessage().startsWith(
					"Unable to decrypt PrivateKey!")) {
				throw new InvalidCertificatePasswordException(ex);
			}
			throw new CertificateImportException("Problem reading file", ex);
		} catch (IOException ex) {
			throw new CertificateImportException("Problem reading file", ex);
		}

		Logger.getLogger(PKCS12Reader.class.getName())
				.info("---End reading PKCS#12 file:");
	}

	@Override
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	@Override
	public PublicKey getPublicKey() {
		return userCertificate.getPublicKey();
	}

	@Override
	public Name getCertificateName() {
		return (Name) userCertificate.getSubjectDN();
	}

	@Override
	public KeyUsage getKeyUsage() {
		return keyUsage;
	}

	@Override
	public byte[] getObjectId() {
		return objectId;
	}

	@Override
	public X509Certificate getCertificate() {
		return userCertificate;
	}

	@Override
	public List<StorableKeyAndCertificate> getChain() {
		return chain;
	}
}
