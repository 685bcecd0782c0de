/* Stand-in for MoldSign's PKI services over HTTP (its CA, OCSP responder and CRL, and the time-stamp authorities the
   code names, tsp.pki.gov.md and tsp.timestamp.example): one small server on 127.0.0.1 around TestPki.
   POST /ocsp = RFC 6960 OCSP, GET /ca.crl = current CRL, GET /ca.cer = CA certificate, POST to any other path = RFC 3161
   time stamp; request targets may be absolute URLs, so the fixed TSA hosts reach it through -Dhttp.proxyHost/-Port.
   Usage: PkiServer <folder> <port> (0 = any free port, printed; a folder keeps the port baked into its certificates). */
package stubs.pki;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PkiServer {

    private static final int MAX_REQUEST = 64 * 1024;
    private static HttpServer server;
    private static ExecutorService pool;
    private static TestPki pki;

    public static void main(String[] args) throws Exception {
        int port = start(new File(args[0]), Integer.parseInt(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(PkiServer::stop));
        System.out.println(port);
    }

    public static synchronized int start(File folder, int port) throws Exception {
        if (server != null) {
            throw new IllegalStateException("PKI server already running");
        }
        Integer saved = TestPki.savedPort(folder);
        if (saved != null && port != 0 && port != saved) {
            throw new IllegalArgumentException(folder + " holds a PKI made for port " + saved);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), saved != null ? saved : port), 16);
        try {
            pki = TestPki.open(folder, s.getAddress().getPort());
        } catch (Exception e) {
            s.stop(0);
            throw e;
        }
        pool = Executors.newFixedThreadPool(4);
        s.setExecutor(pool);
        s.createContext("/", PkiServer::handle);
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            byte[] body = exchange.getRequestBody().readNBytes(MAX_REQUEST + 1);
            int status = HttpURLConnection.HTTP_OK;
            String type;
            byte[] answer;
            try {
                if (body.length > MAX_REQUEST) {
                    throw new IOException("request too large");
                } else if (post && path.equals("/ocsp")) {
                    type = "application/ocsp-response";
                    answer = pki.ocsp(body);
                } else if (post) {
                    type = "application/timestamp-reply";
                    answer = pki.timeStamp(body);
                } else if (path.equals("/ca.crl")) {
                    type = "application/pkix-crl";
                    answer = pki.crl();
                } else if (path.equals("/ca.cer")) {
                    type = "application/pkix-cert";
                    answer = pki.caCertificate();
                } else {
                    status = HttpURLConnection.HTTP_NOT_FOUND;
                    type = "text/plain";
                    answer = "not found".getBytes(StandardCharsets.US_ASCII);
                }
            } catch (Exception e) {
                status = HttpURLConnection.HTTP_BAD_REQUEST;
                type = "text/plain";
                answer = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
        } finally {
            exchange.close();
        }
    }
}
