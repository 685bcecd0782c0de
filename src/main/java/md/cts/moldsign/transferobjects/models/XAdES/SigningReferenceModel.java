/*
 * One reference of an XML signature, held as a URI and its digest; both strings are fixed at
 * construction and cannot be changed afterwards.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

public class SigningReferenceModel {

    private String uri;
    private String digest;

    public SigningReferenceModel(String uri, String digest) {
        this.uri = uri;
        this.digest = digest;
    }

    public String getUri() {
        return uri;
    }

    public String getDigest() {
        return digest;
    }
}
