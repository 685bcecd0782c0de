/*
 * Builds a certificate signing request around a freshly generated key, saves it as a PEM file and
 * parses it back with Bouncy Castle. The test then checks the signature against the request's own
 * public key and the subject name. It also checks the key usage and subject key identifier
 * extensions, read from the extension request attribute, and the RSA key algorithm.
 */
package md.cts.pkcs11.cards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.KeyUsage;

import md.cts.pkcs11.cards.certificates.generators.SigningRequest;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SigningRequestTest {

    @TempDir
    Path dir;

    @Test
    void requestIsSignedByTheNewKeyAndCarriesNameUsageAndKeyId() throws Exception {
        SigningRequest request = new SigningRequest();
        Name name = new Name();
        name.addRDN(ObjectID.commonName, "Ion Popescu");
        request.setName(name);
        // digitalSignature and nonRepudiation, numbered as the importer reads them
        request.setUsage(new KeyUsage(1 | 2));
        File file = dir.resolve("request.csr").toFile();
        // The file must be PEM text, since PEMParser has to return it as a
        // PKCS10CertificationRequest.
        request.saveCSRFile(file);

        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new FileReader(file))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        // The signature verifies under getPublicKey, so the request is signed with the key pair it
        // generated.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey())));
        assertEquals("CN=Ion Popescu", csr.getSubject().toString());
        // Extensions come from the first value of the first extensionRequest attribute; indexing
        // [0] throws if the request carries no such attribute.
        Extensions extensions = Extensions.getInstance(
                csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        // Bouncy Castle's digitalSignature and nonRepudiation constants give the expected value
        // that the IAIK usage 1 | 2 has to encode to.
        assertEquals(new org.bouncycastle.asn1.x509.KeyUsage(org.bouncycastle.asn1.x509.KeyUsage.digitalSignature
                | org.bouncycastle.asn1.x509.KeyUsage.nonRepudiation),
                org.bouncycastle.asn1.x509.KeyUsage.fromExtensions(extensions));
        // The object id the request exposes is the same byte array that it writes as the subject
        // key identifier.
        assertArrayEquals(request.getObjectId(),
                SubjectKeyIdentifier.fromExtensions(extensions).getKeyIdentifier());
        assertEquals("RSA", request.getPrivateKey().getAlgorithm());
    }
}
