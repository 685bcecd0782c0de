/* Stand-in for IAIK-JCE iaik.security.provider.IAIK: a JCA provider "IAIK" with CertificateFactory X.509 (yielding iaik.x509 objects)
   and Signature SHA1withRSA/SHA256withRSA, handing on to the JDK's SUN and SunRsaSign implementations. */
package iaik.security.provider;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IAIK extends Provider {
    private static IAIK instance;

    public IAIK() {
        super("IAIK", "1.0", "IAIK-JCE stand-in on the JDK");
        // Only an X.509 CertificateFactory and two RSA Signature services are registered in this
        // stub, unlike IAIK-JCE, which also provides many other algorithms such as ciphers,
        // message digests and key factories.
        putService(new Service(this, "CertificateFactory", "X.509", X509Factory.class.getName(), null, null));
        putService(new Service(this, "Signature", "SHA1withRSA", SHA1withRSA.class.getName(), null, null));
        putService(new Service(this, "Signature", "SHA256withRSA", SHA256withRSA.class.getName(), null, null));
    }

    public static synchronized IAIK getInstance() {
        if (instance == null) {
            instance = new IAIK();
        }
        return instance;
    }

    // registers the provider (last in the list) unless one named "IAIK" is registered
    public static void addAsProvider() {
        Security.addProvider(getInstance());
    }

    public static final class X509Factory extends CertificateFactorySpi {
        private final CertificateFactory jdk;

        public X509Factory() throws GeneralSecurityException {
            jdk = CertificateFactory.getInstance("X.509", "SUN");
        }

        @Override
        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            return new X509Certificate(jdk.generateCertificate(in).getEncoded());
        }

        // DER or PEM certificates, or a PKCS#7 certificate bundle
        @Override
        public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
            List<X509Certificate> certs = new ArrayList<>();
            for (Certificate c : jdk.generateCertificates(in)) {
                certs.add(new X509Certificate(c.getEncoded()));
            }
            return certs;
        }

        @Override
        public CRL engineGenerateCRL(InputStream in) throws CRLException {
            return new X509CRL(in);
        }

        @Override
        public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
            List<X509CRL> crls = new ArrayList<>();
            for (CRL c : jdk.generateCRLs(in)) {
                crls.add(new X509CRL(new ByteArrayInputStream(((java.security.cert.X509CRL) c).getEncoded())));
            }
            return crls;
        }
    }

    // a Signature handing on to the JDK's RSA signature of the same name
    private static class RsaSignature extends SignatureSpi {
        private final Signature signature;

        RsaSignature(String algorithm) throws GeneralSecurityException {
            signature = Signature.getInstance(algorithm, "SunRsaSign");
        }

        @Override
        protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
            signature.initVerify(key);
        }

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            signature.initSign(key);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sig) throws SignatureException {
            return signature.verify(sig);
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void engineSetParameter(String param, Object value) {
            signature.setParameter(param, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        protected Object engineGetParameter(String param) {
            return signature.getParameter(param);
        }
    }

    public static final class SHA1withRSA extends RsaSignature {
        public SHA1withRSA() throws GeneralSecurityException {
            super("SHA1withRSA");
        }
    }

    public static final class SHA256withRSA extends RsaSignature {
        public SHA256withRSA() throws GeneralSecurityException {
            super("SHA256withRSA");
        }
    }
}
