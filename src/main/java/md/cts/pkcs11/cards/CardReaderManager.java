/*
 * Keeps the loaded PKCS#11 drivers, each as a CardSelector keyed by driver name, and the readers
 * that currently hold a card. It tells registered observers when cards are inserted or removed.
 * loadDriver creates a selector and registers cards already present; after startListeners, a
 * monitor thread polls once a second for new cards, but only while no card is being watched. Each
 * readable card gets its own removal thread that polls presence once a second; once the card is
 * gone, that thread drops the reader and reports the removal, which lets polling for new cards
 * resume.
 */
package md.cts.pkcs11.cards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.exceptions.PKCS11InitializationException;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.cards.subjects.CardActionSubject;

public class CardReaderManager implements CardActionSubject {
    
    private class CardRemoveMonitorThread extends Thread {
        
        CardReader cr;
        /**
         * Cleared by stopRunning or once the card is gone, and checked once per loop pass.
         */
        private boolean shouldRun = true;
        
        public CardRemoveMonitorThread(CardReader cr, String name) {
            super(name);
            this.cr = cr;
        }
        
        /**
         * Runs holding this thread's own monitor. wait releases it during each one-second pause,
         * which is what lets stopRunning, also synchronized, get in and interrupt the wait.
         */
        @Override
        public synchronized void run() {
                    Thread.currentThread().setPriority(MIN_PRIORITY);
                    while (shouldRun) {
                        if (!cr.checkCardPresent()) {
                            shouldRun = false;
                            // Once the card is missing, the reader leaves the readers map and the
                            // thread takes itself out of cardRemoveThreads. When that set becomes
                            // empty, the selector monitor resumes scanning for new cards.
                            removeCard(cr);
                            synchronized (cardRemoveThreads) {
                                cardRemoveThreads.remove(this);
                            }
                        }
                        try {
                            wait(1000);
                        } catch (InterruptedException ex) {
                        }
                    }
        }
        
        public synchronized void stopRunning() {
            shouldRun = false;
            interrupt();
        }
    }
    
    private class CardSelectorMonitor extends Thread {
        
        private boolean shouldRun = true;
        
        public CardSelectorMonitor(String name) {
            super(name);
        }
        
        @Override
        public synchronized void run() {
                    Thread.currentThread().setPriority(MIN_PRIORITY);
                    while (shouldRun) {
                        // Locks are taken in the order selectors, then cardRemoveThreads, then
                        // readers inside refreshCardReaders.
                        synchronized (selectors) {
                            synchronized (cardRemoveThreads) {
                                // New readers are scanned for only while no removal thread is
                                // active. After a card is registered and watched, scanning pauses
                                // until that card is removed.
                                if (cardRemoveThreads.isEmpty()) {
                                    refreshCardReaders();
                                }
                            }
                        }
                        
                        try {
                            wait(1000);
                        } catch (InterruptedException ex) {
                        }
                    }
        }
        
        /**
         * Only clears the flag: the thread ends after its current pause, and removal threads keep
         * running.
         */
        public synchronized void pauseRunning() {
            shouldRun = false;
        }
        
        public synchronized void stopRunning() {
            shouldRun = false;
            interrupt();
            // Each removal thread is stopped but left in the set.
            synchronized (cardRemoveThreads) {
                for (CardRemoveMonitorThread crThread : cardRemoveThreads) {
                    crThread.stopRunning();
                }
            }
        }
    }
    private CardSelectorMonitor observerThread;
    /**
     * Names of drivers that loaded successfully and were not removed with removeDriver.
     * releaseDriver keeps a name here so reloadMissingDrivers can bring it back.
     */
    private Set<String> drivers = Collections.synchronizedSet(new HashSet<String>());
    private Set<CardActionObserver> cardActionObs = Collections.synchronizedSet(new HashSet<CardActionObserver>());
    
    public Collection<CardReader> getReaders() {
        synchronized (readers) {
            // A copy is returned so callers can iterate without holding the lock while cards come
            // and go.
            return new ArrayList<CardReader>(readers.values());
        }
    }
    
    public CardReader getReader(String readerId) {
        synchronized (readers) {
            return readers.get(readerId);
        }
    }
    /**
     * Readers that currently hold a card, keyed by CardReader.getId.
     */
    private final Map<String, CardReader> readers = Collections.synchronizedMap(new HashMap<String, CardReader>());
    
    public void removeCard(CardReader cr) {
        synchronized (readers) {
            readers.remove(cr.getId());
            Logger.getLogger(CardReaderManager.class.getName()).log(Level.INFO, "Card removed from reader {0}", cr.getName());
            // Observers are notified while the readers lock is held, so each callback runs before
            // another thread can change the map.
            notifyCardActionObservers(new CardReaderEvent(cr, CardReaderEvent.Action.REMOVED));
        }
    }
    
    public void reloadMissingDrivers() {
        synchronized (selectors) {
            synchronized (drivers) {
                for (String driver : drivers) {
                    // Only drivers whose selector is gone, such as those dropped by
                    // releaseDrivers, are loaded again.
                    if (!selectors.containsKey(driver)) {
                        loadDriver(driver);
                    }
                }
            }
        }
    }
    private final Map<String, CardSelector> selectors = Collections.synchronizedMap(new HashMap<String, CardSelector>());
    private static CardReaderManager instance = null;
    
    /**
     * Adds each reader with a card present to readers; for readable cards it also notifies
     * INSERTED and starts a removal thread. It returns true only if at least one removal thread
     * was started. When monitorsAllowed is false, readable cards are still announced but the
     * result stays false.
     */
    private boolean registerCards(Set<CardReader> currentReadersCopy){
        System.out.println("tuka");
        synchronized (readers) {
            Boolean anyCardOk = false;
            for (CardReader cr : currentReadersCopy)
            {
                // Each check blocks on the shared PKCS11 scheduler, so several readers are checked
                // one at a time.
                if (cr.checkCardPresent()) {
                    readers.put(cr.getId(), cr);
                    // For example, a reader whose readable flag is still null is logged as
                    // "unknown" and stored without an INSERTED event or monitor.
                    Logger.getLogger(CardReaderManager.class.getName()).log(Level.INFO, "Card inserted in reader {0}, readable: {1}", new String[]{cr.getName(), cr.getReadable() == null ? "unknown" : Boolean.toString(cr.getReadable())});
                    if (cr.getReadable() != null && cr.getReadable()) {
                        notifyCardActionObservers(new CardReaderEvent(cr, CardReaderEvent.Action.INSERTED));
                        if (!monitorsAllowed) {
                            continue;
                        }
                        CardRemoveMonitorThread t = monitorCardRemove(cr);
                        synchronized (cardRemoveThreads) {
                            cardRemoveThreads.add(t);
                        }
                        t.start();
                        anyCardOk = true;
                    }
                }
            }
            return anyCardOk;
        }
    }
    /**
     * Live removal threads; CardSelectorMonitor scans for new cards only while this set is empty.
     */
    private final Set<CardRemoveMonitorThread> cardRemoveThreads = Collections.synchronizedSet(new HashSet<CardRemoveMonitorThread>());
    
    private CardRemoveMonitorThread monitorCardRemove(CardReader cr) {
        return new CardRemoveMonitorThread(cr, "Card Remove Thread " + cr.getId());
    }
    
    /**
     * For each selector, the readers it reports minus those already holding a card are passed to
     * registerCards. As soon as one selector yields a watched card, every other driver is released
     * so only that driver stays loaded, and the scan ends.
     */
    public void refreshCardReaders() {
        synchronized (selectors) {
            for (String csName : selectors.keySet()) {
                CardSelector cs = selectors.get(csName);
                Set<CardReader> currentReaders = getCurrentCardReaders(cs);
                if (currentReaders == null) {
                    // A selector that reports no readers ends the whole scan for this pass; later
                    // selectors wait for the next call.
                    return;
                }
                synchronized (readers) {
                    Set<CardReader> readersCopy = new HashSet<CardReader>(readers.values());
                    Set<CardReader> currentReadersCopy = new HashSet<CardReader>(currentReaders);
                    currentReadersCopy.removeAll(readersCopy);
                    if (!currentReadersCopy.isEmpty()) {
                        boolean success = registerCards(currentReadersCopy);
                        if (success) {
                            this.releaseDrivers(csName);
                            // The return also leaves the loop over selectors, whose key set
                            // releaseDrivers has just changed.
                            return;
                        }
                    }
                }
            }
        }
    }
    
    private Set<CardReader> getCurrentCardReaders() {
        Set<CardReader> currentReaders = new HashSet<CardReader>();
        synchronized (selectors) {
            for (String csName : selectors.keySet()) {
                CardSelector cs = selectors.get(csName);
                Set<CardReader> cardSet = cs.getAllReaders();
                if (cardSet == null) {
                    return null;
                }
                currentReaders.addAll(cardSet);
            }
        }
        return currentReaders;
    }
    
    private Set<CardReader> getCurrentCardReaders(CardSelector cs) {
            Set<CardReader> cardSet = cs.getAllReaders();
            if (cardSet == null) {
                return null;
            }
            return cardSet;
    }
    
    private CardReaderManager() {
        
    }
    
    /**
     * Created on the first call, without locking.
     */
    public static CardReaderManager getInstance() {
        if (instance == null) {
            instance = new CardReaderManager();
        }
        return instance;
    }
    
    /**
     * Each other driver's selector is closed and dropped, while its name stays in drivers.
     */
    private void releaseDrivers(String except) {
        synchronized (drivers) {
            for (String driver : drivers) {
                if (!driver.equals(except)) {
                    releaseDriver(driver);
                }
            }
        }
    }
    
    public CardSelector loadDriver(String driverName) {
        synchronized (selectors) {
            // An already loaded driver returns its existing selector without a new registration.
            if (selectors.containsKey(driverName)) {
                return selectors.get(driverName);
            }
            CardSelector selector = null;
            try {
                selector = new CardSelector(driverName);
            } catch (PKCS11InitializationException ex) {
                Logger.getLogger(CardReaderManager.class.getName()).log(Level.WARNING, "Driver {0} could not be loaded", driverName);
                return null;
            }
            Set<CardReader> cardReaders = selector.getAllReaders();
            if (cardReaders != null) {
                // Cards already present are registered before the selector is stored; the return
                // value is not used here.
                registerCards(cardReaders);
            }
            selectors.put(driverName, selector);
            synchronized (drivers) {
                if (!drivers.contains(driverName)) {
                    drivers.add(driverName);
                }
            }
            
            return selector;
        }
    }
    
    /**
     * Unlike releaseDriver, this also forgets the driver name, so reloadMissingDrivers will not
     * load it again.
     */
    public void removeDriver(String driverName) {
        synchronized (selectors) {
            CardSelector selector = selectors.remove(driverName);
            if (selector != null) {
                Set<CardReader> cardReaders = selector.getAllReaders();
                if (cardReaders != null) {
                    for (CardReader cr : cardReaders) {
                        // REMOVED is sent for every reader of the selector, whether or not it held
                        // a card.
                        notifyCardActionObservers(new CardReaderEvent(cr, CardReaderEvent.Action.REMOVED));
                    }
                }
                selector.close();
                synchronized (drivers) {
                    drivers.remove(driverName);
                }
            }
        }
    }
    
    private void releaseDriver(String driverName) {
        synchronized (selectors) {
            CardSelector selector = selectors.remove(driverName);
            if (selector != null) {
                Set<CardReader> cardReaders = selector.getAllReaders();
                if (cardReaders != null) {
                    for (CardReader cr : cardReaders) {
                        notifyCardActionObservers(new CardReaderEvent(cr, CardReaderEvent.Action.REMOVED));
                    }
                }
                selector.close();
            }
        }
    }
    
    @Override
    public void registerCardActionObserver(CardActionObserver observer) {
        synchronized (cardActionObs) {
            cardActionObs.add(observer);
        }
    }
    
    @Override
    public void removeCardActionObserver(CardActionObserver observer) {
        synchronized (cardActionObs) {
            cardActionObs.remove(observer);
        }
    }
    
    @Override
    public void notifyCardActionObservers(CardReaderEvent cre) {
        synchronized (cardActionObs) {
            for (CardActionObserver cao : cardActionObs) {
                // Observers run on the calling thread while the observer set is locked. Another
                // thread registering or removing an observer waits until all callbacks have
                // returned.
                cao.onCardAction(cre);
            }
        }
    }
    
    public void startListeners() {
        monitorsAllowed = true;
        observerThread = new CardSelectorMonitor("Card reader monitor");
        observerThread.start();
    }
    
    public void stopListening() {
        observerThread.stopRunning();
    }
    /**
     * Set to true at construction and again by startListeners. When false, registerCards announces
     * cards without starting removal threads.
     */
    private boolean monitorsAllowed = true;
}
