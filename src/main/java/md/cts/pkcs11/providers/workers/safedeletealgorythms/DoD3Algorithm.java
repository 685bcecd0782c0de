package md.cts.pkcs11.providers.workers.safedeletealgorythms;

/**
 * Three pass Algorithm with predifened sequences from US National Computer Security Center, for TCSEC Computer Security standart (Dept. of Defense)
 */

public class DoD3Algorithm extends ShreadAlgorythm
    {
    public DoD3Algorithm()
        {
        // add 0
        seqList.add(fill(0, 0, 0));

        // add 1
        seqList.add(fill(1, 1, 1));

        // add a pseudo-random number
        seqList.add(randomFill(3));

        }

    }
