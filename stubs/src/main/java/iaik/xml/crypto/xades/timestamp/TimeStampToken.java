/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.timestamp.TimeStampToken: a time-stamp token as XAdES uses it. */
package iaik.xml.crypto.xades.timestamp;

import java.security.cert.X509Certificate;
import java.util.Date;

public interface TimeStampToken {
    Date getTime();

    X509Certificate getTSACertificate();

    byte[] getEncoded();
}
