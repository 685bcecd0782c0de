/*
 * Keeps one certificate handler per CardReader in a static map, each holding a cache of the card's
 * certificate and key entries keyed by their id. refreshCertificates fills the cache through a
 * worker on the "PKCS11" scheduler. Until a refresh succeeds the cache is empty, and
 * getCertificates, getPKCS11Certificates, getCerts and deleteUncertifiedKeys only see what the
 * last refresh read. Deleting and storing run as separate workers and do not update the cache, so
 * a refresh is needed to see their effect. closeCard drops the reader's handler, so the next
 * getInstance starts with an empty cache.
 */
package md.cts.pkcs11.cards.certificates;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.providers.CertificateProvider;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.DeleteCertificateWorker;
import md.cts.pkcs11.providers.workers.RefreshCertificatesWorker;
import md.cts.pkcs11.providers.workers.StoreObjectWorker;
import md.cts.pkcs11.providers.workers.results.RefreshCertificatesResult;
import md.cts.pkcs11.providers.workers.results.StoreObjectResult;
import md.cts.pkcs11.util.ByteArrayWrapper;

public class CardObjectManipulation implements CertificateProvider {

    /**
     * Shared by all callers; entries are removed only by closeCard.
     */
    private static Map<CardReader, CardObjectManipulation> instances = new HashMap<>();
    private CardReader cardReader;
    /**
     * Replaced as a whole by each successful refresh, never edited in place here.
     */
    private Map<ByteArrayWrapper, CertificateFull> certs = new HashMap<>();

    /**
     * Private constructor
     *
     * @param card
     */
    private CardObjectManipulation(Card card) {
       // Delegates to the reader form, so a card and its reader map to the same cached instance.
       this(card.getReader());
    }
    
    private CardObjectManipulation(CardReader cardReader) {
        this.cardReader = cardReader;
    }

    /**
     * Get instance of the CardObjectManipulation based on the CardReader
     *
     * @param cardReader
     * @return
     */
    public static CardObjectManipulation getInstance(CardReader cardReader) {

        // Keyed by CardReader equality: a second call with an equal reader returns the instance
        // created by the first call.
        if (!instances.containsKey(cardReader)) {
            CardObjectManipulation com = new CardObjectManipulation(cardReader);
            instances.put(cardReader, com);
        }

        return instances.get(cardReader);
    }

    /**
     * Get instance of the CardObjectManipulation based on the Card
     *
     * @param card
     * @return
     */
    public static CardObjectManipulation getInstance(Card card) {
        return getInstance(card.getReader());
    }

    /**
     * Schedules a refresh worker for the reader, cleans up its session once the result is taken,
     * then swaps in the returned map. A PIN error or a ClassCastException from the result is
     * logged and wrapped in OperationFailedException, leaving the previous cache in place.
     */
    @Override
    public void refreshCertificates() throws OperationFailedException {

        Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.INFO, "Refreshing list of certificates");
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        RefreshCertificatesWorker worker = new RefreshCertificatesWorker(cardReader);
        String sessionId = scheduler.scheduleWorker(worker);

        try {

            RefreshCertificatesResult result = scheduler.getResult(sessionId, RefreshCertificatesResult.class);
            scheduler.cleanupWorker(sessionId);
            this.certs = result.getResult();

        } catch (InvalidPinException ex) {
            Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        } catch (ClassCastException ex) {
            // The card may have been removed from the reader
            if (!cardReader.checkCardPresent()) {
                CardReaderManager.getInstance().removeCard(cardReader);
            }

            // Rethrown whether or not the card was found missing and removed from the manager.
            Logger.getLogger(CardObjectManipulation.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex);
        }
    }

    /**
     * Builds one CertificateModel per cached entry that holds a parseable certificate; entries
     * that are only keys are skipped. The model's id is the string form of the entry id wrapper,
     * and its provider id is this reader's id.
     */
    @Override
    public Collection<CertificateModel> getCertificates(boolean privateKeyExists) {

        Collection<CertificateModel> certificates = new HashSet<>();
        Collection<CertificateFull> certificatesToCopy = certs.values();

        for (CertificateFull cert : certificatesToCopy) {
            if (cert.getCert() != null) { //TODO: This is correct only for signature cards. For ISSE should find another way
                CertificateModel certResult = new CertificateModel(new ByteArrayWrapper(cert.getId()).toString(), cert.getLabel(), getId(), cert.getCert(), true);
                certificates.add(certResult);
            }
        }

        return certificates;
    }

    /**
     * A live view of the current map's values; a later refresh assigns a new map, so an already
     * returned view keeps showing the old entries.
     */
    public Collection<CertificateFull> getPKCS11Certificates() {
        return this.certs.values();
    }

    /**
     * Runs a delete worker for the entry, as admin if asked. The result value is ignored, a
     * ClassCastException becomes OperationFailedException, and the other declared exceptions pass
     * through.
     */
    public void deleteCertificate(char[] pin, CertificateFull cert, boolean asAdmin) throws InvalidPinException, OperationFailedException {

        DeleteCertificateWorker worker = new DeleteCertificateWorker(cardReader, cert, asAdmin, pin);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String sessionId = scheduler.scheduleWorker(worker);

        try {

            scheduler.getResult(sessionId, WorkerResult.class);
            scheduler.cleanupWorker(sessionId);

        } catch (ClassCastException ex) {
            throw new OperationFailedException(ex);
        }

    }

    /**
     * Deletes the keys that have no certificate attached.
     *
     * @param pin
     * @throws InvalidPinException
     * @throws OperationFailedException
     */
    public void deleteUncertifiedKeys(char[] pin) throws InvalidPinException, OperationFailedException {
        // Deletes, as a normal user, each cached entry without a parseable certificate. The first
        // failure stops the loop and leaves the remaining entries untouched.
        for (CertificateFull cf : certs.values()) {
            if (cf.getCert() == null) {
                deleteCertificate(pin, cf, false);
            }
        }
    }

    /**
     * Writes the object to the card through a store worker with the given PIN; the result value is
     * ignored and only a ClassCastException is wrapped.
     */
    public void storeObjectOnCard(char[] pin, iaik.pkcs.pkcs11.objects.Object object) throws InvalidPinException, OperationFailedException {

        StoreObjectWorker worker = new StoreObjectWorker(cardReader, object, pin);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String sessionId = scheduler.scheduleWorker(worker);

        try {

            scheduler.getResult(sessionId, StoreObjectResult.class);

        } catch (ClassCastException ex) {
            throw new OperationFailedException(ex);
        }

    }

    /**
     * Returns the cache map itself, not a copy.
     */
    public Map<ByteArrayWrapper, CertificateFull> getCerts() {
        return this.certs;
    }

    /**
     * Removes the handler for the card's reader, and its cache goes with it.
     */
    public static void closeCard(Card card) {
        instances.remove(card.getReader());
    }

    @Override
    public String getId() {
        return this.cardReader.getId();
    }
}
