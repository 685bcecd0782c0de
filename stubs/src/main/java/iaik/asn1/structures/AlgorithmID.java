/* Stand-in for IAIK-JCE iaik.asn1.structures.AlgorithmID: an algorithm OID with its JCA standard name. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class AlgorithmID {
    public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1");
    public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256");
    public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.5", "SHA1withRSA");
    public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "RSA");
    public static final AlgorithmID aes128_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES");
    public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC =
            new AlgorithmID("1.2.840.113549.1.12.1.3", "PBEWithSHAAnd3-KeyTripleDES-CBC");
    public static final AlgorithmID pbeWithMD5AndDES_CBC = new AlgorithmID("1.2.840.113549.1.5.3", "PBEWithMD5AndDES");
    public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC =
            new AlgorithmID("1.2.840.113549.1.12.1.6", "PBEWithSHAAnd40BitRC2-CBC");

    private final ObjectID algorithm;
    private final String name;

    public AlgorithmID(String dottedOid, String jcaName) {
        algorithm = new ObjectID(dottedOid);
        name = jcaName;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object clone() {
        return new AlgorithmID(algorithm.getID(), name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlgorithmID && algorithm.equals(((AlgorithmID) o).algorithm);
    }

    @Override
    public int hashCode() {
        return algorithm.hashCode();
    }
}
