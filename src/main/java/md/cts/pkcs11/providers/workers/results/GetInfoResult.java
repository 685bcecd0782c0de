/*
 * Worker result wrapping the IAIK PKCS#11 Info object of the loaded module, passed back unchanged.
 */
package md.cts.pkcs11.providers.workers.results;

import iaik.pkcs.pkcs11.Info;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class GetInfoResult implements WorkerResult {

    private Info info;

    public GetInfoResult(Info info) {
        this.info = info;
    }

    public Info getInfo() {
        return info;
    }
}
