// Stand-in for the hosts that can't be reached here (see README): the config and data host and
// the comic sites. An HTTP server on loopback that serves the files of a folder, and whatever a
// caller puts, with ${server} in text files replaced by its own address.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public LocalServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Matches the exact path only: the query string and request method are ignored, so
            // every request for a path gets the same stored body.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String path = exchange.getRequestURI().getPath();
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png"
                        : path.endsWith(".json") ? "application/json" : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        if (folder != null) {
            putFolder(folder, "");
        }
    }

    private void putFolder(File folder, String prefix) throws IOException {
        for (File file : folder.listFiles()) {
            String path = prefix + "/" + file.getName();
            if (file.isDirectory()) {
                putFolder(file, path);
            } else if (file.getName().endsWith(".png")) {
                put(path, Files.readAllBytes(file.toPath()));
            } else {
                put(path, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
    }

    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    public void put(String path, String text) {
        put(path, text.replace("${server}", url("")).getBytes(StandardCharsets.UTF_8));
    }

    public void remove(String path) {
        files.remove(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
