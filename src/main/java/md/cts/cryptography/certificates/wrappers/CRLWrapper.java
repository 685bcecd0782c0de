/*
 * Holds a loaded X509CRL together with the URI it came from; GlobalCertificateProvider.getCRLInfo
 * returns one of these for each successful CRL lookup.
 */
package md.cts.cryptography.certificates.wrappers;

import iaik.x509.X509CRL;

public class CRLWrapper {

    X509CRL crl;
    String uri;

    public CRLWrapper(X509CRL crl, String uri) {
        this.crl = crl;
        this.uri = uri;
    }

    public X509CRL getCrl() {
        return crl;
    }

    public void setCrl(X509CRL crl) {
        this.crl = crl;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
    
}
