/*
 * Signs one or more files as an XAdES signature with the key of the chosen certificate, or
 * counter-signs an existing signature, and writes the result to an XML signature file. call
 * validates the certificate, installs a PIN login manager on PKCS#11 providers, loads or creates
 * the signature document and then builds the SignedInfo in one of three ways: counter-signature,
 * re-signing the data already in the signature file, or hashing files from disk. After signing it
 * may add a time-stamp and complete references, writes the file, and returns models of the file's
 * top-level signatures. The provider's session pool is cleared on every exit path.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;

import java.io.File;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

/**
 * 
 * Class for the signing operation
 */
public class SignXAdESWorker extends SecurityOperationWorker<XadesSignatureModelContainer> {

    /**
     * Request data that drives every step of call: certificate, PIN, file names, signature type
     * and format, and source and destination paths.
     */
    SignFileInputModel input;

    /**
     * Set only when the provider is IAIK PKCS#11; it holds the supplied PIN and the dialog used to
     * ask for one.
     */
    PKCS11PinProvider loginManager;

    /**
     * The security provider is chosen from the provider id stored on the input's certificate, so
     * that certificate must be set before construction.
     */
    public SignXAdESWorker(SignFileInputModel input) {
        super(SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId()));
        this.input = input;
    }

    /**
     * The actual signing function
     *
     * @return the signatures found in the resulting file
     * @throws OperationFailedException
     * @throws InvalidPinException
     */
    @Override
    public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException {
        Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Signing file  operation started...");
        // Runs before the try block, so anything it throws reaches the caller unwrapped.
        GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), OidsXml.OPERATION_SIGNING);
        Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Certificate validated.");

        char[] pin = null;

        // A missing PIN stays null and is passed on as null to the PIN provider below.
        if (input.getPin() != null) {
            pin = input.getPin().toCharArray();
        }

        Provider p = secProvider.getProvider();
        if (p instanceof IAIKPkcs11) {
            // The login manager is installed before the private key is fetched, so the key lookup
            // can use it. The PIN dialog is opened with the input's requester.
            loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(input.getRequester()), sessionId);
            IAIKPkcs11 prov = (IAIKPkcs11) p;

            prov.setLoginManager(loginManager);
        }

        try {
            PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());
            X509Certificate signerCert = input.getCertificate().getCertificate();

            // The requested algorithm is set before the XML security provider is configured. The
            // counter-signature branch below resets both the algorithm and the signature
            // delegation.
            secProvider.setAlgorithm(input.getSignAlgorithm());

            XSecProvider xsecProvider = secProvider.configureXsecProvider();

            if (xsecProvider == null) {
                throw new OperationFailedException("exception.general.provider_initialization_exception", new Exception("Cannot initialize provider"));
            }

            File sigFile;
            // new File(null) throws NullPointerException, so a missing signature file path ends up
            // as null here.
            try {
                sigFile = new File(input.getSignatureFile());
            } catch (Throwable ex) {
                sigFile = null;
            }

            SignatureFile sf;

            // Existing signature files are loaded. A null or non-existent path starts an empty
            // signature document instead.
            if (sigFile != null && sigFile.exists()) {
                sf = new SignatureFile(sigFile);
            } else {
                sf = new SignatureFile();
            }

            // Top-level signatures are read before the new one is created. The second branch below
            // uses them to find the data already embedded in the file.
            List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xsecProvider);
            SignatureInstance signature = sf.createNewSignature(xsecProvider);
            signature.setSignAlgorithmName(input.getSignAlgorithm());

            SignedInfo si;
            List<XMLStructure> xmlObjects = new ArrayList<XMLStructure>();
            SignatureInstance originalSignature = null;
            List<DataObjectFormat> ldof = new ArrayList<DataObjectFormat>();

            // A non-blank signature reference means counter-signing. The reference must match a
            // signature ID in the file, otherwise the operation fails.
            if (input.getSignatureReference() != null && !"".equals(input.getSignatureReference().trim())) {
                originalSignature = sf.getSignatureByID(xsecProvider, input.getSignatureReference());

                if (originalSignature == null) {
                    throw new OperationFailedException("exception.signatures.not_valid", new Exception("Original signature could not be found"));
                }

                String digestAlgorithm = originalSignature.getDigestAlgorithmFromFile();

                // The digest of the original signature decides the counter-signature algorithm.
                // "SHA-256" or the xmlenc#sha256 URI select SHA-256 with SHA256withRSA. Any other
                // value, null included, falls back to SHA-1 with SHA1withRSA. Both are delegated
                // to the token provider.
                if ("SHA-256".equalsIgnoreCase(digestAlgorithm) || "http://www.w3.org/2001/04/xmlenc#sha256".equalsIgnoreCase(digestAlgorithm)) {
                    secProvider.setAlgorithm("SHA-256");
                    signature.setSignAlgorithmName("SHA-256");
                    xsecProvider.setDelegationProvider("Signature.SHA256withRSA", secProvider.getProvider().getName());
                } else {
                    signature.setSignAlgorithmName("SHA-1");
                    secProvider.setAlgorithm("SHA-1");
                    xsecProvider.setDelegationProvider("Signature.SHA1withRSA", secProvider.getProvider().getName());
                }

                // The counter-signature's SignedInfo covers the original signature, using a digest
                // computed over the bytes of its SignatureValue.
                si = signature.prepareSignInfo(originalSignature.getSignature(), secProvider.calculateDigest(originalSignature.getSignature().getSignatureValue().getValue()));
            } else if (!signatureInstances.isEmpty() && input.getFilesToSign().size() == 1 && input.getFilesToSign().contains(input.getSignatureFile())) {
                String encodedData = null;
                String fileObjectId = null;

                // The loop stops after the first signature instance, so only the first top-level
                // signature's object ID is used.
                for (SignatureInstance sigInstance : signatureInstances) {
                    if (fileObjectId == null) {
                        fileObjectId = sigInstance.getObjectIDFromSignedFile();
                        break;
                    }
                }

                if (fileObjectId != null) {
                    // The object content is stored Base64-encoded. A null result means no object
                    // was found and fails with the zero-size message.
                    encodedData = sf.getDataForId(fileObjectId);
                }

                if (encodedData == null) {
                    throw new OperationFailedException("exception.certificate.zerosizefile", new Exception("File with null data"));
                }

                Map<File, byte[]> filesAndHashes = new HashMap<File, byte[]>(input.getFilesToSign().size());

                for (String fileName : input.getFilesToSign()) {
                    if (fileName == null) {
                        throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
                    }

                    File f = new File(fileName);
                    // In this branch the map values are the decoded object bytes, not digests, and
                    // each listed file name is mapped to the same data.
                    filesAndHashes.put(f, DatatypeConverter.parseBase64Binary(encodedData));
                }

                si = signature.prepareSignInfoEnveloping(filesAndHashes);

                for (File file : filesAndHashes.keySet()) {
                    // addFileObject receives the decoded bytes here, so the existing content is
                    // embedded again in the new signature.
                    XMLStructure obj = signature.addFileObject(sf, filesAndHashes.get(file));
                    xmlObjects.add(obj);
                }

                for (String fileName : input.getFilesToSign()) {
                    DataObjectFormat dof = signature.prepareDataObjectProperties(fileName);
                    ldof.add(dof);
                }

            } else {
                Map<File, byte[]> filesAndHashes = new HashMap<File, byte[]>(input.getFilesToSign().size());
                for (String fileName : input.getFilesToSign()) {
                    if (fileName == null) {
                        throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
                    }

                    File f = new File(fileName);
                    // Here each file is keyed by its File and valued by the digest the provider
                    // computes from the file name.
                    filesAndHashes.put(f, secProvider.calculateDigest(fileName));
                }

                // Any non-null type other than "Detached" (case ignored) produces an enveloping
                // signature that embeds each file as an object. A null type or "Detached" produces
                // a detached signature over the digests only.
                if (input.getType() != null && !"Detached".equalsIgnoreCase(input.getType().toLowerCase())) {
                    si = signature.prepareSignInfoEnveloping(filesAndHashes);

                    for (File file : filesAndHashes.keySet()) {
                        XMLStructure obj = signature.addFileObject(sf, file);
                        xmlObjects.add(obj);
                    }
                } else {
                    si = signature.prepareSignInfo(filesAndHashes);
                }

                // Each signed file gets a DataObjectFormat entry. These go into the qualifying
                // properties built next.
                for (String fileName : input.getFilesToSign()) {
                    DataObjectFormat dof = signature.prepareDataObjectProperties(fileName);
                    ldof.add(dof);
                }

            }

            KeyInfo ki = signature.prepareKeyInfo(signerCert);
            QualifyingProperties qp = signature.prepareQualifyingProperties(signerCert, ldof);

            // The embedded objects list is empty for counter-signatures and detached signatures.
            signature.prepareSignature(qp, xmlObjects, si, ki);

            DOMSignContext signatureContext;

            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Signing the data");

            // originalSignature is non-null here, because the same condition above either found it
            // or threw.
            if (input.getSignatureReference() != null && !"".equals(input.getSignatureReference().trim())) {
                // The counter-signature is attached under the node that holds the referenced
                // signature. Plain signatures are placed in the document's container node.
                signatureContext = originalSignature.addCounterSignature(key, signature.getSignature(),
                        sf.getSignatureContainingNode(input.getSignatureReference()));
            } else {
                signatureContext = signature.sign(key, sf.getContainerNode());
            }

            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Data succesfully signed");

            // The time-stamp is added for both XAdES-T and XAdES-C, so a XAdES-C signature gets it
            // before its complete references are added. Any other format value adds neither.
            if ("XAdES-T".equals(input.getSignFormat()) || "XAdES-C".equals(input.getSignFormat())) {
                Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Attemting to contact time-stamp server");
                signature.addTimeStamp(signatureContext, signerCert);
                Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Time-stamp added to signature.");
            }

            if ("XAdES-C".equals(input.getSignFormat())) {
                signature.addCompleteReferences(signatureContext, input.getCertificate());
                Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Added complete references to signature.(XAdES-C)");
            }

            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Saving the file to the destination file");

            File output;
            // With no destination the signature file is overwritten in place. A null signature
            // file path would make new File throw, and that error is wrapped by the generic catch
            // below.
            if (input.getDestinationFile() == null) {
                output = new File(input.getSignatureFile());
            } else {
                output = new File(input.getDestinationFile());
            }

            sf.writeToFile(output);

            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Destination file successfully saved");

            // Signatures are re-read from the written document, so the returned models reflect the
            // file as saved.
            List<SignatureInstance> sigInstances = sf.getTopLevelSignatures(xsecProvider);
            List<XAdESSignatureModel> sigModels = new ArrayList<XAdESSignatureModel>(sigInstances.size());

            for (SignatureInstance sigInstance : sigInstances) {
                sigModels.add(sigInstance.getSignatureInformation());
            }

            XadesSignatureModelContainer mc = new XadesSignatureModelContainer(sigModels);
            mc.setFileLocation(output.getPath());

            return mc;
        } catch (OperationFailedException ofex) {
            // Failures that already carry a message key pass through unchanged. Every other
            // throwable becomes the generic unknown-problem failure.
            throw ofex;
        } catch (Throwable ex) {
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        } finally {
            
            // Clearing the PKCS#11 session pool runs on every exit, and its own errors are
            // ignored. The result or the exception from the try block is what reaches the caller.
            try {
                if (p instanceof IAIKPkcs11) {
                    IAIKPkcs11 prov = (IAIKPkcs11) p;
                    prov.getTokenManager().clearSessionPool(true);
                }
            } catch (Throwable e) {

            }

            Logger.getLogger(SignXAdESWorker.class.getName()).log(Level.INFO, "Signing operation finished.");
        }

    }

}
