/* Stand-in for IAIK-TSP iaik.tsp.TimeStampToken: an RFC 3161 time-stamp token (CMS SignedData ContentInfo). */
package iaik.tsp;

public class TimeStampToken {

    private final byte[] encoded;

    TimeStampToken(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
