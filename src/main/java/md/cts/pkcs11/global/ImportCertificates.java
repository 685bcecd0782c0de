/*
 * Command-line entry point that copies certificates from the JKS trusted-certificate provider into
 * the Windows root certificate store through the SunMSCAPI provider. It fetches the certificate
 * collection once, opens the store, and then writes each certificate under its model's label as
 * the alias. A checked failure of any kind is logged at SEVERE, and main returns normally without
 * rethrowing.
 */
package md.cts.pkcs11.global;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.providers.JKSTrustedCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

public class ImportCertificates {

    public static void main(String[] args) {
        JKSTrustedCertificateProvider trustedProvider = new JKSTrustedCertificateProvider();
        try {
            Collection<CertificateModel> certificates = trustedProvider.getCertificates(false);
            KeyStore store = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
            // The Windows-ROOT store takes no stream or password, but load must still run before
            // any entry is written, or setCertificateEntry throws KeyStoreException.
            store.load(null, null);
            for (CertificateModel cm : certificates) {
                X509Certificate cert = cm.getCertificate();
                // The try block encloses the whole loop, so an exception on one certificate ends
                // the import and later certificates are not written.
                store.setCertificateEntry(cm.getLabel(), cert);
            }
        } catch (IOException ex) {
            Logger.getLogger(ImportCertificates.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(ImportCertificates.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(ImportCertificates.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(ImportCertificates.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(ImportCertificates.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
