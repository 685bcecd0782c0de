/* Stand-in for IAIK-JCE iaik.pkcs.PKCSException: a failure while processing a PKCS structure. */
package iaik.pkcs;

public class PKCSException extends Exception {
    public PKCSException(String msg) {
        super(msg);
    }
}
