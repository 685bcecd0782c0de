/*
 * Fills the inherited sequence list with nbrRepeat three-byte pseudo-random patterns; zero or a
 * negative count leaves it empty.
 */
package md.cts.pkcs11.providers.workers.safedeletealgorythms;

public class PseudoRandomNumberAlgorithm extends ShreadAlgorythm
    {

    public PseudoRandomNumberAlgorithm(int nbrRepeat)
        {
        for (int i = 0; i < nbrRepeat; i++)
            {
            seqList.add(randomFill(3));
            }
        }
    }
