/* Stand-in for IAIK-JCE iaik.asn1.DerInputException: input that is not valid DER. */
package iaik.asn1;

import java.io.IOException;

public class DerInputException extends IOException {
    public DerInputException(String msg) {
        super(msg);
    }
}
