/* Stand-in for IAIK-JCE iaik.x509.V3Extension: base of the typed X.509 v3 extensions, holding the BouncyCastle value. */
package iaik.x509;

import iaik.asn1.ObjectID;
import org.bouncycastle.asn1.ASN1Encodable;

public abstract class V3Extension {
    protected final ASN1Encodable value;

    protected V3Extension(ASN1Encodable value) {
        this.value = value;
    }

    public abstract ObjectID getObjectID();

    public ASN1Encodable toASN1Object() {
        return value;
    }
}
