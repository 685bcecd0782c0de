/*
 * Worker result naming the signed PDF's path, which a later PDF verification is given.
 */
package md.cts.moldsign.transferobjects.models;

public class SignPdfResponseModel implements WorkerResult {

    private String signedFile;

    public SignPdfResponseModel(String signedFile) {
        this.signedFile = signedFile;
    }

    public String getSignedFile() {
        return signedFile;
    }
}
