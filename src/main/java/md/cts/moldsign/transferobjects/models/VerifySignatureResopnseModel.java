/*
 * Same shape as the other verify results: one boolean, set in the constructor and read with
 * isValid.
 */
package md.cts.moldsign.transferobjects.models;

public class VerifySignatureResopnseModel implements WorkerResult {

    private boolean valid;

    public VerifySignatureResopnseModel(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
