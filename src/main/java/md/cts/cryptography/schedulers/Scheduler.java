/*
 * Runs worker jobs in the background and keeps their futures under each worker's session id. A
 * caller schedules a worker, gets the id back, then blocks on getResult with that id to fetch the
 * typed result. All jobs go to one single-thread executor, so they run one after another in
 * submission order. Stored futures stay in the map until cleanupWorker drops them, and
 * stopQueuedTasks cancels every one still held.
 */
package md.cts.cryptography.schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.AbstractWorker;

public class Scheduler {

    Executor executor;
    /**
     * Keyed by the worker's session id. Scheduling a second worker with the same id replaces the
     * earlier future here, but the earlier task still runs.
     */
    private Map<String, Future<WorkerResult>> taskSessions = new HashMap<String, Future<WorkerResult>>();

    public Scheduler() {
        this(false);
    }

    public Scheduler(boolean multiThreaded) {
        // multiThreaded is currently ignored; tasks always run on a single thread
        executor = Executors.newSingleThreadExecutor();
    }

    public String scheduleWorker(AbstractWorker worker) {
        String sessionId = worker.getSessionId();
        // The worker is the Callable that produces the WorkerResult, so the future completes with
        // whatever its call returns or throws.
        FutureTask<WorkerResult> task = new FutureTask<WorkerResult>(worker);
        executor.execute(task);
        // The task is handed to the executor before it is stored, so a fast worker may already be
        // done when it appears here; get still returns its result.
        taskSessions.put(sessionId, task);
        return sessionId;
    }

    public void cleanupWorker(String sessionId) {
        taskSessions.remove(sessionId);
    }

    public Future<WorkerResult> getResult(String sessionId) {
        return taskSessions.get(sessionId);
    }

    public <T extends WorkerResult> T getResult(String sessionId, Class<T> clazz) throws OperationFailedException, InvalidPinException, ClassCastException {
        Future<WorkerResult> task = taskSessions.get(sessionId);
        try {
            // Blocks until the worker has finished. The cast throws ClassCastException if the
            // worker produced a different result type.
            return clazz.cast(task.get());
        } catch (InterruptedException ex) {
            Logger.getLogger(Scheduler.class.getName()).log(Level.SEVERE, "Sheduler getResult InterruptedException", ex);
            throw new OperationFailedException(ex);
        } catch (ExecutionException ex) {
            Logger.getLogger(Scheduler.class.getName()).log(Level.SEVERE, "Sheduler getResult ExecutionException", ex);
            // The cause is the worker's own exception. OperationFailedException and
            // InvalidPinException are rethrown unchanged so callers can tell a wrong PIN from
            // other failures; any other cause is wrapped.
            if (ex.getCause() instanceof OperationFailedException) {
                throw (OperationFailedException) ex.getCause();
            } else if (ex.getCause() instanceof InvalidPinException) {
                throw (InvalidPinException) ex.getCause();
            } else {
                throw new OperationFailedException(ex);
            }
        }

    }

    public void stopQueuedTasks() {
        for (String session : taskSessions.keySet()) {
            Future f = taskSessions.get(session);
            // cancel(true) keeps queued tasks from starting and interrupts a running one. Finished
            // tasks are left as they are, and the executor itself keeps running.
            f.cancel(true);
        }
    }
}
