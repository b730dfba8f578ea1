// Stand-in for YouTube's media servers: an HTTPS server on this machine that serves the files of
// one folder, with byte ranges. Its certificate comes from javax.net.ssl.keyStore (see pom.xml).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public final class MediaServer {
    /**
     * A suffix range such as bytes=-100, which HTTP allows, does not match and gets the whole file
     * here.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private MediaServer() {
    }

    /** Serves the files of folder on port (0 picks a free one) until the server is stopped. */
    public static HttpsServer start(File folder, int port) throws Exception {
        HttpsServer server = HttpsServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
            0
        );
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> serve(folder, exchange));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    /**
     * A Range request gets 206 with Content-Range, or 416 past the end; a request without one gets
     * 200 with the whole file; a missing file gets 404.
     */
    private static void serve(File folder, HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String header = exchange.getRequestHeaders().getFirst("Range");
        Matcher range = RANGE.matcher(header == null ? "" : header);
        int start = 0;
        int end = bytes.length - 1;
        int status = 200;
        if (range.matches()) {
            start = Integer.parseInt(range.group(1));
            if (!range.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(range.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set(
                "Content-Range",
                "bytes " + start + "-" + end + "/" + bytes.length
            );
        }
        int length = end - start + 1;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes, start, length);
        }
    }
}
