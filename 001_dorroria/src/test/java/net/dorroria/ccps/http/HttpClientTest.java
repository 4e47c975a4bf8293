/*
 * Runs the HttpClient helpers against a JDK HttpServer on a loopback port, checking status codes,
 * bodies, headers, streamed content and the per-host client cache. The factory singletons are set
 * once for the class, before any request. Each test gets a fresh server whose three contexts
 * return a UTF-8 greeting, echo a POST, or answer 404. Handlers store what they received in
 * instance fields, so the test thread can assert on the request after the call returns.
 */
package net.dorroria.ccps.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;

class HttpClientTest {

    /**
     * Created before each test and stopped after it, so each test talks to its own server and
     * port.
     */
    private HttpServer server;
    private String base;
    private String postedBody;
    private String postedHeader;

    @BeforeAll
    static void setUpFactories() {
        // Sets the static logger and HTTP client factory implementations the client code runs
        // with; they stay set for the rest of the JVM.
        LoggerFactory.IMPL = new Log4JLogger();
        HttpClientFactory.IMPL = new JavaGuiHttpClientFactory();
    }

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the OS pick a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/greeting", exchange -> {
            exchange.getResponseHeaders().add("X-Test", "yes");
            // The accented character checks that a non-ASCII body survives the UTF-8 round trip.
            reply(exchange, 200, "h\u00e9llo");
        });
        server.createContext("/echo", exchange -> {
            // These fields are written on the server's thread and read by the test after doPost
            // has returned.
            postedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            postedHeader = exchange.getRequestHeaders().getFirst("X-Caller");
            reply(exchange, 201, "got " + postedBody);
        });
        server.createContext("/missing", exchange -> {
            exchange.getResponseHeaders().add("X-Reason", "gone");
            reply(exchange, 404, "not here");
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Sends a fixed-length body with the charset named in Content-Type; the length is in bytes, so
     * the accented character counts as two.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Case-insensitive lookup that returns the first matching header value, or null when no header
     * matches.
     */
    private static String header(HttpContent content, String name) {
        for (HttpHeader header : content.getHeaders()) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    @Test
    void getAndPostGoThroughOneCachedClientPerHost() throws Exception {
        HttpContent get = HttpClient.doGet(base + "/greeting");
        assertEquals(200, get.getStatusCode());
        assertEquals("h\u00e9llo", get.getContent());
        assertEquals("yes", header(get, "X-Test"));

        HttpContent post = HttpClient.doPost(base + "/echo", "{\"a\":1}", Collections.singletonMap("X-Caller", "test"));
        assertEquals(201, post.getStatusCode());
        assertEquals("got {\"a\":1}", post.getContent());
        assertEquals("{\"a\":1}", postedBody);
        assertEquals("test", postedHeader);

        // The extra true argument asks for the raw body: getContent then yields an InputStream,
        // which the test must close itself.
        HttpContent stream = HttpClient.doGet(base + "/greeting", true);
        try (InputStream in = (InputStream) stream.getContent()) {
            assertEquals("h\u00e9llo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Hosts built separately from URLs of the same server share the cached client.
        assertSame(HttpClientManager.getBasicAuthHttpClient(HttpClientFactory.createHttpHost(base + "/a")),
                HttpClientManager.getBasicAuthHttpClient(HttpClientFactory.createHttpHost(base + "/b?c=d")));
    }

    @Test
    void errorStatusKeepsStatusAndHeadersButNoBody() throws Exception {
        // The 404 comes back as content rather than as an exception: the body is null but the
        // status and headers are kept.
        HttpContent content = HttpClient.doGet(base + "/missing");
        assertEquals(404, content.getStatusCode());
        assertNull(content.getContent());
        assertEquals("gone", header(content, "X-Reason"));
    }
}
