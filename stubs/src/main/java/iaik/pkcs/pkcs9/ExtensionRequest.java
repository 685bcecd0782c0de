/* Stand-in for IAIK-JCE iaik.pkcs.pkcs9.ExtensionRequest: the PKCS#9 extension request, collected with BouncyCastle's ExtensionsGenerator. */
package iaik.pkcs.pkcs9;

import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.io.IOException;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;

public class ExtensionRequest {
    private final ExtensionsGenerator extensions = new ExtensionsGenerator();

    public void addExtension(V3Extension extension) throws X509ExtensionException {
        try {
            // Every extension is added as non-critical here, whatever the criticality of the given
            // V3Extension, unlike IAIK-JCE, which keeps each extension's own critical flag.
            extensions.addExtension(new ASN1ObjectIdentifier(extension.getObjectID().getID()), false,
                    extension.toASN1Object());
        } catch (IOException | IllegalArgumentException e) {
            throw new X509ExtensionException("Cannot add extension " + extension.getObjectID() + ": " + e.getMessage());
        }
    }

    public Extensions toASN1Object() {
        return extensions.generate();
    }
}
