/*
 * Worker result with a single validity flag, fixed when constructed.
 */
package md.cts.moldsign.transferobjects.models;

public class VerifyPdfResponseModel implements WorkerResult {

    private boolean valid;

    public VerifyPdfResponseModel(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
