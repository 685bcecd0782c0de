/*
 * Worker result carrying one file path, fixed at construction; there is no setter.
 */
package md.cts.moldsign.transferobjects.models;

public class EncryptDecryptFileResponseModel implements WorkerResult {

    private String file;

    public EncryptDecryptFileResponseModel(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }
}
