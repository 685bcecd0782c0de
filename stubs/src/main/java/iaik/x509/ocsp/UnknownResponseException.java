/* Stand-in for IAIK iaik.x509.ocsp.UnknownResponseException: the OCSP response is not of the basic type. */
package iaik.x509.ocsp;

public class UnknownResponseException extends Exception {

    public UnknownResponseException(String msg) {
        super(msg);
    }
}
