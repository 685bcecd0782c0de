/* Stand-in for IAIK-JCE iaik.asn1.structures.Name: an X.500 distinguished name, built on BouncyCastle's X500Name. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Principal;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements Principal {
    private X500Name name;

    public Name() {
        name = new X500Name(new RDN[0]);
    }

    public Name(byte[] der) {
        name = X500Name.getInstance(der);
    }

    public void addRDN(ObjectID type, String value) {
        X500NameBuilder b = new X500NameBuilder();
        for (RDN rdn : name.getRDNs()) {
            b.addMultiValuedRDN(rdn.getTypesAndValues());
        }
        name = b.addRDN(new ASN1ObjectIdentifier(type.getID()), value).build();
    }

    // the value of the first RDN of this type, or null
    public String getRDN(ObjectID type) {
        RDN[] rdns = name.getRDNs(new ASN1ObjectIdentifier(type.getID()));
        if (rdns.length == 0) {
            return null;
        }
        ASN1Encodable v = rdns[0].getFirst().getValue();
        return v instanceof ASN1String ? ((ASN1String) v).getString() : IETFUtils.valueToString(v);
    }

    public byte[] getEncoded() {
        try {
            return name.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getName() {
        return new X500Principal(getEncoded()).getName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && name.equals(((Name) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
