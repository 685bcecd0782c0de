/* Stand-in for IAIK-TSP iaik.tsp.MessageImprint: hash algorithm and hash of the data to be time-stamped (RFC 3161). */
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;

public class MessageImprint {

    final AlgorithmID hashAlgorithm;
    final byte[] hashedMessage;

    public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
        this.hashAlgorithm = hashAlgorithm;
        this.hashedMessage = hashedMessage;
    }
}
