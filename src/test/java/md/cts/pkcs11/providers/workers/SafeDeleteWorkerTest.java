/*
 * Checks SafeDeleteWorker through the default Scheduler. For each of its four algorithm constants,
 * a file is overwritten and removed, and the result is a SafeDeleteResponseModel naming the
 * deleted file. A path that does not exist fails, and a directory fails with
 * exception.delete.unsuccessful and is left in place.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeDeleteWorkerTest {

    @TempDir
    Path dir;

    @Test
    void everyAlgorithmOverwritesThenDeletesTheFile() throws Exception {
        Scheduler scheduler = SchedulerManager.getDefault();
        // 600 bytes of the letter S mean any leftover data would show up as SSSS.
        byte[] secret = new byte[600];
        Arrays.fill(secret, (byte) 'S');
        for (String algorithm : new String[]{SafeDeleteWorker.PETER_GUTMANN, SafeDeleteWorker.DOD3, SafeDeleteWorker.DOD7,
            SafeDeleteWorker.PSEUDO_RANDOM}) {
            Path file = Files.write(dir.resolve(algorithm + ".txt"), secret);
            // a second name for the same data shows what the worker left on the disk
            Path link = Files.createLink(dir.resolve(algorithm + ".link"), file);
            String id = scheduler.scheduleWorker(new SafeDeleteWorker(file.toString(), algorithm, 0));
            assertEquals(file.toString(), scheduler.getResult(id, SafeDeleteResponseModel.class).getFile());
            assertFalse(Files.exists(file), algorithm);
            assertFalse(new String(Files.readAllBytes(link)).contains("SSSS"), algorithm);
        }
    }

    @Test
    void missingFileIsReported() {
        Scheduler scheduler = SchedulerManager.getDefault();
        String id = scheduler.scheduleWorker(new SafeDeleteWorker(new File(dir.toFile(), "none").getPath(),
                SafeDeleteWorker.DOD3, 0));
        assertThrows(OperationFailedException.class, () -> scheduler.getResult(id, SafeDeleteResponseModel.class));
    }

    @Test
    void pathThatCannotBeOverwrittenIsReportedAndKept() throws Exception {
        Scheduler scheduler = SchedulerManager.getDefault();
        // A directory exists, so the expected error is the deletion failure rather than a missing
        // file.
        Path folder = Files.createDirectory(dir.resolve("folder"));
        String id = scheduler.scheduleWorker(new SafeDeleteWorker(folder.toString(), SafeDeleteWorker.DOD3, 0));
        assertEquals("exception.delete.unsuccessful", assertThrows(OperationFailedException.class,
                () -> scheduler.getResult(id, SafeDeleteResponseModel.class)).getMessage());
        assertTrue(Files.exists(folder));
    }
}
