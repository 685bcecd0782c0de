/*
 * Signs the bytes of a stream with RSA/SHA-1 using the private key named by a certificate's label,
 * and returns the signature bytes together with that certificate. The certificate is validated for
 * signing first. For an IAIK PKCS#11 provider a PIN login manager is installed before the key is
 * fetched, so token access can log in. The stream is fed to the Signature in chunks and signed.
 * Errors are mapped to message-keyed failures, and on every path in the try block the PKCS#11
 * session pool is cleared afterwards.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.certificates.OidsXml;
import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.workers.results.SignatureResult;

/**
 * 
 * Class for signing operation
 */
public class SignatureWorker extends SecurityOperationWorker<SignatureResult> {

    /**
     * inputstream
     */
    InputStream is;
    /**
     * certificate used to sign the file
     */
    CertificateModel certificate;
    /**
     * pin used for signing
     */
    private final char[] pin;
    /**
     * manager for PIN
     */
    PKCS11PinProvider loginManager;

    /**
     * The pin array is kept as given and handed to the PIN provider, so later changes to it by the
     * caller are seen here.
     */
    public SignatureWorker(SecurityOperationProvider provider, InputStream is, CertificateModel certificate, char[] pin) {
        super(provider);
        this.is = is;
        this.certificate = certificate;
        this.pin = pin;
    }

    @Override
    public SignatureResult call() throws OperationFailedException, InvalidPinException {
        Provider provider = this.secProvider.getProvider();
        Logger.getLogger(SignatureWorker.class.getName()).log(Level.INFO, "Validation of certificate started.");
        // Runs outside the try block, so a failure here is neither wrapped nor followed by
        // clearing the session pool.
        GlobalCertificateProvider.get().validateCertificate(certificate, OidsXml.OPERATION_SIGNING);
        Logger.getLogger(SignatureWorker.class.getName()).log(Level.INFO, "Certificate validated.");

        // "ExternalSHA1WithRSA" is requested from IAIK PKCS#11 providers and "SHA1WithRSA" from
        // others.
        String algorithm = provider instanceof IAIKPkcs11 ? "ExternalSHA1WithRSA" : "SHA1WithRSA";

        try {
            Logger.getLogger(SignatureWorker.class.getName()).log(Level.INFO, "Started signing data");
            byte[] data = new byte[256];

            Signature signature = Signature.getInstance(algorithm, provider);

            Provider p = this.secProvider.getProvider();
            if (p instanceof IAIKPkcs11) {
                // No requester is given to the PIN dialog.
                loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(null), sessionId);
                IAIKPkcs11 prov = (IAIKPkcs11) p;
                prov.setLoginManager(loginManager);
            }

            PrivateKey key = secProvider.getPrivateKey(certificate.getLabel());

            // The key must be fetched after the login manager is set and before any update call.
            signature.initSign(key);

            /* read data chunk-wise */
            for (int bytesRead = is.read(data); bytesRead > 0; bytesRead = is.read(data)) {
                /* perform the update */
                signature.update(data, 0, bytesRead);
            }

            byte[] signatureResult = signature.sign();

            Logger.getLogger(SignatureWorker.class.getName()).log(Level.INFO, "Ended signing data");

            return new SignatureResult(signatureResult, certificate.getCertificate());
        } catch (IOException ex) {
            Logger.getLogger(SignatureWorker.class.getName()).log(Level.WARNING, "Signing failed", ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (SignatureException ex) {
            Logger.getLogger(SignatureWorker.class.getName()).log(Level.WARNING, "Signing failed", ex);
            throw new OperationFailedException("exception.signatures.signature_exception", ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(SignatureWorker.class.getName()).log(Level.WARNING, "Signing failed", ex);
            // A key rejected by the signature engine is reported as a PIN problem rather than a
            // generic failure.
            throw new InvalidPinException(ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SignatureWorker.class.getName()).log(Level.WARNING, "Signing failed", ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        } catch (Throwable ex) {
            Logger.getLogger(SignatureWorker.class.getName()).log(Level.WARNING, "Signing failed", ex);
            throw new OperationFailedException(ex);
        } finally {
            // Clears the PKCS#11 session pool after success and after every failure inside the try
            // block.
            if (provider instanceof IAIKPkcs11) {
                IAIKPkcs11 prov = (IAIKPkcs11) provider;
                prov.getTokenManager().clearSessionPool(true);
            }
        }
    }

}
