/*
 * Tests the certificate checks through GlobalCertificateProvider, OCSPChecker and OidsXml against
 * the running PKI services. Certificates come from PEM files the services produce, or are minted
 * on the fly by issue(), either under the test root key or self-signed, with a chosen policy OID
 * and validity window. decide() and answer() feed the checker prepared OCSP responses, so a test
 * can see how it handles missing responder certificates, damaged signatures, answers about the
 * wrong certificate and unreadable revocation times. The tests expect rejections as
 * OperationFailedException message keys, expect getVerified/verifyCertificate to report 0 for
 * valid, 2 for revoked, 3 for unavailable status and 4 for untrusted, and expect isRevoked to
 * return null whenever it cannot decide.
 */
package md.cts.cryptography;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import md.cts.TestEnvironment;
import md.cts.cryptography.certificates.CertificateOidInfo;
import md.cts.cryptography.certificates.OCSPChecker;
import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.certificates.generators.PKCS7Reader;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import iaik.x509.ocsp.OCSPResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.PkiServer;

class CertificateValidationTest {

    /**
     * One day in milliseconds, 86,400,000; the L suffix keeps the product and later sums such as
     * 10 * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeAll
    static void pki() throws Exception {
        TestEnvironment.pki();
    }

    private static CertificateModel pem(String name) throws Exception {
        return new CertificateModel(new PKCS7Reader(TestEnvironment.pki(name + ".pem")).getCertificate());
    }

    /**
     * Opens root.p12, where the alias "root" holds both the test root's private key and its
     * certificate.
     */
    private static KeyStore root() throws Exception {
        KeyStore root = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(TestEnvironment.pki("root.p12"))) {
            root.load(in, "1234".toCharArray());
        }
        return root;
    }

    /** A certificate with the signing policy, issued by the test root, or self-signed when selfSigned. */
    private static CertificateModel issue(Date notBefore, Date notAfter, String policy, boolean selfSigned,
            Extension... more) throws Exception {
        // The root is reloaded on every call, so each call reads root.p12 from disk.
        KeyStore root = root();
        X509Certificate rootCert = (X509Certificate) root.getCertificate("root");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // Using nanoTime for both the subject and the serial gives each issued certificate a
        // different name and serial number.
        X500Name subject = new X500Name("CN=Test " + System.nanoTime() + ",C=MD");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                selfSigned ? subject : X500Name.getInstance(rootCert.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(System.nanoTime()), notBefore, notAfter, subject, pair.getPublic());
        // The policy extension is non-critical, and extensions passed in more are added after it
        // in the order given.
        builder.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
        for (Extension extension : more) {
            builder.addExtension(extension);
        }
        // A self-signed certificate is signed with its own new key; otherwise the root key signs
        // it, so the chain leads to the trusted root.
        PrivateKey signingKey = selfSigned ? pair.getPrivate() : (PrivateKey) root.getKey("root", "1234".toCharArray());
        return new CertificateModel(new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKey))));
    }

    /** What the checker decides for the certificate when the responder gives this answer. */
    private static Boolean decide(CertificateModel certificate, BasicOCSPResp answer) throws Exception {
        // Wraps the answer in a SUCCESSFUL OCSPResponse and parses it again, so the checker gets
        // the same object type it would from the network.
        OCSPResponse response = new OCSPResponse(new ByteArrayInputStream(new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, answer).getEncoded()));
        return new OCSPChecker(certificate) {
            @Override
            public OCSPResponse getOCSPResponse() {
                // The real request is still made through super, but its result is thrown away and
                // the prepared response is returned in its place.
                super.getOCSPResponse();
                return response;
            }
        }.isRevoked(new Date());
    }

    /** The responder's answer about the certificate, without certificates when bare, with its signature damaged. */
    private static BasicOCSPResp answer(CertificateModel certificate, boolean bare, boolean damaged) throws Exception {
        // Fetches a real response for the certificate from the responder and unpacks it down to
        // the ASN.1 BasicOCSPResponse, so its parts can be put together again.
        BasicOCSPResponse basic = BasicOCSPResponse.getInstance(((BasicOCSPResp) new OCSPResp(
                new OCSPChecker(certificate).getOCSPResponse().getEncoded()).getResponseObject()).getEncoded());
        byte[] signature = basic.getSignature().getOctets();
        // XOR with 1 flips the lowest bit of the tenth signature byte, for example 0x5A becomes
        // 0x5B, and XOR with 0 leaves it as it is, so the signature only changes when damaged is
        // set.
        signature[9] ^= damaged ? 1 : 0;
        return new BasicOCSPResp(new BasicOCSPResponse(basic.getTbsResponseData(), basic.getSignatureAlgorithm(),
                new DERBitString(signature), bare ? null : basic.getCerts()));
    }

    /**
     * Returns the exception message, which the tests compare against message keys.
     */
    private static String failure(CertificateModel certificate, int operation) {
        return assertThrows(OperationFailedException.class,
                () -> GlobalCertificateProvider.get().validateCertificate(certificate, operation)).getMessage();
    }

    @Test
    void goodCertificateValidatesAgainstTrustedRootAndOcsp() throws Exception {
        CertificateModel signer = pem("signer");
        assertDoesNotThrow(() -> GlobalCertificateProvider.get().validateCertificate(signer, OidsXml.OPERATION_SIGNING));
        // with no operation named, any operation will do
        assertDoesNotThrow(() -> GlobalCertificateProvider.get().validateCertificate(signer));
        // 0 is the status the certificate is expected to hold after it validates.
        assertEquals(0, signer.getVerified());
        List<CertificateModel> chain = GlobalCertificateProvider.get().getCertificateChain(signer);
        // The chain has two entries, the signer and the root, and the root at index 1 is marked
        // trusted.
        assertEquals(2, chain.size());
        assertTrue(chain.get(1).isTrusted());
        assertFalse(new OCSPChecker(signer).isRevoked(new Date()));
        // the trusted store is not among the other providers
        assertNull(GlobalCertificateProvider.get().getCertificate(JKSCacheCertificateProvider.providerId, "root"));
    }

    @Test
    void statusRulesRejectRevokedExpiredUntrustedAndWrongPolicy() throws Exception {
        CertificateModel revoked = pem("revoked");
        assertEquals("exception.certificate.revoked", failure(revoked, OidsXml.OPERATION_SIGNING));
        // A revocation is expected to leave the certificate with status 2.
        assertEquals(2, revoked.getVerified());
        assertEquals("exception.certificate.revoked", assertThrows(OperationFailedException.class,
                () -> GlobalCertificateProvider.get().validateCertificate(revoked)).getMessage());
        assertTrue(new OCSPChecker(revoked).isRevoked(new Date()));

        Date now = new Date();
        // Validity ran from ten days ago to one day ago, so the certificate is out of date
        // although its policy and issuer are fine.
        CertificateModel expired = issue(new Date(now.getTime() - 10 * DAY), new Date(now.getTime() - DAY), "2.999.1.1", false);
        assertEquals("exception.certificate.not_valid", failure(expired, OidsXml.OPERATION_SIGNING));

        // Self-signed, so no chain leads to the trusted root, and the status is expected to be 4.
        CertificateModel untrusted = issue(now, new Date(now.getTime() + DAY), "2.999.1.1", true);
        assertEquals("exception.certificate.not_trusted", failure(untrusted, OidsXml.OPERATION_SIGNING));
        assertEquals(4, untrusted.getVerified());

        CertificateModel signingOnly = issue(now, new Date(now.getTime() + DAY), "2.999.1.2", false);
        assertEquals("exception.certificate.not_valid_for_operation", failure(signingOnly, OidsXml.OPERATION_ENCRYPTION));
        assertEquals("exception.certificate.not_valid_for_operation", failure(pem("tsa"), OidsXml.OPERATION_SIGNING));
    }

    @Test
    void ocspDecidesOnlyByAVerifiedAnswerAboutTheCertificate() throws Exception {
        CertificateModel revoked = pem("revoked");
        // the issuer's signature is checked with or without the responder certificate; a damaged one decides nothing
        assertTrue(decide(revoked, answer(revoked, true, false)));
        assertNull(decide(revoked, answer(revoked, false, true)));
        assertNull(decide(revoked, answer(revoked, true, true)));
        // An intact answer about the signer, a different serial, must not decide anything about
        // the revoked certificate.
        assertNull(decide(revoked, answer(pem("signer"), false, false)));

        // revoked at a time that cannot be read
        KeyStore root = root();
        PrivateKey key = (PrivateKey) root.getKey("root", "1234".toCharArray());
        X509CertificateHolder ca = new JcaX509CertificateHolder((X509Certificate) root.getCertificate("root"));
        DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(ca.getSubjectPublicKeyInfo(), sha1);
        // A revocation time of Date(0) is encoded as GeneralizedTime 19700101000000Z, which puts
        // the text 19700101 into the response data.
        builder.addResponse(new CertificateID(sha1, ca, revoked.getCertificate().getSerialNumber()), new RevokedStatus(new Date(0), CRLReason.unspecified));
        BasicOCSPResponse basic = BasicOCSPResponse.getInstance(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
                .build(key), new X509CertificateHolder[] {ca}, new Date()).getEncoded());
        // Putting 1970---- in place of 19700101 keeps the same length, so the DER lengths stay
        // valid, while the time can no longer be parsed; the data is then re-signed with the root
        // key so the signature still verifies.
        byte[] tbs = new String(basic.getTbsResponseData().getEncoded(), ISO_8859_1).replace("19700101", "1970----").getBytes(ISO_8859_1);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(tbs);
        // The test expects an unreadable revocation time to count as revoked all the same.
        assertTrue(decide(revoked, new BasicOCSPResp(new BasicOCSPResponse(ResponseData.getInstance(tbs),
                basic.getSignatureAlgorithm(), new DERBitString(signature.sign()), basic.getCerts()))));

        // an OCSP address that is no URL
        Date now = new Date();
        // The authority information access extension names the OCSP responder with an ldap: URI
        // instead of an http one.
        CertificateModel ldap = issue(now, new Date(now.getTime() + DAY), "2.999.1.1", false, Extension.create(
                Extension.authorityInfoAccess, false, new AuthorityInformationAccess(OCSPObjectIdentifiers.id_pkix_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, "ldap://ocsp.example/"))));
        // The checker is expected to return null for such an address.
        assertNull(new OCSPChecker(ldap).isRevoked(now));
    }

    @Test
    void unreachableResponderLeavesStatusUnavailable() throws Exception {
        CertificateModel signer = pem("signer");
        // With the services stopped, the checker cannot reach its responder.
        PkiServer.stop();
        try {
            assertNull(new OCSPChecker(signer).isRevoked(new Date()));
            assertEquals("exception.certificate.status_unavailable", failure(signer, OidsXml.OPERATION_SIGNING));
            // 3 is the status expected when revocation status cannot be found out.
            assertEquals(3, GlobalCertificateProvider.get().verifyCertificate(signer));
        } finally {
            // Restarts the services in finally, so they run again however the assertions turn out.
            PkiServer.start(TestEnvironment.PKI, 0);
        }
    }

    @Test
    void oidConfigurationNamesTabsAndOperations() {
        // Expects the first tab to be configured with exactly the single OID 2.999.1.1.
        List<CertificateOidInfo> tabs = OidsXml.get().readOidsForTabs();
        assertEquals(List.of("2.999.1.1"), tabs.get(0).getCertOid());
        assertTrue(OidsXml.get().isOidValidForOperation("2.999.1.1", OidsXml.OPERATION_ENCRYPTION));
        assertFalse(OidsXml.get().isOidValidForOperation("2.999.1.2", OidsXml.OPERATION_ENCRYPTION));
        assertFalse(OidsXml.get().isOidValidForOperation("1.2.3", OidsXml.OPERATION_SIGNING));
        // Under OPERATION_ANY a known OID is accepted even when some operations are not allowed
        // for it, while the unknown 1.2.3 is still refused.
        assertTrue(OidsXml.get().isOidValidForOperation("2.999.1.2", OidsXml.OPERATION_ANY));
        assertFalse(OidsXml.get().isOidValidForOperation("1.2.3", OidsXml.OPERATION_ANY));
        assertEquals("Qualified signature certificate", OidsXml.get().getDescriptionForOid("2.999.1.2"));
        // The entry at index 1 of readOids is expected to list exactly these two key usages, in
        // this order.
        assertEquals(List.of("digitalSignature", "nonRepudiation"), OidsXml.get().readOids().get(1).getKeyUsages());
    }
}
