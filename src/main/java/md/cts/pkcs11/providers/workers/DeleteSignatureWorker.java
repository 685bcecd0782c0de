/*
 * Removes one XAdES signature from a signature file and reports the signatures that remain. The
 * provider configured by the SecurityOperationProvider is used both to look up the signature and
 * to read the remaining top-level signatures. The file is loaded from the input's source path,
 * edited in memory and written to the destination path. The returned container is built from the
 * in-memory file after the deletion, not by reading the destination file again.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

public class DeleteSignatureWorker extends SecurityOperationWorker<XadesSignatureModelContainer> {

    DeleteSignatureInputModel input;

    public DeleteSignatureWorker(SecurityOperationProvider secProvider, DeleteSignatureInputModel input) {
        super(secProvider);
        this.input = input;
    }

    @Override
    public XadesSignatureModelContainer call() throws OperationFailedException,
            InvalidPinException {
        // The configured XSecProvider is kept for both signature lookups below.
        XSecProvider xSecProvider = secProvider.configureXsecProvider();
        Logger.getLogger(DeleteSignatureWorker.class.getName()).log(Level.INFO, "Procedure for deleting the selected signature started");
        SignatureFile sf = new SignatureFile(new File(input.getSignatureFile()));
        // The signature is looked up by its reference before deletion; the returned value is not
        // kept.
        sf.getSignatureByID(xSecProvider, input.getSignatureReference());
        sf.deleteSignature(input.getSignatureReference());
        Logger.getLogger(DeleteSignatureWorker.class.getName()).log(Level.INFO, "Signature deleted.");
        // Writing happens before the remaining signatures are listed, so a write failure ends the
        // call before any models are built.
        sf.writeToFile(new File(input.getDestinationFile()));
        // Only top-level signatures are listed, each turned into an XAdESSignatureModel in list
        // order.
        List<SignatureInstance> sigInstances = sf.getTopLevelSignatures(xSecProvider);
        List<XAdESSignatureModel> sigModels = new ArrayList<XAdESSignatureModel>(sigInstances.size());
        for (SignatureInstance sigInstance : sigInstances) {
            sigModels.add(sigInstance.getSignatureInformation());
        }
        Logger.getLogger(DeleteSignatureWorker.class.getName()).log(Level.INFO, "Changes saved.");
        return new XadesSignatureModelContainer(sigModels);
    }

}
