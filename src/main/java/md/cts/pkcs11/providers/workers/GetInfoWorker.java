/*
 * Reads general information from a PKCS#11 module and wraps it in a GetInfoResult. A token error
 * is logged as a warning and turns into a null result instead of an exception.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.results.GetInfoResult;

public class GetInfoWorker extends AbstractWorker<GetInfoResult> {
	
    private static final Logger logger = Logger
        .getLogger(GetInfoWorker.class.getName());
    
	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it null.
	 */
	private Module pkcs11module;

	public GetInfoWorker(){
	}
	
	public GetInfoWorker(Module module){
		pkcs11module = module;
	}
	

	@Override
	public GetInfoResult call() throws OperationFailedException,
			InvalidPinException {
		Info info;
            try {
                // getInfo queries the module itself, so no slot, session or login is needed.
                info = pkcs11module.getInfo();
            } catch (TokenException ex) {
                Logger.getLogger(GetInfoWorker.class.getName()).log(Level.WARNING, "GetInfoResult call() TokenException ", ex);
                // Callers must treat a null result as failure to read the module information.
                return null;
            }
		return new GetInfoResult(info);
	}

}
