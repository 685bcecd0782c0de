/*
 * Reads a signature file and returns details of each top-level signature, plus the data of the
 * signed object when one can be found. call() loads the file as a SignatureFile and builds one
 * model per top-level signature. It takes the object ID from the first signature that returns a
 * non-null one. The data for that ID is then attached to the returned container.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

public class XAdESSignatureInfoWorker extends SecurityOperationWorker<XadesSignatureModelContainer>{

    /**
     * Read only inside call(); setFileName replaces it for later calls.
     */
    String signatureFile;

    public XAdESSignatureInfoWorker(SecurityOperationProvider secProvider, String signatureFile) {
        super(secProvider);
        this.signatureFile = signatureFile;
    }

    public void setFileName(String fileName){
        this.signatureFile = fileName;
    }

    public String getFileName(){
        return signatureFile;
    }

    @Override
    public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException {
        Logger.getLogger(XAdESSignatureInfoWorker.class.getName()).log(Level.INFO, "Get file info operation started.");
        XSecProvider xSecProvider = secProvider.configureXsecProvider();

        SignatureFile sf = new SignatureFile(new File(signatureFile));
        
        List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xSecProvider);

        // Keeps the same order as signatureInstances.
        List<XAdESSignatureModel> signatureInfos = new ArrayList<XAdESSignatureModel>(signatureInstances.size());
        String fileObjectId = null;
        for (SignatureInstance sigInstance : signatureInstances) {
            signatureInfos.add(sigInstance.getSignatureInformation());
            // Only the first non-null ID is kept, and later ones are ignored even if they differ.
            // With no top-level signatures the container gets no encoded data.
            if(fileObjectId == null){
                fileObjectId = sigInstance.getObjectIDFromSignedFile();
            }
        }

        XadesSignatureModelContainer xsmc = new XadesSignatureModelContainer(signatureInfos);
        if (fileObjectId != null) {
            xsmc.setEncodedData(sf.getDataForId(fileObjectId));
        }
        
        Logger.getLogger(XAdESSignatureInfoWorker.class.getName()).log(Level.INFO, "Getting file info operation finished.");
        return xsmc;
    }

}
