/*
 * Worker result holding a single file path, set only by the constructor.
 */
package md.cts.moldsign.transferobjects.models;

public class SafeDeleteResponseModel implements WorkerResult {

    private String file;

    public SafeDeleteResponseModel(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }
}
