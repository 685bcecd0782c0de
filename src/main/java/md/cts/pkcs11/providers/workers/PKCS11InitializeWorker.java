/*
 * Initializes a PKCS#11 module as a worker task. A module that reports it is already initialized
 * counts as success, and any other token error is wrapped in OperationFailedException.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.util.logging.Logger;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.results.GetInfoResult;

public class PKCS11InitializeWorker extends AbstractWorker<WorkerResult> {

    private static final Logger logger = Logger.getLogger(PKCS11InitializeWorker.class.getName());
    private Module pkcs11module;

    public PKCS11InitializeWorker() {

    }

    
    public PKCS11InitializeWorker(Module module){
        this.pkcs11module=module;
    }
    
    @Override
    public GetInfoResult call() throws OperationFailedException {
        try {
            // Null means no initialization arguments are handed to the module.
            pkcs11module.initialize(null);
        } catch (TokenException ex) {
                    String message = ex.getMessage();
                    // The check matches on the exception message, ignoring case, so calling this
                    // task again on an initialized module does not fail.
                    if ("CKR_CRYPTOKI_ALREADY_INITIALIZED".equalsIgnoreCase(message)) {
                        //ignore if PKCS11 is already initialized
                    } else {
                        throw new OperationFailedException("The PKCS#11 module could not be initialized",ex);
                    }
        }
        // Both non-throwing paths return null, so the task reports nothing beyond success.
        return null;
    }
    
}
