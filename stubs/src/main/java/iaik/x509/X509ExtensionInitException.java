/* Stand-in for IAIK-JCE iaik.x509.X509ExtensionInitException: an X.509 extension value cannot be parsed. */
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {
    public X509ExtensionInitException(String msg) {
        super(msg);
    }
}
