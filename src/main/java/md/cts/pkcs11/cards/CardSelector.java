/*
 * Loads a PKCS#11 native library through the IAIK wrapper and exposes its reader slots and library
 * details. Initialization runs as two workers on the "PKCS11" scheduler: an initialize worker,
 * then an info worker whose result fills info. Only when both succeed is initialized set.
 * getAllReaders re-runs that sequence whenever initialized is false, which after a successful
 * constructor happens only after close. It then asks a slots worker for the slots and wraps each
 * one in a CardReader that refers back to this selector.
 */
package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PKCS11InitializationException;
import md.cts.pkcs11.providers.workers.GetInfoWorker;
import md.cts.pkcs11.providers.workers.GetSlotsWorker;
import md.cts.pkcs11.providers.workers.PKCS11InitializeWorker;
import md.cts.pkcs11.providers.workers.results.GetInfoResult;
import md.cts.pkcs11.providers.workers.results.GetSlotsResult;

public class CardSelector {

    /**
     * Replaced with a fresh Module.getInstance result on every initializeModule call, including
     * the re-initialization after close.
     */
    private Module pkcs11Module;
    /**
     * Filled by readModuleInfo; the driver getters below read it without a null check.
     */
    private Info info;
    private String moduleLibrary;
    /**
     * True only after both initialization steps succeed; cleared by a successful close.
     */
    private boolean initialized;
    private Properties providerConfig = new Properties();
    private static final Logger logger = Logger.getLogger(CardSelector.class.getName());

    /**
     * A null path is rejected before anything is loaded, and any initialization failure
     * propagates, so a constructed selector always has its module loaded and info read.
     */
    public CardSelector(String nativeLibraryPath) throws PKCS11InitializationException {

        if (nativeLibraryPath == null) {
            throw new PKCS11InitializationException("The driver name needs to be specified");
        } else {
            this.moduleLibrary = nativeLibraryPath;
        }

        initializeModule();
    }

    private void initializeModule() throws PKCS11InitializationException {

        logger.log(Level.INFO, "Loading driver: {0}", moduleLibrary);

        try {
            pkcs11Module = Module.getInstance(moduleLibrary);
        } catch (IOException ex) {
            Logger.getLogger(CardSelector.class.getName()).log(Level.SEVERE, null, ex);
            throw new PKCS11InitializationException();
        }

        PKCS11InitializeWorker worker = new PKCS11InitializeWorker(pkcs11Module);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String session = scheduler.scheduleWorker(worker);

        try {

            // The result value is discarded; the call makes any failure of the initialize worker,
            // of any Throwable type, land in the catch below before the provider settings are
            // written.
            scheduler.getResult(session, GetInfoResult.class);
            providerConfig.setProperty("PKCS11_NATIVE_MODULE", moduleLibrary);
            providerConfig.setProperty("MULTI_THREAD_INIT", "true");
            providerConfig.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "false");
            providerConfig.setProperty("USE_UTF8_ENCODING", "true");
            providerConfig.setProperty("SESSION_POOL_MAX_SIZE", "10"); //TODO: somehow user should set it ???

        } catch (Throwable ex) {
            logger.log(Level.WARNING, "Faild read pkcs11 module info", ex);
            throw new PKCS11InitializationException();
        }

        logger.log(Level.INFO, "Reading module info");
        readModuleInfo();
        // Set last, so a failure in readModuleInfo leaves the selector marked uninitialized.
        initialized = true;
    }

    private void readModuleInfo() throws PKCS11InitializationException {

        GetInfoWorker worker = new GetInfoWorker(pkcs11Module);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String session = scheduler.scheduleWorker(worker);


        try {
            GetInfoResult gir = scheduler.getResult(session, GetInfoResult.class);
            info = gir.getInfo();
        } catch (Throwable ex) {
            logger.log(Level.WARNING, "Faild read pkcs11 module info", ex);
            throw new PKCS11InitializationException();
        }
    }

    /**
     * Returns an empty set if lazy re-initialization fails. It also returns an empty set when the
     * slot query throws one of the three caught exceptions, because slots then keeps its empty
     * default.
     */
    public Set<CardReader> getAllReaders() {

        Slot[] slots = new Slot[0];

        if (!initialized) {
            try {
                initializeModule();
            } catch (PKCS11InitializationException ex) {
                Logger.getLogger(CardSelector.class.getName()).log(Level.WARNING, "Failed to initialize module " + moduleLibrary, ex);
                return new HashSet<>();
            }
        }

        GetSlotsWorker worker = new GetSlotsWorker(pkcs11Module);
        Scheduler scheduler = SchedulerManager.get("PKCS11");
        String session = scheduler.scheduleWorker(worker);
        try {
            GetSlotsResult getSlotsResult = scheduler.getResult(session, GetSlotsResult.class);
            slots = getSlotsResult.getSlots();
        } catch (OperationFailedException ex) {
            Logger.getLogger(CardSelector.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidPinException ex) {
            Logger.getLogger(CardSelector.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassCastException ex) {
            Logger.getLogger(CardSelector.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Sized to the slot count; the set keeps distinct readers as decided by CardReader's
        // equals and hashCode.
        Set<CardReader> currentReaders = new HashSet<>(slots.length);

        for (Slot s : slots) {
            CardReader reader = new CardReader(s, this);
            currentReaders.add(reader);
        }

        return currentReaders;
    }

    /**
     * Read from the Info captured during initialization, with surrounding whitespace trimmed.
     */
    public String getDriverVersion() {
        return info.getLibraryVersion().toString().trim();
    }

    public String getDriverDescription() {
        return info.getLibraryDescription().trim();
    }

    public String getCryptokiVersion() {
        return info.getCryptokiVersion().toString().trim();
    }

    /**
     * Returns the live Properties object, so changes made by one caller are seen by every later
     * caller.
     */
    public Properties getProviderConfig() {
        return providerConfig;
    }

    public String getId() {
        return moduleLibrary;
    }

    /**
     * Finalizes the module directly, not through the scheduler. On success initialized is cleared,
     * so the next getAllReaders loads the library again. On TokenException the flag stays set and
     * the error is logged with the library description, or with an empty string if info was never
     * read.
     */
    public void close() {
        try {
            pkcs11Module.finalize(null); //TODO: somehow use sceduler
            initialized = false;
        } catch (TokenException ex) {
            Logger.getLogger(CardSelector.class.getName()).log(Level.WARNING, "Error closing driver '" + (info != null ? info.getLibraryDescription() : "") + "'", ex);
        }
    }
}
