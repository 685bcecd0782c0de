package md.cts.cryptography.certificates;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.net.HttpOCSPRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.CertificateModel;

/**
 * This class handles OCSP verification for a certificate
 */
public class OCSPChecker {

    private static final Logger logger = Logger.getLogger(OCSPChecker.class.getName());

    CertificateModel certificate;
    /**
     * Set by getOCSPResponse and read by isRevoked to pick the matching single response, so a
     * response must be fetched before it is read.
     */
    ReqCert reqCert;

    public OCSPChecker(CertificateModel certificate) {
        this.certificate = certificate;
    }

    /**
     * This method gets the OCSP service URLs registered for a specific certificate.
     * 
     * Returned value may be null
     * @return 
     */
    public String getOCSPUri() {
        // Stays null when the certificate has no AIA extension, the extension has no OCSP entry,
        // or the extension cannot be parsed.
        String ocspUri = null;

        logger.log(Level.INFO, "Getting OCSP from the certificate ...");
        
        AuthorityInfoAccess authorityInfoAccess;
        
        try {
            logger.log(Level.INFO, "Get Authority Info Access (AIA)");
            authorityInfoAccess = (AuthorityInfoAccess) certificate.getCertificate().getExtension(AuthorityInfoAccess.oid);
            if (authorityInfoAccess != null) {
                logger.log(Level.INFO, "Get OCSP entry from AIA");
                // Only the access description with the OCSP access method is used; other AIA
                // entries are ignored.
                AccessDescription ad = authorityInfoAccess.getAccessDescription(ObjectID.ocsp);
                if (ad != null) {
                    ocspUri = ad.getUriAccessLocation();
                    logger.log(Level.INFO, "OCSP entry exists with URI:{0}", ocspUri);
                }
            }
        } catch (X509ExtensionInitException ex) {
            Logger.getLogger(OCSPChecker.class.getName()).log(Level.WARNING, null, ex);
        }
        return ocspUri;

    }

    /**
     * Will build necessary structures and will send the request onto the OCSP server for a specific ocsp URI.
     * @return null, server or other internal exception or the OCSPResponse object.
     */
    public OCSPResponse getOCSPResponse() throws IllegalArgumentException {

        // Without a responder URI no request is sent and the result is null.
        String url = getOCSPUri();
        URL responderUrl = null;
        if (url == null) {
            return null;
        }
        try {
            responderUrl = new URL(url);
        } catch (MalformedURLException ex) {
            Logger.getLogger(GlobalCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        try {
            // The issuer is required because the CertID is built from the issuer's name and public
            // key together with this certificate's serial number.
            CertificateModel issuer = GlobalCertificateProvider.get().findIssuer(certificate);
            if (issuer == null) {
                return null;
            }

            CertID certId = null;
            try {
                // SHA-1 is the hash used for the issuer name and key in the CertID sent to the
                // responder.
                certId = new CertID(AlgorithmID.sha1, issuer.getCertificate(), certificate.getCertificate());
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(OCSPChecker.class.getName()).log(Level.SEVERE, null, ex);
            }
            // type 0: request by CertID
            reqCert = new ReqCert(0, certId);
            Request request = new Request(reqCert);

            OCSPRequest ocspRequest = new OCSPRequest();
            // The request carries exactly one entry, so the reply is looked up with this same
            // reqCert.
            ocspRequest.setRequestList(new Request[]{request});

            logger.log(Level.INFO, "Connecting to {0} for OCSP", responderUrl.toString());
            HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(responderUrl);
            int responseCode = httpOCSPRequest.postRequest(ocspRequest);
            // HTTP 4xx and 5xx answers give null; any lower code goes on to read the body as an
            // OCSP response.
            if (responseCode >= 400) {
                logger.log(Level.WARNING, "Error connecting to {0}:\nResponse code: {1}\n Response message: {2}", new Object[]{responderUrl, responseCode, httpOCSPRequest.getResponseMessage()});
                return null;
            }
            logger.log(Level.INFO, "Got response from {0}:\nResponse code: {1}\n Response message: {2}", new Object[]{responderUrl, responseCode, httpOCSPRequest.getResponseMessage()});
            // A good HTTP code only means the transport worked; isRevoked still checks the OCSP
            // response status.
            return httpOCSPRequest.getOCSPResponse();

        } catch (UnknownResponseException ex) {
            Logger.getLogger(GlobalCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(GlobalCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(GlobalCertificateProvider.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Unknown response types and I/O failures end here as null, the same result as having no
        // responder.
        return null;



    }

    /**
     * 
     * @return  TRUE if revoked
     *          FALSE if 'valid' ( What means if the 'good' is returned )
     *          NULL if other stuff is returned
     */
    public Boolean isRevoked(Date checkingTime) {
        // This call also replaces reqCert, which getSingleResponse uses below.
        OCSPResponse ocspResponse = getOCSPResponse();
        if (ocspResponse != null) {
            int responseStatus = ocspResponse.getResponseStatus();
            // 0: successful
            if (responseStatus != 0) {
                /* in this case, there is a problem with the OCSP responder
                so we can't decide if the certificate is revoked or not */
                logger.log(Level.WARNING, "Problem with the OCSP response: {0}", ocspResponse.getResponseStatusName());
            } else {
                // ok response status is SUCCESSFUL
                // now check if the certificate is revoked
                // first get the response
                // we only want the simple basic OCSP response
                BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) ocspResponse.getResponse();
                // maybe some verification is necessary, whether the responder
                // is the one we asked for the certificate status
                try {
                    // With certificates included, the signature is checked with a certificate
                    // carried in the response; otherwise the issuer's public key is used.
                    if (basicOCSPResponse.containsCertificates()) {
                        basicOCSPResponse.verify();
                    } else {
                        // no responder certificate included: the response must be signed by the issuer
                        basicOCSPResponse.verify(GlobalCertificateProvider.get().findIssuer(certificate).getCertificate().getPublicKey());
                    }
                } catch (NoSuchAlgorithmException ex) {
                    // Any verification failure returns null (undecided), never false.
                    Logger.getLogger(OCSPChecker.class.getName()).log(Level.SEVERE, null, ex);
                    return null;
                } catch (InvalidKeyException ex) {
                    Logger.getLogger(OCSPChecker.class.getName()).log(Level.SEVERE, null, ex);
                    return null;
                } catch (SignatureException ex) {
                    Logger.getLogger(OCSPChecker.class.getName()).log(Level.SEVERE, null, ex);
                    return null;
                } catch (OCSPException ex) {
                    Logger.getLogger(OCSPChecker.class.getName()).log(Level.SEVERE, null, ex);
                    return null;
                }
                SingleResponse singleResponse = null;
                try {
                    // The lookup uses the exact CertID that was sent; a failed lookup gives null.
                    singleResponse = basicOCSPResponse.getSingleResponse(reqCert);
                } catch (OCSPException ex) {
                    return null;
                }
                if (singleResponse != null) {
                    if (singleResponse.getCertStatus() == null) {
                        return null;
                    }
                    int status = singleResponse.getCertStatus().getCertStatus();
                    Date revocationTime = null;

                    // Revocation info is present only for revoked entries. If its time cannot be
                    // read, it stays null and the certificate counts as revoked for any checking
                    // time.
                    if (singleResponse.getCertStatus().getRevokedInfo() != null) {
                        try {
                            revocationTime = singleResponse.getCertStatus().getRevokedInfo().getRevocationTime();
                        } catch (Throwable t) {
                            // revocation time stays unknown
                        }
                    }

                    // 0 is good, 1 is revoked and 2 is unknown; unknown and any other code fall
                    // through to null.
                    switch (status) {
                        case 0: // good
                            return false;

                        case 1: // revoked
                            if (revocationTime != null) {
                                // certificate has been revoked at revocationTime
                                if (checkingTime.after(revocationTime)) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } else {
                                // certificate was revoked at some time
                                return true;
                            }
                        case 2: // unknown
                        // the server does not know anything about the certificate we requested
                        default:
                            break;
                    }

                }
            }
        } else {
            logger.log(Level.WARNING, "Problem getting OCSP response from server");
        }
        // Null means undecided; it does not mean the certificate is valid.
        return null;
    }

    private String getDefaultUri() {

        return "http://ocsp.example/testocsp";

    }
}
