/*
 * Reads a file of one or more X.509 certificates, PKCS#7 or DER as the log says, through the IAIK
 * certificate factory, and exposes the end-entity certificate with its chain; there is never a
 * private key. The constructor registers the IAIK provider, parses the file, orders the
 * certificates so the end-entity one is first, wraps the rest in CertificateOnly and reads the key
 * usage. Unlike the other implementations, the object id is not stored but recomputed from the
 * public key on each getObjectId call.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.exceptions.CertificateImportException;

public class PKCS7Reader implements StorableKeyAndCertificate {

	private X509Certificate certificate;
	private KeyUsage keyUsage = null;
	private List<StorableKeyAndCertificate> chain = new ArrayList<>();

	public PKCS7Reader(String p7File) throws CertificateImportException {
		// Must come before getInstance with the provider name IAIK, which otherwise fails with
		// NoSuchProviderException.
		Security.addProvider(new IAIK());
		Logger.getLogger(PKCS7Reader.class.getName())
				.info("---Starting reading PKCS#7/DER file:");
		Logger.getLogger(PKCS7Reader.class.getName()).info(
				"Loading IAIK X.509 provider");

		CertificateFactory certificateFactory;
		try {
			certificateFactory = CertificateFactory.getInstance("X.509", "IAIK");
		} catch (CertificateException ex) {
			Logger.getLogger(PKCS7Reader.class.getName()).log(Level.SEVERE,
					null, ex);
			throw new CertificateImportException("Invalid certificate", ex);
		} catch (NoSuchProviderException ex) {
			Logger.getLogger(PKCS7Reader.class.getName()).log(Level.SEVERE,
					null, ex);
			throw new CertificateImportException("No such provider", ex);
		}

		// load p7 certificates
		Logger.getLogger(PKCS7Reader.class.getName()).info(
				"Reading the file and getting certificates from it");
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(p7File);
		} catch (FileNotFoundException ex) {
			Logger.getLogger(PKCS7Reader.class.getName()).log(Level.SEVERE,
					null, ex);
			throw new CertificateImportException("File not found", ex);
		}

		// get the certificate chain
		Logger.getLogger(PKCS7Reader.class.getName())
				.info("Arrange certificate chain so that the original certificate is first");
		Collection<X509Certificate> tempCerts = null;
		try {
			// The cast and the copy loop below rely on the IAIK provider returning IAIK
			// X509Certificate objects; any other type would throw ClassCastException in the loop.
			tempCerts = (Collection<X509Certificate>) certificateFactory
					.generateCertificates(fileInputStream);
		} catch (CertificateException ex) {
			Logger.getLogger(PKCS7Reader.class.getName()).log(Level.SEVERE,
					null, ex);
			throw new CertificateImportException("Cannot load certificate", ex);
		} finally {
			try {
				// Runs whether parsing succeeded or failed; a close error is only logged, so it
				// never hides a parse failure.
				fileInputStream.close();
			} catch (IOException ex) {
				Logger.getLogger(PKCS7Reader.class.getName()).log(Level.SEVERE,
						null, ex);
			}
		}
		// A readable file with no certificates is rejected here, before ar[0] is read below.
		if (tempCerts.size() < 1) {
			Logger.getLogger(PKCS7Reader.class.getName()).severe(
					"The file doesn't contain any certificate");
			throw new CertificateImportException("Empty file");
		}
		X509Certificate[] ar = new X509Certificate[tempCerts.size()];
		int j = 0;
		for (X509Certificate cert : tempCerts) {
			ar[j++] = cert;
		}
		// Example: a file holding CA, intermediate and user certificates in any order comes back
		// with the user certificate first, and the other two become chain entries.
		ar = Util.arrangeCertificateChain(ar, false);
		Logger.getLogger(PKCS7Reader.class.getName()).info(
				"Getting the certificate and put the rest in the chain");
		certificate = ar[0];
		for (int i = 1; i < ar.length; i++) {
			X509Certificate x509Certificate = ar[i];
			chain.add(new CertificateOnly(x509Certificate));
		}

		Logger.getLogger(PKCS7Reader.class.getName()).info(
				"Try to get the key usage from the certificate");
		try {
			// keyUsage stays null if the extension fails to initialise; the error is logged and
			// loading continues.
			keyUsage = (KeyUsage) certificate.getExtension(KeyUsage.oid);
		} catch (X509ExtensionInitException ex) {
			Logger.getLogger(PKCS7Reader.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		Logger.getLogger(PKCS7Reader.class.getName()).info(
				"---End reading PKCS#7/DER file:");
	}

	@Override
	public PrivateKey getPrivateKey() {
		// Certificate files carry no key, so this is always null.
		return null;
	}

	@Override
	public PublicKey getPublicKey() {
		return certificate.getPublicKey();
	}

	@Override
	public Name getCertificateName() {
		return (Name) certificate.getSubjectDN();
	}

	@Override
	public KeyUsage getKeyUsage() {
		return keyUsage;
	}

	@Override
	public byte[] getObjectId() {
		// Recomputed on every call, so each caller gets a freshly derived array.
		SubjectKeyIdentifier ski = null;
		try {
			ski = new SubjectKeyIdentifier(certificate.getPublicKey());
		} catch (CodingException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		return ski.get();
	}

	@Override
	public X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	public List<StorableKeyAndCertificate> getChain() {
		return chain;
	}
}
