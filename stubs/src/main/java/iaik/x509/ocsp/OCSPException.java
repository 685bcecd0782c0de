/* Stand-in for IAIK iaik.x509.ocsp.OCSPException: an OCSP structure is not as expected. */
package iaik.x509.ocsp;

public class OCSPException extends Exception {

    public OCSPException(String msg) {
        super(msg);
    }
}
