/*
 * Lists the PKCS#11 slots of a module as a worker task: call asks the module passed at
 * construction for its slot list and wraps the array in a GetSlotsResult.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.results.GetSlotsResult;

public class GetSlotsWorker extends AbstractWorker<GetSlotsResult> {

    private static final Logger logger = Logger.getLogger(GetSlotsWorker.class.getName());
    private Module pkcs11module;

    public GetSlotsWorker() {

    }

    
    public GetSlotsWorker(Module module){
        this.pkcs11module=module;
    }
    
    @Override
    public GetSlotsResult call() throws OperationFailedException, InvalidPinException {
        Slot[] slots= null;
        try {
            // The true argument limits the list to slots that have a token present.
            slots = pkcs11module.getSlotList(true);
        } catch (TokenException ex) {
             // Token errors are logged and turned into a null result rather than an exception, so
             // callers must check for null.
             Logger.getLogger(GetSlotsWorker.class.getName()).log(Level.WARNING,"GetSlotsResult call() TokenException ", ex);
             return null;
        }
        return new GetSlotsResult(slots);
    }
    
}
