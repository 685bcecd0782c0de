/*
 * Contract for a named source of CertificateModel objects, which GlobalCertificateProvider
 * registers by getId and asks to reload.
 */
package md.cts.cryptography.providers;

import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

public interface CertificateProvider {

    public String getId();

    public Collection<CertificateModel> getCertificates(boolean findPrivate);

    public void refreshCertificates() throws OperationFailedException;
}
