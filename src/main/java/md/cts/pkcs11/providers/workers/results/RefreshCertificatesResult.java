/*
 * Worker result wrapping a map from ByteArrayWrapper keys to full certificates. The map given to
 * the constructor is stored and returned by reference, and there is no setter to replace it.
 */
package md.cts.pkcs11.providers.workers.results;

import java.util.Map;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.util.ByteArrayWrapper;

public class RefreshCertificatesResult implements WorkerResult{

    /**
     * Holds whatever was passed in, including null; getResult does not replace null with an empty
     * map.
     */
    private Map<ByteArrayWrapper, CertificateFull> result;

    public RefreshCertificatesResult(Map<ByteArrayWrapper, CertificateFull> result) {
        this.result = result;
    }


    public Map<ByteArrayWrapper, CertificateFull> getResult() {
        return result;
    }
}
