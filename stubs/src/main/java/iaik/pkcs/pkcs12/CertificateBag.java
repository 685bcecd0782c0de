/* Stand-in for IAIK-JCE iaik.pkcs.pkcs12.CertificateBag: one X.509 certificate of a PKCS#12 file. */
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;
import java.util.Arrays;

public class CertificateBag {
    private final X509Certificate certificate;

    public CertificateBag(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public static X509Certificate[] getCertificates(CertificateBag[] bags) {
        return Arrays.stream(bags).map(b -> b.certificate).toArray(X509Certificate[]::new);
    }
}
