/* Stand-in for IAIK-JCE iaik.asn1.ObjectID: an ASN.1 object identifier held as its dotted string. */
package iaik.asn1;

public class ObjectID {
    public static final ObjectID commonName = new ObjectID("2.5.4.3");
    public static final ObjectID organization = new ObjectID("2.5.4.10");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11");
    public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1");
    public static final ObjectID caIssuers = new ObjectID("1.3.6.1.5.5.7.48.2");

    private final String id;

    public ObjectID(String dottedOid) {
        id = dottedOid;
    }

    public String getID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectID && id.equals(((ObjectID) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
