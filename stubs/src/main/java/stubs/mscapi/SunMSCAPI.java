/* Stand-in for the JDK's Windows-only SunMSCAPI provider (the Windows certificate stores): KeyStores "Windows-MY" and
   "Windows-ROOT" are PKCS#12 files in the folder named by the system property mscapi.dir (default ~/.mscapi);
   Signature and Cipher are the JDK's own SunRsaSign and SunJCE implementations. Registered like SunMSCAPI on Windows,
   through the java.security provider list (-Djava.security.properties=stubs/mscapi.security), found by ServiceLoader. */
package stubs.mscapi;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public final class SunMSCAPI extends Provider {

    private interface Factory {
        Object create() throws NoSuchAlgorithmException;
    }

    public SunMSCAPI() {
        super("SunMSCAPI", "17", "Stand-in for the Windows certificate stores");
        add("KeyStore", "Windows-MY", () -> new WindowsStore("MY"));
        add("KeyStore", "Windows-ROOT", () -> new WindowsStore("ROOT"));
        add("Signature", "SHA1withRSA", () -> jdk("SunRsaSign", "Signature", "SHA1withRSA"));
        add("Signature", "SHA256withRSA", () -> jdk("SunRsaSign", "Signature", "SHA256withRSA"));
        // SunJCE's "RSA" cipher is ECB with PKCS#1 v1.5 padding unless told otherwise
        add("Cipher", "RSA/ECB/PKCS1Padding", () -> jdk("SunJCE", "Cipher", "RSA"));
    }

    static Object jdk(String provider, String type, String algorithm) throws NoSuchAlgorithmException {
        return Security.getProvider(provider).getService(type, algorithm).newInstance(null);
    }

    private void add(String type, String algorithm, Factory factory) {
        putService(new Service(this, type, algorithm, SunMSCAPI.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                return factory.create();
            }
        });
    }
}
