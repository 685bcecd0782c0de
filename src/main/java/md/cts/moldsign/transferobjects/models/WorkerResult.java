package md.cts.moldsign.transferobjects.models;

/**
 * Marker for every result a worker hands back to the client
 */
public interface WorkerResult {
}
