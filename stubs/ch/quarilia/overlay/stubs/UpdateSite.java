/*
 * Stands in for the update site: an HTTP server on 127.0.0.1 serving /downloads/version.json, which
 * offers the given build, and the APK bytes it names, with their SHA-256. It listens on the port
 * that the system property codex.updates names (Updater.MANIFEST is read from it once per run), or
 * on a free port that it then writes into codex.updates.
 */
package ch.quarilia.overlay.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class UpdateSite implements Closeable {
    private final HttpServer server;

    public UpdateSite(int versionCode, String version, byte[] apk) throws Exception {
        String manifest = System.getProperty("codex.updates");
        int port = manifest != null ? new URL(manifest).getPort() : 0;
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
            sha.append(String.format("%02x", b));
        }
        String json = "{\"android\":{\"versionCode\":" + versionCode + ",\"version\":\"" + version
                + "\",\"url\":\"CodexOverlay.apk\",\"sha256\":\"" + sha + "\"}}";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve("/downloads/version.json", json.getBytes(StandardCharsets.UTF_8));
        serve("/downloads/CodexOverlay.apk", apk);
        server.start();
        System.setProperty("codex.updates", "http://127.0.0.1:" + server.getAddress().getPort()
                + "/downloads/version.json");
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
