package md.cts.pkcs11.providers.workers.safedeletealgorythms;

/**
 * Three pass Algorithm with predifened sequences from US National Computer Security Center, for TCSEC Computer Security standart (Dept. of Defense)
 */

public class DoD3Algorithm extends ShreadAlgorythm
    {
    /**
     * Builds three 3-byte passes in order: zeros, their complement 0xFF 0xFF 0xFF, then random
     * bytes.
     */
    public DoD3Algorithm()
        {
        // add 0
        seqList.add(fill(0, 0, 0));

        // add the complement of 0
        seqList.add(complementByteArray(fill(0, 0, 0)));

        // add a pseudo-random number
        seqList.add(randomFill(3));

        }

    }
