/*
 * Stand-in for the word-list server at wordlists.example (a game's server, not had here): a small
 * HTTP server on 127.0.0.1 that answers every request with the word list it was given. It points
 * Java's http.proxyHost/http.proxyPort at itself, so the addresses in the code stay as they are.
 */
package example.wordlists;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WordListServer {
    private final HttpServer server;

    public WordListServer(String list) throws IOException {
        final byte[] body = list.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            beforeAnswering();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** A slow server holds its answer here. */
    protected void beforeAnswering() {
    }

    public void stop() {
        server.stop(0);
    }
}
