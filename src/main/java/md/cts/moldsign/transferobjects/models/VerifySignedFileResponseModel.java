/*
 * Worker result of a signed-file check: one immutable validity flag and no other detail.
 */
package md.cts.moldsign.transferobjects.models;

public class VerifySignedFileResponseModel implements WorkerResult {

    private boolean valid;

    public VerifySignedFileResponseModel(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
