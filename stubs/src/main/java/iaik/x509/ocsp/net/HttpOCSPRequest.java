/* Stand-in for IAIK iaik.x509.ocsp.net.HttpOCSPRequest: sends an OCSP request by HTTP POST (RFC 6960 appendix A). */
package iaik.x509.ocsp.net;

import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpOCSPRequest {

    private final URL url;
    private HttpURLConnection connection;

    public HttpOCSPRequest(URL url) {
        this.url = url;
    }

    // returns the HTTP response code
    public int postRequest(OCSPRequest request) throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        connection.setRequestProperty("Accept", "application/ocsp-response");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getEncoded());
        }
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public OCSPResponse getOCSPResponse() throws IOException, UnknownResponseException {
        try (InputStream in = connection.getInputStream()) {
            return new OCSPResponse(in);
        }
    }
}
