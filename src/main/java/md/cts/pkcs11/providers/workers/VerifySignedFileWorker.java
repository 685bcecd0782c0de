/*
 * Checks one XML signature, chosen by id from a signature file, against digests of the given data
 * files, and returns whether it validates. call() configures the IAIK XSECT provider and picks
 * SHA-256 or SHA-1 from the digest algorithm recorded in the signature. It sets that algorithm on
 * both the operations provider and the signature, and hands RSA signature checking to the
 * provider's JCA provider. It then digests each listed file and passes the path-to-digest map to
 * the signature's validate method.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

public class VerifySignedFileWorker extends SecurityOperationWorker<VerifySignedFileResponseModel>{

    /**
     * Read only when call() runs, so setFileName must be called before then to take effect.
     */
    String signatureFile;
    /**
     * May be null; validation then runs with an empty digest map.
     */
    List<String> files;
    /**
     * Selects which signature in the file is validated.
     */
    String signatureId;

    public VerifySignedFileWorker(SecurityOperationProvider secProvider, String signatureFile, List<String> files, String signatureId) {
        super(secProvider);
        this.signatureFile = signatureFile;
        this.files = files;
        this.signatureId = signatureId;
    }

    public void setFileName(String fileName){
        this.signatureFile = fileName;
    }

    public String getFileName(){
        return signatureFile;
    }

    @Override
    public VerifySignedFileResponseModel call() throws OperationFailedException, InvalidPinException {
        XSecProvider xSecProvider = secProvider.configureXsecProvider();

        Map<String, byte[]> hashes = new HashMap<String, byte[]>();

        Logger.getLogger(VerifySignedFileWorker.class.getName()).log(Level.INFO, "Verify file operation");

        SignatureFile sf = new SignatureFile(new File(signatureFile));
        
        SignatureInstance signature = sf.getSignatureByID(xSecProvider, signatureId);

        String algorithm = signature.getDigestAlgorithmFromFile();

        // Either the XML Encryption SHA-256 URI or the name "SHA-256" selects SHA-256, ignoring
        // case; any other value selects SHA-1.
        if (algorithm.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#sha256")
                || algorithm.equalsIgnoreCase("SHA-256")) {
            secProvider.setAlgorithm("SHA-256");
            signature.setSignAlgorithmName("SHA-256");
            // setDelegationProvider is a static call, so the mapping is set on the XSecProvider
            // class, not on this signature.
            XSecProvider.setDelegationProvider("Signature.SHA256withRSA", secProvider.getProvider().getName());
        } else {
            signature.setSignAlgorithmName("SHA-1");
            secProvider.setAlgorithm("SHA-1");
            XSecProvider.setDelegationProvider("Signature.SHA1withRSA", secProvider.getProvider().getName());
        }

        if (files != null) {
            for (String file : files) {
                // Uses the algorithm set just above on secProvider, so this must come after the
                // branch. Each digest is keyed by the path string exactly as given.
                byte[] digest = secProvider.calculateDigest(file);
                hashes.put(file, digest);
            }
        }

        Logger.getLogger(VerifySignedFileWorker.class.getName()).log(Level.INFO, "Attempting to validate the signed file...");
        // An invalid signature yields false in the response rather than an exception.
        boolean valid = signature.validate(hashes);

        Logger.getLogger(VerifySignedFileWorker.class.getName()).log(Level.INFO, "Verify signed file operation finished successfully");

        return new VerifySignedFileResponseModel(valid);
    }
}
