/* Stand-in for IAIK-JCE iaik.utils.Util: stream copy, PEM output of a PKCS#10 request, certificate chain ordering. */
package iaik.utils;

import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.X509Certificate;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public final class Util {
    public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        byte[] buf = buffer != null ? buffer : new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
    }

    public static String toPemString(CertificateRequest request) throws IOException {
        StringWriter s = new StringWriter();
        try (PemWriter w = new PemWriter(s)) {
            w.writeObject(new PemObject("CERTIFICATE REQUEST", request.getEncoded()));
        }
        return s.toString();
    }

    // end-entity certificate first, then its issuers; certificates outside the chain go last
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean rootFirst) {
        List<X509Certificate> rest = new ArrayList<>(Arrays.asList(certs));
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate c = rest.stream().filter(x -> rest.stream().noneMatch(y -> y != x && issued(x, y)))
                .findFirst().orElse(rest.get(0));
        while (c != null) {
            rest.remove(c);
            chain.add(c);
            X509Certificate child = c;
            c = rest.stream().filter(y -> issued(y, child)).findFirst().orElse(null);
        }
        chain.addAll(rest);
        if (rootFirst) {
            Collections.reverse(chain);
        }
        return chain.toArray(new X509Certificate[0]);
    }

    private static boolean issued(X509Certificate issuer, X509Certificate cert) {
        return cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal());
    }
}
