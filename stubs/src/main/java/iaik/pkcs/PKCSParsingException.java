/* Stand-in for IAIK-JCE iaik.pkcs.PKCSParsingException: a PKCS structure that cannot be parsed. */
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {
    public PKCSParsingException(String msg) {
        super(msg);
    }
}
