// Stand-in for the backend's REST service (licence query and registration, "be first" answers, unit
// location), which is not rebuilt here: a small HTTPS server on this machine. It never grants a
// licence and refuses every registration; what it is sent is kept for whoever started it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    private static final String REST = "/luc/luc-core-web/rest/";

    /** "path body" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpsServer server;

    /** Serves on 127.0.0.1 at a free port with the key in the given PKCS#12 store. */
    public BackendServer(String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(REST, this::handle);
        server.start();
    }

    /** The base URL the app is given as its backend (KEY_currentUrl). */
    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String param(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(REST.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        String answer;
        if (path.startsWith("license/querylicense/")) {
            // no licence and no ad hoc time for any unit
            answer = "{\"license\":{\"remainingDays\":0},\"adhoc\":{\"remainingHours\":0}}";
        } else if (path.equals("remotecontrol/registermachine") || path.equals("remotecontrol/registeradhocmachine")) {
            String pin = param(body, "pinCode");
            answer = "{\"success\":false,\"messages\":[{\"description\":\""
                    + (pin.isEmpty() ? "No PIN code was given" : "PIN code " + pin + " is not valid for " + param(body, "name"))
                    + "\"}]}";
        } else if (path.equals("remotecontrol/confirmbefirstevent") || path.equals("remotecontrol/registerunit")) {
            answer = "{}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
