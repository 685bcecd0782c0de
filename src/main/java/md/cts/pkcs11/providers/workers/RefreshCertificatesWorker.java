/*
 * Reads every object on the reader's token in a read-only session and groups keys and certificates
 * that share an id into CertificateFull entries, keyed by that id. Objects are fetched one at a
 * time from a search with no template, and other object types are skipped. The result wraps the
 * map, and once the session is open it is closed whatever happens.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.util.HashMap;
import java.util.Map;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.SessionInitializationException;
import md.cts.pkcs11.providers.workers.results.RefreshCertificatesResult;
import md.cts.pkcs11.util.ByteArrayWrapper;

public class RefreshCertificatesWorker extends PKCS11Worker<RefreshCertificatesResult> {

    public RefreshCertificatesWorker(CardReader reader) {
        super(reader);
    }

    @Override
    public RefreshCertificatesResult call() throws OperationFailedException, InvalidPinException {
        Session session = null;
        // Token errors from findObjects are retried up to five times for the whole search, not per
        // object; the sixth failure aborts.
        int nrRetries = 5;
        try {
            session = openSession(false);
        } catch (SessionInitializationException ex) {
            throw new OperationFailedException(ex);
        }
        Map<ByteArrayWrapper, CertificateFull> certs = new HashMap<ByteArrayWrapper, CertificateFull>();
        try {
            try {
                // A null template matches every object the session can see.
                session.findObjectsInit(null);
            } catch (TokenException ex) {
                throw new OperationFailedException(ex);
            }
            while (true) {
                iaik.pkcs.pkcs11.objects.Object objects[] = null;
                try {
                    objects = session.findObjects(1);
                } catch (TokenException ex) {
                    if (nrRetries > 0) {
                        nrRetries--;
                        continue;
                    }
                    throw new OperationFailedException(ex);
                }

                // An empty batch marks the end of the search.
                if (objects.length == 0) {
                    break;
                }

                //skip if object is not a cert or a key
                iaik.pkcs.pkcs11.objects.Object obj = objects[0];

                ByteArrayWrapper wrapper;
                if (obj instanceof Key) {
                    Key key = (Key) obj;
                    wrapper = new ByteArrayWrapper(key.getId());

                } else if (obj instanceof Certificate) {
                    X509PublicKeyCertificate cert = (X509PublicKeyCertificate) obj;
                    System.out.println("Certificate label:" + cert.getLabel());
                    wrapper = new ByteArrayWrapper(cert.getId());
                } else {
                    continue;
                }
                // The first object with a given id creates the entry, and later objects with the
                // same id, such as a key found after its certificate, are added to it.
                CertificateFull fullCertificate = certs.get(wrapper);
                if (fullCertificate == null) {
                    fullCertificate = new CertificateFull(obj);
                } else {
                    fullCertificate.addObject(obj);
            System.out.println(obj);
                }
                certs.put(wrapper, fullCertificate);

            }

            try {
                // Errors while ending the search are ignored so that the collected map is still
                // returned.
                session.findObjectsFinal();
            } catch (TokenException ex) {
            }
        } finally {
            closeSession(session);
        }
        return new RefreshCertificatesResult(certs);
    }
}
