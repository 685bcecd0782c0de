/* Stand-in for IAIK-TSP iaik.tsp.transport.http.TspHttpClient: posts an RFC 3161 request over HTTP with
   HttpURLConnection (so the JVM proxy settings apply). */
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TspHttpClient {

    private final URL url;

    public TspHttpClient(URL url) {
        this.url = url;
    }

    public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = con.getOutputStream()) {
            out.write(request.getEncoded());
        }
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return new TspHttpResponse("HTTP " + con.getResponseCode() + " " + con.getResponseMessage(), null);
        }
        try (InputStream in = con.getInputStream()) {
            return new TspHttpResponse(null, new TimeStampResp(in.readAllBytes(), request));
        }
    }
}
