/*
 * Checks JarChecker against jars built in a temporary directory: one signed with the JDK's
 * jarsigner using a key from the test PKI, one left unsigned, and the running library itself.
 * TestEnvironment.pki() is called first so that the signer keystore is in place before jarsigner
 * needs it.
 */
package md.cts.pkcs11.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import md.cts.TestEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarCheckerTest {

    @TempDir
    Path dir;

    /**
     * Writes a minimal jar with a manifest and one text entry, which gives jarsigner content to
     * sign.
     */
    private Path jar(String name) throws Exception {
        Path jar = dir.resolve(name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest)) {
            out.putNextEntry(new JarEntry("md/cts/Data.txt"));
            out.write("signed content".getBytes());
        }
        return jar;
    }

    @Test
    void jarSignedUnderTrustedRootPassesAndUnsignedFails() throws Exception {
        TestEnvironment.pki();
        Path signed = jar("signed.jar");
        // Runs jarsigner from the running JDK with the PKCS12 keystore and the alias signer;
        // inheritIO sends its output to the test log.
        Process jarsigner = new ProcessBuilder(System.getProperty("java.home") + "/bin/jarsigner", "-keystore",
                TestEnvironment.pki("signer.p12"), "-storetype", "PKCS12", "-storepass", "1234", signed.toString(), "signer")
                .inheritIO().start();
        // Exit code 0 must be reached first; otherwise the next assertion would be checking a jar
        // that was never signed.
        assertEquals(0, jarsigner.waitFor());
        assertTrue(JarChecker.checkJar(signed.toString()));
        // The same jar contents without a signature must be rejected.
        assertFalse(JarChecker.checkJar(jar("unsigned.jar").toString()));
        // the library runs from target/classes here, which is no signed jar
        assertFalse(JarChecker.verifySelf());
    }
}
