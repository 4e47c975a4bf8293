/*
 * Finds indoor routes between two selected features and draws them on the 3D map. A route comes
 * either from a local A* search over the IndoorGML carried by a GeoPackage tile overlay, or from
 * posting a request to a WPS endpoint and parsing its reply. Both script entry points build a
 * GetRoutesRequest from the first two features, get a GetRoutesResponse, and pass it to
 * addResponse. addResponse queues foreground work that finds or creates the line layer keyed by
 * layerId and appends one Line per route edge. A null response raises an alert instead.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wps.navigation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.gdx.layers.Displayable3DFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackage3DTileOverlay;
import net.dorroria.ccps.gml.indoorgml.IndoorGMLEdge;
import net.dorroria.ccps.gml.navigation.A_StarSearch;
import net.dorroria.ccps.gml.navigation.GMLException;
import net.dorroria.ccps.gml.navigation.StarSearchPair;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.LineLayer;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.Line;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class NavigationWPSClient implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    private String endpoint;

    /**
     * Generated once when the class loads, so every route drawn in one run lands in the same
     * layer, while a new run gets a new id.
     */
    public static final String layerId = UUID.randomUUID().toString();

    public static void main(String[] args) {

    }

    /**
     * Uses only the first overlay, and the first two features as start and end, matched by their
     * geometry centroids; fewer than two features throws IndexOutOfBoundsException. Edges are
     * merged into one line and drawn without clearing earlier routes. A null or empty overlay list
     * returns null without an alert.
     */
    @ScriptCallable
    public static GetRoutesResponse performNavigationRequestLocal(List<Displayable3DFeature> features, List<GeoPackage3DTileOverlay> overlays) {
        if (overlays != null && !overlays.isEmpty()) {
            GeoPackage3DTileOverlay source = overlays.get(0);

            Displayable3DFeature startFeature = features.get(0);
            Displayable3DFeature endFeature = features.get(1);
            GetRoutesRequest request = new GetRoutesRequest(source.getIndoorGML(), startFeature.getGeometry().getCentroid(), endFeature.getGeometry().getCentroid(), NavigationWPSClient.getIdentifier(true));
            GetRoutesResponse response = executeGetRoutesLocal(request, true);
            addResponse(response, false);

            return response;

        }
        return null;
    }

    /**
     * Posts to the default execute path unless a service is given. In that case the text before
     * the first '?' of the first service becomes the endpoint and the request switches to id-based
     * referencing, so base?query is sent to base. The first uuid entry names the request source,
     * so uuid must not be empty.
     */
    @ScriptCallable
    public static GetRoutesResponse performNavigationRequest(List<Displayable3DFeature> features, List<String> services, List<String> uuid) {

        String endpoint = BasicCredentials.HARDCODED_HOST.toURI() + "/wes/NavigationWPS/execute";

        // switches between position-based and id-based indoor referencing
        boolean asPosition = true;

        if (services != null && !services.isEmpty()) {
            String service = services.iterator().next();
            String components[] = service.split("\\?");
            endpoint = components[0];
            asPosition = false;
        }

        NavigationWPSClient client = new NavigationWPSClient(endpoint);

        Displayable3DFeature startFeature = features.get(0);
        Displayable3DFeature endFeature = features.get(1);

        GetRoutesRequest request;
        if (asPosition) {
            request = new GetRoutesRequest(uuid.iterator().next(), startFeature.getGeometry().getCentroid(), endFeature.getGeometry().getCentroid(), NavigationWPSClient.getIdentifier(asPosition));
        } else {
            // Id-based mode sends the features' "id" data values rather than centroids.
            request = new GetRoutesRequest(uuid.iterator().next(), startFeature.getData("id"), endFeature.getData("id"), NavigationWPSClient.getIdentifier(asPosition));

        }

        // A null result reaches addResponse, which then shows the no-result alert.
        GetRoutesResponse response = client.executeGetRoutes(request);
        addResponse(response, false);
        return response;

    }

    /**
     * Chooses the process identifier sent with the request: one value for position-based requests,
     * another for id-based ones.
     */
    private static String getIdentifier(boolean asPosition) {
        if (asPosition) {
            return "GetNavigationRoutes";
        }
        return "org.n52.javaps.service.NIST006Test";
    }

    /**
     * Drawing runs later on the foreground work queue, so the caller returns before lines appear.
     * An existing LineLayer with layerId is reused; otherwise a new one is filled first and then
     * registered with the context.
     */
    private static void addResponse(final GetRoutesResponse response, final boolean clearPrevious) {
        if (response != null) {
            WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {

                @Override
                public void performWork() {
                    Layer layer = Context.getInstance().getModelsMapLayer(layerId);
                    if (layer != null && layer instanceof LineLayer) {
                        LineLayer lineLayer = (LineLayer) layer;
                        addLines(response, lineLayer, clearPrevious);
                    } else {
                        LineLayer lineLayer = new LineLayer(5F);
                        lineLayer.setId(layerId);
                        addLines(response, lineLayer, clearPrevious);
                        Context.getInstance().addModelsMapLayer(lineLayer, true);
                    }
                }
            });
        } else {
            Display.showAlert("NoNavigationResultAlert");
        }
    }

    /**
     * Line ids continue from the layer's current count, so appended routes do not reuse ids: with
     * 3 lines present and 2 edges, the new ids are 3 and 4. One color is picked per call, so all
     * edges of a route share it.
     */
    private static void addLines(GetRoutesResponse response, LineLayer lineLayer, boolean clearPrevious) {
        if (clearPrevious) {
            lineLayer.getLines().clear();
        }
        int index = lineLayer.getLines().size();

        float[] color = getColor(clearPrevious);

        for (IndoorGMLEdge line : response.getRoutes()) {
            lineLayer.addLine(getLine(index, line, color));
            index++;
        }

    }

    private static Line getLine(int id, IndoorGMLEdge line, float[] color) {

        Line lineModel = new Line(getVerticies(line.getGeometryPos()), color, id);

        lineModel.setAttributes(getAttributes(line));

        return lineModel;

    }

    /**
     * Clearing mode always draws opaque red; otherwise each call picks a random RGB with full
     * alpha, so separate routes usually differ in color.
     */
    private static float[] getColor(boolean clearPrevious) {
        if (clearPrevious) {
            return new float[] { 1.0f, 0.0f, 0.0f, 1.0f };
        } else {
            Random random = new Random();
            float r = random.nextFloat();
            float g = random.nextFloat();
            float b = random.nextFloat();
            float a = 1.0f;
            return new float[] { r, g, b, a };
        }
    }

    /**
     * Insertion order is kept as id, weight, startNode, endNode, type. Null ids and null node ids
     * are left out, while weight and the fixed type "route" are always present.
     */
    private static Map<String, Object> getAttributes(IndoorGMLEdge line) {

        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        if (line.getId() != null) {
            attributes.put("id", line.getId());
        }
        attributes.put("weight", line.getWeight());
        if (line.getFirstNodeId() != null) {
            attributes.put("startNode", line.getFirstNodeId());
        }
        if (line.getSecondNodeId() != null) {
            attributes.put("endNode", line.getSecondNodeId());
        }
        attributes.put("type", "route");

        return attributes;
    }

    /**
     * Reprojects the edge geometry to EPSG:4326 when needed, then turns each point into a globe
     * vector, passing Y and X in radians and Z as height. A Z of exactly 0.0 is raised to 0.5, so
     * a point (x, y, 0) gets height 0.5.
     */
    private static List<Vector3d> getVerticies(LineString line) {

        List<Vector3d> verticies = new ArrayList<Vector3d>();

        Ellipsoid globe = Context.getInstance().getGlobe();

        if (!line.getSrs().equals(SRS.EPSG4326)) {
            line = (LineString) Converter.convert(line, SRS.EPSG4326);
        }

        for (Point point : line.getPoints()) {
            double z = point.getZ();
            if (z == 0.0) {
                z = 0.5;
            }
            verticies.add(globe.toVector3d(new Geodetic3d(MathUtilsD.toRadians(point.getY()), MathUtilsD.toRadians(point.getX()), z)));
        }
        return verticies;
    }

    /**
     * An instance holds only the endpoint that executeGetRoutes posts to.
     */
    public NavigationWPSClient(String endpoint) {
        super();
        this.endpoint = endpoint;
    }

    /**
     * @return the endpoint
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * @param endpoint
     *            the endpoint to set
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Runs A* over the request source's bytes from the start point to the end point. Each result
     * pair with both a key and a value yields the value's connection named by the key's id; pairs
     * without one are skipped. A null search result returns null with no alert, while IOException
     * or GMLException shows the alert, logs and returns null.
     */
    public static GetRoutesResponse executeGetRoutesLocal(GetRoutesRequest request, boolean combineEdges) {
        try {
            List<IndoorGMLEdge> routes = new ArrayList<IndoorGMLEdge>();
            A_StarSearch aStartSearch = new A_StarSearch(request.getSource().getBytes());
            List<StarSearchPair> resultRoute = aStartSearch.searchRoute(request.getStartPoint(), request.getEndPoint(), null);
            if (resultRoute == null) {
                return null;
            }
            for (StarSearchPair nodePair : resultRoute) {
                if (nodePair.getValue() != null && nodePair.getKey() != null) {
                    IndoorGMLEdge segRoute = nodePair.getValue().getConnectionByName(nodePair.getKey().getId());
                    if (segRoute != null) {
                        routes.add(segRoute);
                    }
                }
            }
            // Merging joins the edges into one LineString, orienting each so it continues from the
            // current end. For example, with route A-B and next edge C-B, the edge's last point B
            // equals the route end, so it becomes B-C. B is then dropped as the shared joint and
            // the route reads A-B-C. No edges returns null.
            if (combineEdges) {
                LineString route = null;
                if (routes.size() == 0) {
                    return null;
                }
                for (IndoorGMLEdge routeSegment : routes) {
                    SRS srs = routeSegment.getGeometryPos().getSrs();
                    List<Point> points = routeSegment.getGeometryPos().getPoints();
                    if (route == null) {
                        if (points.get(points.size() - 1).equals(resultRoute.get(0).getValue())) {
                            Collections.reverse(points);
                        }
                        route = new LineString(srs, points);
                    } else {
                        List<Point> currRoutePoints = route.getPoints();
                        if (points.get(points.size() - 1).equals(currRoutePoints.get(currRoutePoints.size() - 1))) {
                            Collections.reverse(points);
                        }
                        // Drops the first point, which in a connected route equals the current end
                        // after orientation.
                        points.remove(0);
                        currRoutePoints.addAll(points);
                    }
                }
                // The separate edges are replaced by a single edge wrapping the merged line.
                routes.clear();
                routes.add(new IndoorGMLEdge(route));
            }
            return new GetRoutesResponse(routes);
        } catch (IOException ex) {
            Display.showAlert("NoNavigationResultAlert");
            LOG.error(NavigationWPSClient.class, "Unable to determine navigation routes for  : " + request.getSource(), ex);
            return null;
        } catch (GMLException ex) {
            Display.showAlert("NoNavigationResultAlert");
            LOG.error(NavigationWPSClient.class, "Unable to determine navigation routes for  : " + request.getSource(), ex);
        }

        return null;
    }

    /**
     * Posts the generated request body to this instance's endpoint and parses the returned text
     * into a response. A null reply or null content returns null without an alert; client or I/O
     * failures show the alert, log and return null.
     */
    public GetRoutesResponse executeGetRoutes(GetRoutesRequest request) {
        String postRequestContent = request.generateRequest();

        try {
            HttpContent response = HttpClient.doPost(this.endpoint, postRequestContent);
            if (response == null || response.getContent() == null) {
                return null;
            } else {

                GetRoutesResponse getRoutesResponse = new GetRoutesResponse(response.getContent().toString());
                return getRoutesResponse;
            }
        } catch (HttpClientException cex) {
            Display.showAlert("NoNavigationResultAlert");
            LOG.error(NavigationWPSClient.class, cex.getMessage(), cex);
        } catch (IOException e) {
            Display.showAlert("NoNavigationResultAlert");
            LOG.error(NavigationWPSClient.class, e.getMessage(), e);
        }

        return null;
    }

}
