/*
 * Runs WESSearchRunner against a local HTTP server that records the query string and answers with
 * one JSON record. It then checks the request parameters and the result row built from that
 * record. The runner reaches the server because the static BasicCredentials.HARDCODED_HOST is
 * pointed at it, and finally resets it so other tests never see this host.
 */
package net.dorroria.productx.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchResult;

class WESSearchRunnerTest {

    @Test
    void searchesTheConfiguredServerAndBuildsRows() throws Exception {
        // A one-element array, because the handler lambda can only capture effectively final
        // locals and must still hand the query back to the test thread.
        final String[] query = new String[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wes/px/wessearch/results", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            byte[] body = ("[{\"recordId\":\"r1\",\"title\":\"Harbour survey\",\"collectionTitle\":\"Imagery\","
                    + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[1.5,2.5]}}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            BasicCredentials.HARDCODED_HOST = HttpClientFactory.createHttpHost("http://127.0.0.1:" + server.getAddress().getPort());
            WESSearchCriteria criteria = new WESSearchCriteria();
            criteria.setNumResults(5);
            criteria.setCollections(Arrays.<Object>asList("c1"));
            WESSearchRunner runner = new WESSearchRunner();

            SearchResult result = runner.executeSearch(criteria);

            // Parameter order is part of the expectation: maxRows from setNumResults comes first,
            // then collection from setCollections.
            assertEquals("maxRows=5&collection=c1", query[0]);
            assertEquals(1, result.getResultRows().size());
            ResultRow row = result.getResultRows().get(0);
            assertEquals("Harbour survey", row.getName());
            assertEquals("Search result from Imagery.", row.getDescription().toString());
            assertSame(runner, row.getRunner());
            // The centroid of a point geometry is the point itself, so x and y are the record's
            // coordinates 1.5 and 2.5.
            Point point = row.getGeometry().getCentroid();
            assertEquals(1.5, point.getX(), 1e-9);
            assertEquals(2.5, point.getY(), 1e-9);
        } finally {
            BasicCredentials.HARDCODED_HOST = null;
            server.stop(0);
        }
    }
}
