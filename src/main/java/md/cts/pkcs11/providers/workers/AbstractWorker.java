package md.cts.pkcs11.providers.workers;

import java.util.UUID;
import java.util.concurrent.Callable;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * An abstract worker which is used to perform operations in a different thread
 * from the one on which the security facade runs.
 * 
 * @param <V> The type of the result that will be returned by executing this
 *        worker
 */
public abstract class AbstractWorker<V extends WorkerResult> implements Callable<V> {

    /**
     * The sessionId which is used by certain cards (such as Ikey tokens) to
     * represent the current active session that keeps a user logged in to the
     * token. It is used to change the login context when the same token is used
     * in different sessions.
     */
    protected String sessionId;

    /**
     * Creates a new instance of this abstract worker with a given sessionId.
     * 
     * @param sessionId The sessionId to use
     */
    protected AbstractWorker(String sessionId) {
        // The id is stored as given; this constructor does not check for null.
        this.sessionId = sessionId;
    }

    /**
     * Creates a new instance of this abstract worker with a randomized
     * sessionId.
     */
    protected AbstractWorker() {
        // Each worker built without an explicit id gets its own random id, so it never shares a
        // login context with another worker unless the caller passes the same id.
        this(createSessionId());
    }

    /**
     * Creates a random sessionId and returns it.
     * 
     * @return The created sessionId which will be different at every call.
     */
    private static String createSessionId() {

        // A random UUID string such as "123e4567-e89b-12d3-a456-426614174000", always 36
        // characters. Two calls will practically never return the same value.
        return UUID.randomUUID().toString();

    }

    /**
     * Performs the actual operations.
     * 
     * @return A WorkerResult of the execution
     * 
     * @throws OperationFailedException :if the operation fails
     * @throws InvalidPinException
     */
    @Override
    public abstract V call() throws OperationFailedException, InvalidPinException;

    /**
     * @return Returns the sessionId used by this worker.
     */
    public String getSessionId() {
        // The id is fixed at construction; subclasses pass it to the PIN provider to pick the
        // login context.
        return this.sessionId;
    }

}
