/*
 * Worker result carrying the id bytes of a stored object, returned as the same array it was given.
 */
package md.cts.pkcs11.providers.workers.results;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class StoreObjectResult implements WorkerResult {

    private byte[] objectId;

    public StoreObjectResult(byte[] objectId) {
        this.objectId = objectId;
    }

    public byte[] getObjectId() {
        return objectId;
    }
}
