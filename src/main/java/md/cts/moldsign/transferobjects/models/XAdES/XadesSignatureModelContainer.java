/*
 * Worker result listing the XAdES signatures of one operation. The list is required at
 * construction, while fileLocation and encodedData are optional, stay null until set, and can be
 * changed later. The list is stored as given.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.List;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public class XadesSignatureModelContainer implements WorkerResult {

    private List<XAdESSignatureModel> signatures;
    private String fileLocation;
    private String encodedData;

    public XadesSignatureModelContainer(List<XAdESSignatureModel> signatures) {
        this.signatures = signatures;
    }

    public List<XAdESSignatureModel> getSignatures() {
        return signatures;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public String getEncodedData() {
        return encodedData;
    }

    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }
}
