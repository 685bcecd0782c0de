/*
 * Deletes the key material and the certificate for one card certificate through a PKCS#11 session.
 * It opens a session, logs in as user or admin with the given PIN, then destroys the private key,
 * the certificate object and the public key, in that order. Each of the three is destroyed only if
 * the CertificateFull holds a handle for it. The first failure stops the sequence and leaves
 * earlier deletions in place. The session is closed whether or not the deletions succeed.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.SessionInitializationException;
import md.cts.pkcs11.providers.workers.results.DeleteCertificateResult;
import md.cts.pkcs11.util.ByteArrayWrapper;

public class DeleteCertificateWorker extends PKCS11Worker<DeleteCertificateResult> {

    /**
     * The certificate whose private key, certificate object and public key handles are destroyed.
     */
    CertificateFull cert;
    /**
     * Passed to login to choose between admin and user login.
     */
    boolean asAdmin;
    /**
     * The PIN array is stored as passed in, with no copy, and is used only for the login in call.
     */
    private final char[] pin;

    public DeleteCertificateWorker(CardReader reader, CertificateFull cert, boolean asAdmin, char[] pin) {
        super(reader);
        this.cert = cert;
        this.asAdmin = asAdmin;
        this.pin = pin;
    }

    @Override
    public DeleteCertificateResult call() throws InvalidPinException, OperationFailedException {
        // Label and id text are built once, before the session opens, only to fill the {0} and {1}
        // slots of the certificate-deletion log message.
        String[] params = {cert.getLabel(), new ByteArrayWrapper(cert.getId()).toString()};
        Session session = null;

        try {
            // Session opening and login share one catch: a SessionInitializationException becomes
            // an OperationFailedException, while an InvalidPinException from login is not caught
            // and reaches the caller.
            try {
                session = openSession(true);
                login(session, asAdmin, pin);
            } catch (SessionInitializationException ex) {
                throw new OperationFailedException(ex);
            }

            // The private key is destroyed first, so a failure here throws before the certificate
            // and public key are touched.
            if (cert.getPrivateKeyObject() != null) {
                Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.INFO, "Deleting certificate private key");
                try {
                    session.destroyObject(cert.getPrivateKeyObject());
                } catch (TokenException ex) {
                    Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.INFO, "Deleting certificate private key failed");
                    throw new OperationFailedException(ex);
                }
                Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.INFO, "Deleting certificate private key successfull");
            }

            // If destroying the certificate fails, the private key may already be gone while the
            // public key stays on the card.
            if (cert.getCertificateObject() != null) {
                Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.INFO, "Deleting certificate {0} with id {1}", params);
                try {
                    session.destroyObject(cert.getCertificateObject());
                } catch (TokenException ex) {
                    throw new OperationFailedException(ex);
                }
            }

            if (cert.getPublicKeyObject() != null) {
                Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.INFO, "Deleting certificate public key");

                try {
                    session.destroyObject(cert.getPublicKeyObject());
                } catch (TokenException ex) {
                    Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.INFO, "Deleting certificate public key failed");
                    throw new OperationFailedException(ex);
                }
                Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.INFO, "Deleting certificate public key successfull");

            }

        } finally {
            // Runs on every exit, including when openSession threw, in which case session is still
            // null when passed to closeSession.
            closeSession(session);
        }

        // The result type carries no data, so callers receive null on success and an exception on
        // failure.
        return null;
    }

}
