package md.cts.pkcs11.providers.workers.safedeletealgorythms;

/**
 * 7 pass Algorithm with predifened sequences from US National Computer Security Center, for TCSEC Computer Security standart (Dept. of Defense)
 */

public class DoD7Algorithm extends ShreadAlgorythm
    {

    /**
     * Seven 3-byte passes; each pattern is followed by its bitwise complement, e.g. 0x14 0xf3 0xb9
     * then 0xEB 0x0C 0x46.
     */
    public DoD7Algorithm()
        {

        // write the initial data pattern
        seqList.add(fill(0x14, 0xf3, 0xb9));

        // write the completment data pattern
        seqList.add(complementByteArray(fill(0x14, 0xf3, 0xb9)));

        // write a pseudo-random number
        byte[] tmpRnd = randomFill(3);
        // The same random array is added and then complemented, so the fourth pass is the exact
        // inverse of the third; a fresh randomFill here would break that pairing.
        seqList.add(tmpRnd);

        // write the completment pseudo-random number
        seqList.add(complementByteArray(tmpRnd));

        // write the initial data pattern
        seqList.add(fill(0xc4, 0xc4, 0xc4));

        // write the completment data pattern
        seqList.add(complementByteArray(fill(0xc4, 0xc4, 0xc4)));

        // write a pseudo-random number
        seqList.add(randomFill(3));
        }
    }
