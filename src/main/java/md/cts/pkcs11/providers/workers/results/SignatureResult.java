/*
 * Worker result pairing raw signature bytes with a certificate. The array is stored and returned
 * by reference, so a caller that changes it changes the stored value.
 */
package md.cts.pkcs11.providers.workers.results;

import java.security.cert.X509Certificate;

import md.cts.moldsign.transferobjects.models.WorkerResult;

public class SignatureResult implements WorkerResult {

    private byte[] signature;
    private X509Certificate certificate;

    public SignatureResult(byte[] signature, X509Certificate certificate) {
        this.signature = signature;
        this.certificate = certificate;
    }

    public byte[] getSignature() {
        return signature;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
