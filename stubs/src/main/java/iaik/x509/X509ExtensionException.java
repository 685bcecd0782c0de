/* Stand-in for IAIK-JCE iaik.x509.X509ExtensionException: an X.509 extension cannot be handled. */
package iaik.x509;

public class X509ExtensionException extends Exception {
    public X509ExtensionException(String msg) {
        super(msg);
    }
}
