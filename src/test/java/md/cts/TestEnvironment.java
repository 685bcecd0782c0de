/*
 * Shared, lazily built fixtures that the tests call in any order: pki() starts the PKI services,
 * card() creates and loads a SoftHSM2 token, and signer() imports the test signer onto that card.
 * Each step calls the one before it and caches its result in a static field, and synchronized
 * methods make sure each runs only once per JVM. The card observer records every card event in
 * EVENTS and, on insertion, registers the card's certificate and security providers the same way
 * the client does.
 */
package md.cts;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.JKSCacheCertificateProvider;
import md.cts.cryptography.providers.PKCS11SecurityProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.generators.PKCS12Reader;
import md.cts.pkcs11.cards.certificates.importers.CertificateCardImporter;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import stubs.pki.PkiServer;

/**
 * What the tests share, set up once per run the way the client sets itself up: the PKI services stand-in with its
 * root trusted, and a fresh SoftHSM2 token loaded as a card, with the test signer imported onto it.
 */
public final class TestEnvironment {

    public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String LABEL = "MoldSign test";
    public static final char[] PIN = "1234".toCharArray();
    public static final char[] SO_PIN = "12345678".toCharArray();
    /**
     * Output root comes from the buildDir system property, defaulting to "target" relative to the
     * working directory.
     */
    public static final File TARGET = new File(System.getProperty("buildDir", "target")).getAbsoluteFile();
    public static final File PKI = new File(TARGET, "pki");
    /**
     * A copy-on-write list lets a test read the events while the observer is still adding to them
     * without a ConcurrentModificationException.
     */
    public static final List<CardReaderEvent> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Zero means the services have not started yet; pki() tests for this value.
     */
    private static int port;
    private static CardReader reader;
    private static CertificateModel signer;

    private TestEnvironment() {
    }

    /** Starts the PKI services once on a free loopback port, points the code's TSA hosts at it and trusts its root. */
    public static synchronized int pki() throws Exception {
        // port only becomes non-zero after a successful start, so later calls just return it; if
        // the start throws, the next call tries again from the beginning.
        if (port == 0) {
            // Empties the directory handed to the server so nothing from an earlier run is left in
            // it.
            delete(PKI);
            // Port 0 asks for any free port, and the port actually used is kept and returned.
            port = PkiServer.start(PKI, 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            GlobalCertificateProvider.get().registerProvider(new JKSCacheCertificateProvider(pki("trusted.jks")), true);
        }
        return port;
    }

    /**
     * Only builds the path under PKI and does not check whether the file exists.
     */
    public static String pki(String file) {
        return new File(PKI, file).getPath();
    }

    /** A fresh token, loaded through CardReaderManager; on INSERTED the client's registrations are made. */
    public static synchronized CardReader card() throws Exception {
        if (reader == null) {
            // The services must be running before the token is loaded, because the card's
            // certificates point at them.
            pki();
            File tokens = new File(TARGET, "softhsm-tokens");
            // Deleting and recreating the token directory means every run begins with no tokens at
            // all.
            delete(tokens);
            tokens.mkdirs();
            // SOFTHSM2_CONF must be set; if it is not, new File(null) throws NullPointerException
            // before any token is created.
            Files.writeString(new File(System.getenv("SOFTHSM2_CONF")).toPath(),
                    "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
            // --free initialises the first uninitialised slot, giving it the label and both PINs,
            // and the tool's output goes to the test console.
            Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", LABEL,
                    "--so-pin", new String(SO_PIN), "--pin", new String(PIN)).inheritIO().start();
            // The token counts as ready only when the tool finishes within 60 seconds with exit
            // code 0.
            if (!init.waitFor(60, TimeUnit.SECONDS) || init.exitValue() != 0) {
                throw new IllegalStateException("softhsm2-util failed");
            }
            // Registered before loadDriver so that any insertion event raised while the driver
            // loads is already observed.
            CardReaderManager.getInstance().registerCardActionObserver(evt -> {
                EVENTS.add(evt);
                if (evt.getAction() == CardReaderEvent.Action.INSERTED) {
                    GlobalCertificateProvider.get().registerProvider(CardObjectManipulation.getInstance(evt.getReader()), false);
                    SecurityOperationsProviderManager.registerProvider(evt.getReader().getId(), new PKCS11SecurityProvider(evt.getReader()));
                }
            });
            CardReaderManager.getInstance().loadDriver(MODULE);
            // The reader whose card has LABEL is kept, the last one if several match; if none
            // match, reader stays null and the next call repeats the whole setup.
            for (CardReader r : CardReaderManager.getInstance().getReaders()) {
                if (r.getCard() != null && LABEL.equals(r.getCard().getName())) {
                    reader = r;
                }
            }
        }
        return reader;
    }

    /** The test signer's key and certificate (with its chain) imported onto the card. */
    public static synchronized CertificateModel signer() throws Exception {
        // The import runs once; if no subject matches, signer stays null and a later call imports
        // again.
        if (signer == null) {
            CardReader r = card();
            // signer.p12 is opened with its file password and written to the card under PIN, with
            // the last argument set to true.
            new CertificateCardImporter(r.getCard()).storeCertificateData(new PKCS12Reader(pki("signer.p12"), "1234".toCharArray()), PIN, true);
            // The refresh is needed so the newly written objects show up in the listing that
            // follows.
            CardObjectManipulation.getInstance(r).refreshCertificates();
            for (CertificateModel model : CardObjectManipulation.getInstance(r).getCertificates(true)) {
                // Picks the last certificate whose subject, lowercased, contains "signer".
                if (model.getCertificate().getSubjectDN().toString().toLowerCase().contains("signer")) {
                    signer = model;
                }
            }
        }
        return signer;
    }

    /**
     * Deletes children first because File.delete cannot remove a non-empty directory; listFiles
     * returns null for plain files and missing paths, and delete failures are ignored.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
