/* Stand-in for IAIK iaik.x509.ocsp.Request: one entry of an OCSP request list. */
package iaik.x509.ocsp;

public class Request {

    final ReqCert reqCert;

    public Request(ReqCert reqCert) {
        this.reqCert = reqCert;
    }
}
