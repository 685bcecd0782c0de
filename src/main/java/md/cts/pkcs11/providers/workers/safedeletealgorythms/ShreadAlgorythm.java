package md.cts.pkcs11.providers.workers.safedeletealgorythms;

import java.util.LinkedList;
import java.util.Random;

/**
 * Holds the ordered overwrite sequences; subclasses fill seqList in their constructor, one array
 * per pass.
 */
abstract public class ShreadAlgorythm
    {
    protected LinkedList<byte[]> seqList = new LinkedList<byte[]>();

    /**
     * Usefull for creating standart tests sequences
     * @param bt - byte values to fill the test array
     * @return array filled with values of bt
     */
    protected byte[] fill(int... bt)
        {
        byte[] result = new byte[bt.length];

        for (int i = 0; i < bt.length; i++)
            {
            // The cast keeps only the low 8 bits, so 0xf3 is stored as -13.
            result[i] = (byte) bt[i];
            }
        return result;
        }

    /**
     * Usefull for create arrays with pseudo random numbers
     * @param length
     * @return array filled with pseudo-random numbers
     */
    protected byte[] randomFill(int length)
        {
        byte[] randomBytes = new byte[length];
        // A new generator per call, so successive arrays are seeded independently.
        new Random().nextBytes(randomBytes);
        return randomBytes;
        }

    public LinkedList<byte[]> getSeqList()
        {
        // Returns the internal list itself; changes made by a caller alter this algorithm's
        // passes.
        return this.seqList;
        }

    /**
     * Helper function for calculating complement byte values
     * @param originalArray
     * @return new byte array with reversed bits pattern
     */
    public byte[] complementByteArray(byte[] originalArray)
        {
        byte[] tmpArr = new byte[originalArray.length];
        for (int i = 0; i < originalArray.length; i++)
            {
            // ~ acts on the int-promoted value; the cast keeps the low 8 bits, e.g. 0x14 becomes
            // 0xEB.
            tmpArr[i] = (byte) ~originalArray[i];
            }
        return tmpArr;
        }
    }
