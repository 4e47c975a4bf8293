/*
 * Parses a YAML OpenAPI 3 document and walks its model: info, servers, tagged operations,
 * parameters reached through $ref, response schemas and their nested references. It then calls the
 * operation against a local server and checks both the request URI the server saw and the response
 * fields. The document lists an unused server first, so the test must select the second, live one
 * before executing. A fresh server on a free port is started before each test and stopped after
 * it.
 */
package net.dorroria.ccps.openapi.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.JavaGuiHttpClientFactory;
import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.openapi.OpenAPIParser;
import net.dorroria.ccps.openapi.OperationResponse;

class OpenAPIObjectTest {

    private HttpServer server;
    private String base;
    /**
     * Set by the server handler, then read after execute returns, to check how path and query
     * parameters were put into the URI.
     */
    private String requestedUri;

    @BeforeAll
    static void setUpFactories() {
        LoggerFactory.IMPL = new Log4JLogger();
        HttpClientFactory.IMPL = new JavaGuiHttpClientFactory();
    }

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // HttpServer contexts match by path prefix, so /api/collections/roads/items reaches this
        // handler.
        server.createContext("/api/collections", exchange -> {
            requestedUri = exchange.getRequestURI().toString();
            byte[] bytes = "{\"features\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/geo+json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Built per call because base is only known once the server has bound its port. collectionId
     * is declared on the path, limit is a $ref into components, and the response schema chains two
     * schema references.
     */
    private String document() {
        return "openapi: 3.0.3\n"
                + "info: {title: Roads, description: Road network}\n"
                + "servers:\n"
                + "  - url: http://127.0.0.1:1/unused\n"
                + "  - url: " + base + "/api\n"
                + "paths:\n"
                + "  /collections/{collectionId}/items:\n"
                + "    parameters:\n"
                + "      - {name: collectionId, in: path, required: true, schema: {type: string}}\n"
                + "    get:\n"
                + "      tags: [Data]\n"
                + "      parameters:\n"
                + "        - $ref: '#/components/parameters/limit'\n"
                + "      responses:\n"
                + "        '200':\n"
                + "          description: Items\n"
                + "          content:\n"
                + "            application/geo+json:\n"
                + "              schema: {$ref: '#/components/schemas/FeatureCollection'}\n"
                + "components:\n"
                + "  parameters:\n"
                + "    limit: {name: limit, in: query, schema: {type: integer, minimum: 1, maximum: 100}}\n"
                + "  schemas:\n"
                + "    FeatureCollection:\n"
                + "      type: object\n"
                + "      required: [features]\n"
                + "      properties:\n"
                + "        features: {type: array, items: {$ref: '#/components/schemas/Feature'}}\n"
                + "    Feature:\n"
                + "      type: object\n"
                + "      properties:\n"
                + "        id: {type: string, enum: [a, b]}\n";
    }

    @Test
    void parsesDocumentSelectsServerAndExecutesOperation() {
        OpenAPIObject api = OpenAPIParser.parse(document(), "api.yaml");
        assertEquals("Roads", api.getInfo().getTitle());
        // The first listed server is selected by default.
        assertEquals("http://127.0.0.1:1/unused", api.getSelectedServer().getUrl());
        api.setSelectedServer(api.getServers().get(1));
        // The operation's tag Data shows up as an operation group.
        assertTrue(api.getPaths().getOperationGroups().contains("Data"));

        OperationObject get = api.getPath("/collections/{collectionId}/items").getGet();
        // limit is declared only as a $ref, so finding it by name means the reference was resolved
        // to components/parameters.
        ParameterObject limit = get.getParameter("limit");
        assertEquals(100, limit.getSchema().getMaximum().intValue());

        SchemaObject body = get.getResponses().getResponse(200).getContent().get("application/geo+json").getSchema();
        assertTrue(body.isRequired("features"));
        // The items schema of features is itself a $ref to Feature, which must be followed to
        // reach its properties.
        SchemaObject feature = body.getProperties().get("features").getItems();
        assertNotNull(feature.getProperties(), "items $ref resolved to the Feature schema");
        assertEquals("[a, b]", feature.getProperties().get("id").getEnumerations().toString());

        // collectionId comes from the path-level parameter list, not from the operation's own
        // list.
        get.setParameter("collectionId", "roads");
        get.setParameter("limit", "5");
        OperationResponse response = get.execute(api.getSelectedServer());
        assertEquals("200", response.getStatusCode());
        // The selected server's /api prefix, the path with roads in place of {collectionId}, and
        // limit as a query parameter.
        assertEquals("/api/collections/roads/items?limit=5", requestedUri);
        assertEquals("{\"features\":[]}", response.getResponse());
        assertEquals("application/geo+json", response.getContentType());
    }
}
