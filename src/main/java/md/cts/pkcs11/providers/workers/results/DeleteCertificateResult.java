/*
 * Result that carries no data; it only marks that a certificate deletion worker has finished.
 */
package md.cts.pkcs11.providers.workers.results;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class DeleteCertificateResult implements WorkerResult{

    public DeleteCertificateResult(){}
}
