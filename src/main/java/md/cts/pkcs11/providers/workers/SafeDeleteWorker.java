/*
 * Overwrites a file with each byte pattern of a chosen shredding algorithm and then deletes it, as
 * a worker task that returns the file path on success. call picks the algorithm by exact name,
 * runs runAlgorithm, which makes one rewriteOnce pass per pattern, and then retries the deletion.
 * A missing file, an unknown algorithm name, a write error or a failed delete each end in
 * OperationFailedException with the key exception.delete.unsuccessful.
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.DoD3Algorithm;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.DoD7Algorithm;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.PeterGutmannAlgorithm;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.PseudoRandomNumberAlgorithm;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.ShreadAlgorythm;

public class SafeDeleteWorker extends AbstractWorker<SafeDeleteResponseModel> {

    public static final String PETER_GUTMANN = "PeterGutmann";
    public static final String DOD3 = "DoD3";
    public static final String DOD7 = "DoD7";
    public static final String PSEUDO_RANDOM = "PseudoRandomNumber";
    String file;
    String algorithm;
    /**
     * Used only by the pseudo-random algorithm. A value of 0 is replaced by 10 before use.
     */
    int nrRetries;

    public SafeDeleteWorker(String file, String algorithm, int nrRetries) {
        this.file = file;
        this.algorithm = algorithm;
        this.nrRetries = nrRetries;
    }

    @Override
    public SafeDeleteResponseModel call() throws OperationFailedException, InvalidPinException {

          File target=new File(file);
        boolean deleted = false;

        if (target.exists()) {

            Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "Safe delete operationg started. File selected.");

            ShreadAlgorythm shredAlgorithm = null;
            // The checks are independent and case-sensitive, so a name such as "dod3" matches
            // nothing and fails below as an unknown algorithm.
            if (PETER_GUTMANN.equals(algorithm)) {
                shredAlgorithm = new PeterGutmannAlgorithm();
            }

            if (DOD3.equals(algorithm)) {
                shredAlgorithm = new DoD3Algorithm();
            }

            if (DOD7.equals(algorithm)) {
                shredAlgorithm = new DoD7Algorithm();
            }

            if (PSEUDO_RANDOM.equals(algorithm)) {
                if (nrRetries == 0) {
                    nrRetries = 10;
                }
                shredAlgorithm = new PseudoRandomNumberAlgorithm(nrRetries);
            }

            if (shredAlgorithm == null) {
                throw new OperationFailedException("exception.delete.unsuccessful", new Exception("Unknown algorithm " + algorithm));
            }

            // Overwriting finishes before deletion is tried. A write error aborts here and leaves
            // the file in place.
            runAlgorithm(shredAlgorithm.getSeqList());

            // Makes up to ten delete attempts and sleeps 500 ms after each failure, so a file held
            // open elsewhere has about five seconds to be released. An interrupt restores the
            // interrupt flag and stops retrying, which is then reported as a failure.
            for (int i = 0; i < 10; i++) {
                if (target.delete()) {
                    Logger.getLogger(EncryptCMSSymmetricWorker.class.getName()).log(Level.INFO, "File successfully deleted.");
                    deleted = true;
                    break;
                }else{
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(SafeDeleteWorker.class.getName()).log(Level.SEVERE, null, ex);
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            if(!deleted){
                 Logger.getLogger(SafeDeleteWorker.class.getName()).log(Level.SEVERE, "Cannot delete file {0}", file);
                throw new OperationFailedException("exception.delete.unsuccessful", new Exception("Cannot delete file " + file));
            }
            
        } else {
            // A path that does not exist is reported as a failed delete, not as success.
            throw new OperationFailedException("exception.delete.unsuccessful", new Exception("Cannot delete file"));
        }

        return new SafeDeleteResponseModel(file);
    }

    private void runAlgorithm(LinkedList<byte[]> generatedBytes) throws OperationFailedException {
        // Each pattern, in list order, is one full pass over the file. For example, a list of
        // three arrays rewrites the file three times.
        Iterator<byte[]> iterator = generatedBytes.iterator();
        while (iterator.hasNext()) {
            byte[] overrideBytes = iterator.next();
            rewriteOnce(file, overrideBytes);
        }
        // Requests a garbage collection. This is how the mapped buffers created by rewriteOnce can
        // get unmapped, and on some systems a file that is still mapped cannot be deleted.
        System.gc();
    }

    private void rewriteOnce(String file, byte[] bytes) throws OperationFailedException {
        RandomAccessFile rwFile = null;
        FileChannel rwChannel = null;
        FileLock lock = null;
        try {
            rwFile = new RandomAccessFile(file, "rw");
            rwChannel = rwFile.getChannel();
            // An exclusive lock on the whole file is held for the entire pass and released in
            // finally.
            lock = rwChannel.lock();
            int nbrBytes = bytes.length;
            rwChannel.position(0);
            // Writes the pattern again and again from offset 0, stepping by its length, until the
            // position reaches the file size. For example, a 10-byte file with a 4-byte pattern
            // gets windows at offsets 0, 4 and 8.
            while (rwChannel.position() < rwChannel.size()) {
                // Each window is mapped read-write, so put writes directly into the file's bytes.
                ByteBuffer buffer = rwChannel.map(FileChannel.MapMode.READ_WRITE, rwChannel.position(), nbrBytes);
                buffer.clear();
                buffer.put(bytes);
                rwChannel.write(buffer);
                rwChannel.force(false);
                rwChannel.position(rwChannel.position() + nbrBytes);
            }
        } catch (IOException ex) {
            Logger.getLogger(SafeDeleteWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.delete.unsuccessful", ex);
        } finally {
                // Each close step is guarded on its own and catches Throwable. A failure in one
                // step, including a null reference when opening failed early, does not skip the
                // rest.
                try {
                    lock.release();
                } catch (Throwable ex) {
                    Logger.getLogger(SafeDeleteWorker.class.getName()).log(Level.INFO, "Cannot close channel");
                }
                try {
                    rwChannel.close();
                } catch (Throwable ex) {
                    Logger.getLogger(SafeDeleteWorker.class.getName()).log(Level.INFO, "Cannot close channel");
                }
                try {
                    rwFile.close();
                } catch (Throwable ex) {
                    Logger.getLogger(SafeDeleteWorker.class.getName()).log(Level.SEVERE, "Cannot close rw file");
                }
            
        }

    }
}
