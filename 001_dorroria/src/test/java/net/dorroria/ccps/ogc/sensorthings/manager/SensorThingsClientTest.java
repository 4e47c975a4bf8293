/*
 * Runs SensorThingsClient against a local JDK HttpServer that serves SensorThings v1.0 paths. It
 * serves a Things list with one inlined Location, a one-observation list for a datastream, and an
 * Observations endpoint that records the POST and answers 201 with a Location header. The test
 * reads the Thing and the latest observation into the model. It then posts a new observation and
 * checks both the returned id and the JSON the server received.
 */
package net.dorroria.ccps.ogc.sensorthings.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.ogc.sensorthings.DataStream;
import net.dorroria.ccps.ogc.sensorthings.FeatureOfInterest;
import net.dorroria.ccps.ogc.sensorthings.Observation;
import net.dorroria.ccps.ogc.sensorthings.Thing;
import net.dorroria.ccps.ogc.sensorthings.ValueCode;

class SensorThingsClientTest {

    private HttpServer server;
    private String root;
    private String postedPath;
    private String postedBody;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root includes /v1.0, so client URLs and navigation links built from it reach the
        // contexts below.
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0";
        // The Thing has id 7, a datastream navigation link and one Location, encoded as GeoJSON,
        // at 10.5, 20.25.
        server.createContext("/v1.0/Things", exchange -> reply(exchange, 200, "{\"value\":[{\"@iot.id\":7,"
                + "\"name\":\"Buoy\",\"description\":\"Harbour buoy\",\"properties\":{\"owner\":\"port\"},"
                + "\"Datastreams@iot.navigationLink\":\"" + root + "/Things(7)/Datastreams\","
                + "\"Locations\":[{\"@iot.id\":3,\"name\":\"Pier\",\"description\":\"End of pier\","
                + "\"encodingType\":\"application/vnd.geo+json\","
                + "\"location\":{\"type\":\"Point\",\"coordinates\":[10.5,20.25]}}]}]}"));
        server.createContext("/v1.0/Datastreams(5)/Observations", exchange -> reply(exchange, 200,
                "{\"value\":[{\"@iot.id\":11,\"phenomenonTime\":\"2020-01-02T03:04:05.000Z\",\"result\":21.5}]}"));
        server.createContext("/v1.0/Observations", exchange -> {
            postedPath = exchange.getRequestURI().getPath();
            postedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The new id 42 reaches the client only through this header, because the reply body is
            // empty.
            exchange.getResponseHeaders().add("Location", root + "/Observations(42)");
            reply(exchange, 201, "");
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    void readsThingsAndObservationsAndPostsAnObservation() throws Exception {
        SensorThingsClient client = new SensorThingsClient(root);

        // The result map is keyed by @iot.id, so the served Thing is found under key 7.
        Map<Integer, Thing> things = client.getThings(1000, "Locations", null);
        Thing thing = things.get(7);
        assertEquals(Integer.valueOf(7), thing.getThingId());
        assertEquals("Buoy", thing.getTitle());
        assertEquals("Harbour buoy", thing.getDescription());
        // Properties are kept as a JSON string and parsed again here.
        assertEquals("port", new JSONObject(thing.getPropertiesString()).getString("owner"));
        assertEquals(root + "/Things(7)/Datastreams", thing.getDataStreamLink());
        assertEquals(ValueCode.GEO_JSON, thing.getLatestLocation().getEncodingType());
        // The Thing is drawn at its latest location.
        Point position = thing.getBufferedGeometry().getGeometry().getCentroid();
        assertEquals(10.5, position.getX(), 1e-9);
        assertEquals(20.25, position.getY(), 1e-9);

        // phenomenonTime is expected as epoch milliseconds, and resultTime, absent from the JSON,
        // stays null.
        Observation latest = client.getLatestObservation(root + "/Datastreams(5)/Observations");
        // The numeric result 21.5 comes back as the string "21.5".
        assertEquals("21.5", latest.getResult());
        assertEquals(Long.valueOf(1577934245000L), latest.getPhenomenonTime());
        assertNull(latest.getResultTime());

        // The local ids 1 and 2 differ from the remote ids 5 and 9, and the posted JSON must carry
        // the remote ones.
        DataStream stream = new DataStream(1);
        stream.setRemoteId(5);
        FeatureOfInterest foi = new FeatureOfInterest(2);
        foi.setRemoteId(9);
        Observation observation = new Observation();
        observation.setDataStream(stream);
        observation.setFeatureOfInterest(foi);
        observation.setResult("22.0");
        observation.setPhenomenonTime(1577934245000L);

        // addObservation returns the id taken from the Location header, Observations(42).
        assertEquals(42, client.addObservation(observation));
        assertEquals("/v1.0/Observations", postedPath);
        JSONObject body = new JSONObject(postedBody);
        assertEquals("22.0", body.getString("result"));
        // The epoch milliseconds are written back as an ISO-8601 string with milliseconds and a
        // trailing Z.
        assertEquals("2020-01-02T03:04:05.000Z", body.getString("phenomenonTime"));
        assertEquals(5, body.getJSONObject("Datastream").getInt("@iot.id"));
        assertEquals(9, body.getJSONObject("FeatureOfInterest").getInt("@iot.id"));
    }
}
