package md.cts.pkcs11.providers.workers.safedeletealgorythms;

/**
 * Thirty-five 3-byte passes: 4 random, 27 fixed patterns, then 4 random again.
 */
public class PeterGutmannAlgorithm extends ShreadAlgorythm
    {

    /**
     * List order is pass order; 0x55, 0xAA and the rotated triples 0x92 0x49 0x24 appear twice on
     * purpose, so removing a seemingly duplicate line changes the pass count.
     */
    public PeterGutmannAlgorithm()
        {

        // Four random data passes
        for (int i = 0; i < 4; i++)
            {
            // Each call draws a new array, so the four random passes differ from each other.
            seqList.add(randomFill(3));
            }

        // write first data pattern
        seqList.add(fill(0x55, 0x55, 0x55));

        // write second data pattern
        seqList.add(fill(0xAA, 0xAA, 0xAA));

        // write third data pattern
        seqList.add(fill(0x92, 0x49, 0x24));

        // write fourth data pattern
        seqList.add(fill(0x49, 0x24, 0x92));

        // write fifth data pattern
        seqList.add(fill(0x24, 0x92, 0x49));

        // write sixth data pattern
        seqList.add(fill(0x00, 0x00, 0x00));

        // write seventh data pattern
        seqList.add(fill(0x11, 0x11, 0x11));

        // write eighth data pattern
        seqList.add(fill(0x22, 0x22, 0x22));

        // write ninth data pattern
        seqList.add(fill(0x33, 0x33, 0x33));

        // write tenth data pattern
        seqList.add(fill(0x44, 0x44, 0x44));

        // write eleventh data pattern
        seqList.add(fill(0x55, 0x55, 0x55));

        // write twelfth data pattern
        seqList.add(fill(0x66, 0x66, 0x66));

        // write thirteenth data pattern
        seqList.add(fill(0x77, 0x77, 0x77));

        // write fourteenth data pattern
        seqList.add(fill(0x88, 0x88, 0x88));

        // write fifteenth data pattern
        seqList.add(fill(0x99, 0x99, 0x99));

        // write sixteenth data pattern
        seqList.add(fill(0xAA, 0xAA, 0xAA));

        // write seventeenth data pattern
        seqList.add(fill(0xBB, 0xBB, 0xBB));

        // write eighteeth data pattern
        seqList.add(fill(0xCC, 0xCC, 0xCC));

        // write ninteenth data pattern
        seqList.add(fill(0xDD, 0xDD, 0xDD));

        // write twentieth data pattern
        seqList.add(fill(0xEE, 0xEE, 0xEE));

        // write twenty first data pattern
        seqList.add(fill(0xFF, 0xFF, 0xFF));

        // write twenty second data pattern
        seqList.add(fill(0x92, 0x49, 0x24));

        // write twenty third data pattern
        seqList.add(fill(0x49, 0x24, 0x92));

        // write twenty fourth data pattern
        seqList.add(fill(0x24, 0x92, 0x49));

        // write twenty fifth data pattern
        seqList.add(fill(0x6d, 0xb6, 0xdb));

        // write twenty sixth data pattern
        seqList.add(fill(0xb6, 0xdb, 0x6d));

        // write twenty seventh data pattern
        seqList.add(fill(0xdb, 0x6d, 0xb6));

        // Four random data passes
        for (int i = 0; i < 4; i++)
            {
            // The trailing random passes are drawn independently of the leading four.
            seqList.add(randomFill(3));
            }

        }

    }
