/*
 * Wraps a single X.509 certificate, with no private key, as a StorableKeyAndCertificate; the
 * PKCS#12 and PKCS#7 readers use it for each chain certificate after the first. The object id is
 * computed once in the constructor as the subject key identifier of the certificate's public key,
 * so it equals the id other implementations derive the same way for that key.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.exceptions.CertificateImportException;

public class CertificateOnly implements StorableKeyAndCertificate {
	private X509Certificate certificate;
	private final byte[] objectId;

	public CertificateOnly(X509Certificate certificate)
			throws CertificateImportException {
		this.certificate = certificate;

		SubjectKeyIdentifier ski = null;
		// Any failure to compute the identifier aborts construction with
		// CertificateImportException that keeps the cause, so no instance exists without its id.
		try {
			ski = new SubjectKeyIdentifier(certificate.getPublicKey());
		} catch (CodingException ex) {
			Logger.getLogger(CertificateOnly.class.getName()).log(Level.SEVERE,
					null, ex);
			throw new CertificateImportException(
					"Problem while generating Subject key identifier", ex);
		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(CertificateOnly.class.getName()).log(Level.SEVERE,
					null, ex);
			throw new CertificateImportException(
					"Problem while generating Subject key identifier", ex);
		}
		this.objectId = ski.get();
	}

	@Override
	public PrivateKey getPrivateKey() {
		// No private key is held; callers must treat null as a certificate-only entry.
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
		try {
			// Null when the key usage extension cannot be initialised; the exception is dropped
			// without logging, unlike in the readers.
			return (KeyUsage) certificate.getExtension(KeyUsage.oid);
		} catch (X509ExtensionInitException ex) {
			return null;
		}
	}

	@Override
	public byte[] getObjectId() {
		return objectId;
	}

	@Override
	public X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	public List<StorableKeyAndCertificate> getChain() {
		// A fresh empty list per call, because a chain certificate carries no further chain of its
		// own.
		return new ArrayList<>(0);
	}

}
