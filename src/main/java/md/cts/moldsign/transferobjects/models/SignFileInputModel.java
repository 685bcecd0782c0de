/*
 * Settings for one file-signing job, filled through setters and handed to SignXAdESWorker. It
 * holds the signer certificate, the PIN, free-text choices for digest, format and signature type,
 * and the input and output paths. No value is checked here; each stays null until set.
 */
package md.cts.moldsign.transferobjects.models;

import java.util.List;

public class SignFileInputModel {

    private CertificateModel certificate;
    private String pin;
    private String requester;
    /**
     * Digest name such as "SHA-256". The format field takes values such as "XAdES-T", and the type
     * field takes values such as "Detached".
     */
    private String signAlgorithm;
    private String signFormat;
    private String type;
    /**
     * Path the signature is written to.
     */
    private String signatureFile;
    private String signatureReference;
    /**
     * Paths of the files to sign, kept by reference. Checking a detached signature later needs the
     * same list again.
     */
    private List<String> filesToSign;
    private String destinationFile;

    public CertificateModel getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateModel certificate) {
        this.certificate = certificate;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public void setSignFormat(String signFormat) {
        this.signFormat = signFormat;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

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

    public List<String> getFilesToSign() {
        return filesToSign;
    }

    public void setFilesToSign(List<String> filesToSign) {
        this.filesToSign = filesToSign;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }
}
