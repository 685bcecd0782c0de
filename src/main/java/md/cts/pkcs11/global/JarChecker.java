package md.cts.pkcs11.global;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * This class checks authenticities of a jar file
 */
public class JarChecker {

    private static final Logger logger = Logger.getLogger(JarChecker.class.getName());

    /**
     * Test the authenticity of a jar file contents. This version tests the JarEntry's certificate which is only
     * available if the entry has been fully read. Unsigned entries are only accepted inside META-INF, and every
     * signed entry must have a trusted certificate in its chain.
     */
    public static boolean checkJar(String jarFile) {
        // Scratch buffer only: the entries are read so that their signatures get verified, and the
        // bytes are not kept.
        byte[] buffer = new byte[8 * 1024];

        // The true flag turns on verification, so reading an entry that does not match its
        // signature throws SecurityException.
        try (JarFile jar = new JarFile(jarFile, true)) { // Throws
            // IOException; closing it closes the entry streams too
            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                // Skip directories
                if (entry.isDirectory()) {
                    continue;
                }

                Logger.getLogger(JarChecker.class.getName()).log(Level.INFO, "Verifing entry: " + entry.getName());

                InputStream entryStream = jar.getInputStream(entry);
                // Read in the entire contents, as per
                // JarInputStream/JarEntry doco
                // JarEntry.getCertificates() won't return non-null otherwise.
                while (entryStream.read(buffer) != -1) {
                    // Leave the reads unguarded; any SecurityException is a
                    // tampering attempt!
                }

                entryStream.close();

                Certificate[] certificates = entry.getCertificates();
                if (null == certificates) {
                    // Unsigned entry!
                    if (!entry.getName().startsWith("META-INF")) {
                        return false;
                    }
                } else {
                    // Only the first signer's certificate is examined.
                    Certificate certificate = certificates[0];

                    boolean result = false;

                    if (certificate instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) certificate;
                        // The entry passes if any certificate in the chain built by
                        // GlobalCertificateProvider is marked trusted.
                        List<CertificateModel> certificateChain = GlobalCertificateProvider.get().getCertificateChain(new CertificateModel(cert));

                        for (CertificateModel certModel : certificateChain) {
                            if (certModel.isTrusted()) {
                                result = true;
                                break;
                            }
                        }

                        if (!result) {
                            return false;
                        }
                    }
                }
            }

            // Reached only when no entry was rejected; a jar holding only META-INF files or
            // directories also returns true.
            return true;

        } catch (IOException ex) {
            Logger.getLogger(JarChecker.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    public static URL getJarUrl() {
        // Privileged, so that code further up the call stack does not need the getProtectionDomain
        // permission when a security manager is active.
        return AccessController.doPrivileged(new PrivilegedAction<URL>() {
            @Override
            public URL run() {
                CodeSource cs = JarChecker.class.getProtectionDomain().getCodeSource();
                return cs.getLocation();
            }
        });
    }

    public static boolean verifySelf() {
        URL file = getJarUrl();
        logger.log(Level.INFO, "Veirifying jar file: {0}", file);
        boolean verified;
        try {
            // The URL path is percent-encoded, for example a space as %20, so it is decoded before
            // it is used as a file name.
            verified = checkJar(URLDecoder.decode(file.getFile(), "UTF-8"));
        } catch (Throwable ex) {
            verified = false;
        }

        logger.log(Level.INFO, "jar file verified: {0}", verified);

        return verified;
    }
}
