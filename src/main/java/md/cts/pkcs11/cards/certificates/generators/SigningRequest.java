/*
 * Builds a PKCS#10 certificate signing request for a freshly generated RSA key pair and keeps that
 * key pair so it can be stored with the request's identity. Setters configure the subject name,
 * optional extensions and key length; saveCSRFile then calls createCSR, which generates the keys,
 * records the key usage and object id, signs the request and returns it for PEM encoding. The key
 * getters, getKeyUsage and getObjectId return null until saveCSRFile has run, and each further
 * call replaces them with a new key pair. No certificate or chain exists yet.
 */
package md.cts.pkcs11.cards.certificates.generators;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SigningRequest implements StorableKeyAndCertificate {

	// the certificate request is configurable
	private Name name;
	/**
	 * Optional extensions: each one left null is simply not put in the request.
	 */
	private KeyUsage usage;
	private ExtendedKeyUsage extendedUsage;
	private CertificatePolicies policies;
	private SubjectAltName alternativeName;
	/**
	 * Bit length handed to the RSA key generator; 2048 unless changed before saveCSRFile.
	 */
	private int keyLength = 2048;

	/**
	 * Set by createCSR; these reflect the most recent request, not the configured fields.
	 */
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private KeyUsage keyUsage;
	private byte[] objectId;

	/**
	 * Generates a new key pair and writes the PEM encoded certificate signing
	 * request to the given file, replacing any existing file
	 * 
	 * @param f
	 *            the file the request is written to
	 */
	public void saveCSRFile(File f) {
		try {
			// Any existing file is removed first, so none of its old contents remain after the new
			// request is written.
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();

			try (FileOutputStream fos = new FileOutputStream(f)) {
				// Each call generates a new key pair, so keys obtained from the getters before
				// this call no longer match the saved request.
				CertificateRequest csr = createCSR();

				// creation of pem format
				String certData = Util.toPemString(csr);
				System.out.println(Util.toPemString(csr));
				// write the pem text to the file
				PrintWriter pw = new PrintWriter(fos);
				pw.print(certData);
				pw.close();

				fos.close();
			}

		} catch (FileNotFoundException ex) {
			Logger.getLogger(SigningRequest.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IOException ex) {
			Logger.getLogger(SigningRequest.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	/**
	 * 
	 * @return null on error
	 */
	private CertificateRequest createCSR() {
		KeyPair kp = generateKeyPair();
		// Keys are stored before the request is built, so they are set even when a later step
		// fails and null is returned.
		privateKey = kp.getPrivate();
		publicKey = kp.getPublic();
		// Snapshot of usage: a later setUsage changes the next request but not what getKeyUsage
		// reports now.
		keyUsage = usage;
		try {
			CertificateRequest csr = new CertificateRequest(kp.getPublic(),
					name);
			ExtensionRequest extensionRequest = new ExtensionRequest();
			// add the configured extensions to the request
			if (usage != null) {
				extensionRequest.addExtension(usage);
			}
			if (extendedUsage != null) {
				extensionRequest.addExtension(extendedUsage);
			}
			if (policies != null) {
				extensionRequest.addExtension(policies);
			}
			if (alternativeName != null) {
				extensionRequest.addExtension(alternativeName);
			}
			// put the subject key identifier
			SubjectKeyIdentifier ski = new SubjectKeyIdentifier(publicKey);
			// Same derivation as the readers, so the stored key and any certificate later issued
			// for it get the same id; unlike the optional extensions, this one is always added.
			objectId = ski.get();
			extensionRequest.addExtension(ski);

			// add the extension request as an attribute
			csr.addAttribute(new Attribute(extensionRequest));
			// sign with the private key
			csr.sign(AlgorithmID.sha1WithRSAEncryption, kp.getPrivate());

			return csr;

		} catch (CodingException ex) {
			Logger.getLogger(SigningRequest.class.getName()).log(Level.SEVERE,
					null, ex);
			return null;
		} catch (X509ExtensionException ex) {
			Logger.getLogger(SigningRequest.class.getName()).log(Level.SEVERE,
					null, ex);
			return null;
		} catch (SignatureException ex) {
			Logger.getLogger(SigningRequest.class.getName()).log(Level.SEVERE,
					null, ex);
			return null;
		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(SigningRequest.class.getName()).log(Level.SEVERE,
					null, ex);
			return null;
		} catch (InvalidKeyException ex) {
			Logger.getLogger(SigningRequest.class.getName()).log(Level.SEVERE,
					null, ex);
			return null;
		}
	}

	private KeyPair generateKeyPair() {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// A size the generator rejects raises the unchecked InvalidParameterException from
			// initialize, which is not caught here.
			kpg.initialize(keyLength);
			return kpg.genKeyPair();

		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(SigningRequest.class.getName()).log(Level.SEVERE,
					null, ex);
			return null;
		}
	}

	// getters and setters

	public SubjectAltName getAlternativeName() {
		return alternativeName;
	}

	public void setAlternativeName(SubjectAltName alternativeName) {
		this.alternativeName = alternativeName;
	}

	public ExtendedKeyUsage getExtendedUsage() {
		return extendedUsage;
	}

	public void setExtendedUsage(ExtendedKeyUsage extendedUsage) {
		this.extendedUsage = extendedUsage;
	}

	public Name getName() {
		return name;
	}

	public void setName(Name name) {
		this.name = name;
	}

	public CertificatePolicies getPolicies() {
		return policies;
	}

	public void setPolicies(CertificatePolicies policies) {
		this.policies = policies;
	}

	public KeyUsage getUsage() {
		return usage;
	}

	public void setUsage(KeyUsage usage) {
		this.usage = usage;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	@Override
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	@Override
	public PublicKey getPublicKey() {
		return publicKey;
	}

	@Override
	public Name getCertificateName() {
		// Returns the currently configured name, not a snapshot taken at request time as
		// getKeyUsage is.
		return name;
	}

	@Override
	public KeyUsage getKeyUsage() {
		return keyUsage;
	}

	@Override
	public byte[] getObjectId() {
		return objectId;
	}
	
	// a signing request has no certificate yet
	@Override
	public X509Certificate getCertificate() {
		return null;
	}

	@Override
	public List<StorableKeyAndCertificate> getChain() {
		// A fresh empty list per call, since nothing has been issued yet.
		return new ArrayList<>(0);
	}

}
