/*
 * Contract for providers that run workers identified by string ids, exposing each worker's
 * WorkerResult as a Future plus a per-id cleanup call.
 */
package md.cts.cryptography.providers;

import java.util.concurrent.Future;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public interface OperationProvider {
    public String getId();
    public void cleanupWorker(String id);
    public Future<WorkerResult> getResult(String id);
}
