/*
 * Base for worker tasks that carry out a security operation through the SecurityOperationProvider
 * given at construction and kept for subclasses.
 */
package md.cts.pkcs11.providers.workers;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.WorkerResult;

public abstract class SecurityOperationWorker <V extends WorkerResult> extends AbstractWorker<V>{

    protected SecurityOperationProvider secProvider;
    
    public SecurityOperationWorker(SecurityOperationProvider secProvider) {
        this.secProvider = secProvider;
    }
    
}
