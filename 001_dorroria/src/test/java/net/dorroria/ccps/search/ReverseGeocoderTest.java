/*
 * Sends reverse geocoding requests to a local server that stands in for the Google geocoding host.
 * An anonymous HttpClientFactory rewrites that host to the local address, and a test API key is
 * set. The previous factory and the key are restored after each test. Each test sets the JSON
 * answer before the call and reads back the query string the server received.
 */
package net.dorroria.ccps.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.JavaGuiHttpClientFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.search.geocoder.ReverseGeocodeResult;

class ReverseGeocoderTest {

    private HttpServer server;
    private String query;
    /**
     * Must be set before reverseGeocode runs, since the handler sends it as the response body.
     */
    private String answer;
    private HttpClientFactory factory;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/api/geocode/json", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The geocoder's fixed Google host is served by the local server.
        final String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // The factory in place is kept so that stopServer can put it back.
        factory = HttpClientFactory.IMPL;
        HttpClientFactory.IMPL = new JavaGuiHttpClientFactory() {
            @Override
            protected HttpHost _createHttpHost(String url) {
                // Only the scheme and host are replaced; the path and query built by the geocoder
                // reach the local server unchanged.
                return super._createHttpHost(url.replace("https://maps.googleapis.com", local));
            }
        };
        // The key ends up as the key parameter of the query.
        PropertyManager.setValue("GOOGLE_API_KEY", "test-key");
    }

    @AfterEach
    void stopServer() {
        HttpClientFactory.IMPL = factory;
        PropertyManager.setValue("GOOGLE_API_KEY", null);
        server.stop(0);
    }

    /**
     * Builds a response with status OK and one result that has a formatted address and a location.
     */
    private static String result(String address, double lat, double lng) {
        return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + address + "\","
                + "\"geometry\":{\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "}}}]}";
    }

    @Test
    void namesTheNearestStreetAddress() {
        answer = result("1 Quay Street, Port Town", 50.0005, 4.0005);

        // The point is given as x = longitude 4.0, y = latitude 50.0, while the query below lists
        // latitude first.
        ReverseGeocodeResult found = ReverseGeocoder.reverseGeocode(new Point(SRS.EPSG4326, 4.0, 50.0), 5000);

        // The result lies 0.0005 degrees north and east: about 56 m north and 36 m east at
        // latitude 50, roughly 66 m away, so it is kept.
        assertEquals("1 Quay Street, Port Town", found.getName());
        assertEquals("latlng=50.0,4.0&language=en&key=test-key", query);
    }

    @Test
    void dropsAnAddressFartherThan200Metres() {
        answer = result("Far Away Road", 50.01, 4.0);

        // 0.01 degrees of latitude is about 1.1 km north, so the result is dropped and null comes
        // back.
        assertNull(ReverseGeocoder.reverseGeocode(new Point(SRS.EPSG4326, 4.0, 50.0), 5000));
    }
}
