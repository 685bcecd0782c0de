/*
 * Input holder with three strings: the signature file, a reference that selects a signature in it,
 * and a destination file. Nothing is validated, and each value stays null until its setter is
 * called.
 */
package md.cts.moldsign.transferobjects.models;

public class DeleteSignatureInputModel {

    private String signatureFile;
    private String signatureReference;
    private String destinationFile;

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public String getSignatureReference() {
        return signatureReference;
    }

    public void setSignatureReference(String signatureReference) {
        this.signatureReference = signatureReference;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }
}
