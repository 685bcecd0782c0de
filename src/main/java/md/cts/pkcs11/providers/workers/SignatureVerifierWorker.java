/*
 * Checks an RSA/SHA-1 signature over the bytes of a stream against the public key in a given
 * certificate, and reports the outcome as a valid/invalid model. An IAIK PKCS#11 provider is asked
 * for "ExternalSHA1WithRSA", and any other provider for "SHA1WithRSA". The stream is read in
 * chunks into the Signature object before verify is called. Each checked JCA exception is logged
 * and rethrown as OperationFailedException.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.VerifySignatureResopnseModel;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.util.ByteArrayWrapper;

/**
 * 
 * Class for verifying the signature of the file
 *
 */
public class SignatureVerifierWorker extends SecurityOperationWorker<VerifySignatureResopnseModel> {

    /**
     * Data whose signature is checked. It is read to its end but not closed here.
     */
    InputStream is;
    /**
     * Raw signature bytes to compare against.
     */
    ByteArrayWrapper signature;
    /**
     * Supplies the public key through getCert.
     */
    CertificateFull certificate;

    public SignatureVerifierWorker(SecurityOperationProvider secProvider, InputStream is, CertificateFull certificate, ByteArrayWrapper signature) {
        super(secProvider);
        this.is = is;
        this.certificate = certificate;
        this.signature = signature;
    }

    @Override
    public VerifySignatureResopnseModel call() throws OperationFailedException, InvalidPinException {
        Provider provider = this.secProvider.getProvider();
        boolean valid;

        Logger.getLogger(SignatureVerifierWorker.class.getName()).log(Level.INFO, "Verify signature operation started.");

        // The algorithm name depends on the provider type. With a non-PKCS#11 provider the plain
        // JCA name is used.
        String algorithm = provider instanceof IAIKPkcs11 ? "ExternalSHA1WithRSA" : "SHA1WithRSA";

        try {
            Signature sign = Signature.getInstance(algorithm, provider);

            // A 256-byte buffer: the loop below passes only the bytesRead prefix of each read to
            // update, and stops when read returns 0 or -1.
            byte[] data = new byte[256];
            /* Verify the signature */
            Logger.getLogger(SignatureVerifierWorker.class.getName()).log(Level.INFO, "Initializing the verification, using the public key from the given certificate..");
            // Verification must be initialised with the certificate before any update call.
            sign.initVerify(certificate.getCert());

            /* read data chunk-wise */
            for (int bytesRead = is.read(data); bytesRead > 0; bytesRead = is.read(data)) {
                /* perform the update */
                sign.update(data, 0, bytesRead);
            }

            Logger.getLogger(SignatureVerifierWorker.class.getName()).log(Level.INFO, "Starting the verification.");
            // A signature that does not match gives false and a "not valid" model rather than an
            // exception.
            valid = sign.verify(signature.getValues());
            Logger.getLogger(SignatureVerifierWorker.class.getName()).log(Level.INFO, "Verification operation finished.");
        } catch (SignatureException ex) {
            Logger.getLogger(SignatureVerifierWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.signatures.signature_exception", ex);
        } catch (IOException ex) {
            Logger.getLogger(SignatureVerifierWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(SignatureVerifierWorker.class.getName()).log(Level.SEVERE, null, ex);
            // Unlike the other cases, an unusable key is wrapped without a message key.
            throw new OperationFailedException(ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignatureVerifierWorker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }

        return new VerifySignatureResopnseModel(valid);
    }

}
