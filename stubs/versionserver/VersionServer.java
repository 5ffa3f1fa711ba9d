// Stand-in for the app's version server (http://m.example/mobile-app/CheckVersion), which can't
// be had here. GET /mobile-app/CheckVersion?version=V answers "1" when V is the latest version that
// the server was started with, else "0". The app's URL stays as written: a run points the JVM's
// http.proxyHost and http.proxyPort at this server, and answers a request in proxy form, which
// carries the whole URL, by its path.
package versionserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class VersionServer {

    private final HttpServer server;

    public VersionServer(final String latestVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mobile-app/CheckVersion", exchange -> {
            String asked = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("version=")) {
                    asked = URLDecoder.decode(pair.substring(8), "UTF-8");
                }
            }
            byte[] body = (latestVersion.equals(asked) ? "1\n" : "0\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Sends the JVM's plain HTTP requests through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
