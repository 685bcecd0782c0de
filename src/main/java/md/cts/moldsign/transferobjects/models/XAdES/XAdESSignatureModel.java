/*
 * Describes one XAdES signature as read back after signing: its id, type and format, the signing
 * time, the signer, the references it covers, and an optional time-stamp. All fields are null
 * until set. Counter-signatures use this same type, so a signature and the signatures on it form a
 * tree.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.Date;
import java.util.List;
import md.cts.moldsign.transferobjects.models.CertificateModel;

public class XAdESSignatureModel {

    private String id;
    private String type;
    private String signatureFormat;
    private Date timeSigned;
    private CertificateModel signer;
    private List<SigningReferenceModel> references;
    /**
     * Holds the signature's time-stamp, for example the one an XAdES-T signature carries. It is
     * null when none was set, so getTimestamp().getTime() needs a non-null check first.
     */
    private TimeStampModel timestamp;
    /**
     * Nested counter-signatures, each with its own references, time-stamp and further
     * counter-signatures.
     */
    private List<XAdESSignatureModel> counterSignatures;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSignatureFormat() {
        return signatureFormat;
    }

    public void setSignatureFormat(String signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public Date getTimeSigned() {
        return timeSigned;
    }

    public void setTimeSigned(Date timeSigned) {
        this.timeSigned = timeSigned;
    }

    public CertificateModel getSigner() {
        return signer;
    }

    public void setSigner(CertificateModel signer) {
        this.signer = signer;
    }

    public List<SigningReferenceModel> getReferences() {
        return references;
    }

    public void setReferences(List<SigningReferenceModel> references) {
        this.references = references;
    }

    public TimeStampModel getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(TimeStampModel timestamp) {
        this.timestamp = timestamp;
    }

    public List<XAdESSignatureModel> getCounterSignatures() {
        return counterSignatures;
    }

    public void setCounterSignatures(List<XAdESSignatureModel> counterSignatures) {
        this.counterSignatures = counterSignatures;
    }
}
