/*
 * Verification input made only of the signed PDF's path, null until set.
 */
package md.cts.moldsign.transferobjects.models;

public class VerifyPdfInputModel {

    private String signedFile;

    public String getSignedFile() {
        return signedFile;
    }

    public void setSignedFile(String signedFile) {
        this.signedFile = signedFile;
    }
}
