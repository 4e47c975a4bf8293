/*
 * Parses an IndoorGML document into, for each space layer, a graph of states linked by
 * transitions, or into the line segments of a navigation route. The XML is parsed once when the
 * parser is built, and each query walks the DOM again, so queries may be repeated and made in any
 * order. getGMLStateMap builds all of a layer's states first and then attaches each transition to
 * both of its end states. A transition that does not name exactly two states, or names an unknown
 * one, stops the build with GMLException. Ids come from the GML id attribute, and a leading "#" is
 * removed from xlink hrefs so they match those ids.
 */
package net.dorroria.ccps.gml.indoorgml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dorroria.ccps.gml.GMLParser;
import net.dorroria.ccps.gml.navigation.Cache;
import net.dorroria.ccps.gml.navigation.GMLException;
import net.dorroria.ccps.gml.navigation.GMLParseException;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.parser.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads an IndoorGML document: the states and transitions of each space layer as a node/edge
 * graph for A* search, or the segments of an IndoorGML navigation Route.
 */
public class IndoorGMLParser {

    /**
     * The GML 3.2 namespace, in which getGmlId looks for the id attribute first.
     */
    private static final String GML_NS = "http://www.opengis.net/gml/3.2";
    /**
     * Layers stay in the cache for as long as the parser's caller keeps it.
     */
    private static final long CACHE_LIFESPAN_MS = Long.MAX_VALUE / 2;

    private final Document document;

    /**
     * Reads the whole file into memory and then parses the bytes; a file that cannot be read
     * throws IOException.
     */
    public IndoorGMLParser(File file) throws IOException {
        this(Files.readAllBytes(file.toPath()));
    }

    public IndoorGMLParser(byte[] content) throws IOException {
        this(parse(new ByteArrayInputStream(content)));
    }

    public IndoorGMLParser(Document document) throws IOException {
        this.document = document;
    }

    private static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getAttributeNS in getGmlId and for the
            // getLocalName checks in getGMLStateMap.
            factory.setNamespaceAware(true);
            // This Xerces feature makes the parser refuse any document that has a DOCTYPE
            // declaration. The resulting SAXException is rethrown below as IOException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            // Configuration and parse errors both surface as IOException, with the original
            // exception kept as the cause.
            throw new IOException("Unable to read IndoorGML", e);
        }
    }

    /**
     * @return for each space layer id, its states keyed by id; every state lists the transitions
     *         that touch it
     */
    public Cache<String, Map<String, IndoorGMLNode>> getGMLStateMap() throws GMLParseException, GMLException {
        // A new cache is built on every call, so changes made to the returned maps do not affect
        // later calls.
        Cache<String, Map<String, IndoorGMLNode>> layers = new Cache<>(CACHE_LIFESPAN_MS);
        for (Element spaceLayer : DOMUtil.getElements(document.getDocumentElement(), "SpaceLayer")) {
            // Each space layer has its own node map, so a transition can only reach states of its
            // own layer.
            Map<String, IndoorGMLNode> nodes = new LinkedHashMap<>();
            for (Element state : DOMUtil.getElements(spaceLayer, "State")) {
                IndoorGMLNode node = new IndoorGMLNode(getGmlId(state));
                // Starts empty so that addEdge can append to every node.
                node.setConnections(new ArrayList<IndoorGMLEdge>());
                for (Element child : DOMUtil.getChildElements(state, "*")) {
                    // Local names ignore the namespace prefix, so any prefix bound to the
                    // IndoorGML elements matches.
                    if ("duality".equals(child.getLocalName())) {
                        // Example: a duality href "#CS1" is stored as "CS1".
                        node.setDualityCellSpaceId(stripHash(new DualityType(child).getHref()));
                    } else if ("geometry".equals(child.getLocalName())) {
                        Geometry geometry = GMLParser.parseGeometry(child);
                        // Only a Point sets the node's position; any other geometry type leaves it
                        // unset.
                        if (geometry instanceof Point) {
                            node.setGeometryPosition((Point) geometry);
                        }
                    }
                }
                // LinkedHashMap keeps states in document order. A repeated state id replaces the
                // earlier node but keeps its first position.
                nodes.put(node.getId(), node);
            }
            // Edges are attached only after every state of the layer is in the map, so a
            // transition may refer to a state that appears later in the document.
            for (Element edges : DOMUtil.getElements(spaceLayer, "edges")) {
                for (TransitionType transition : new EdgesType(edges).getTransitionMap().values()) {
                    addEdge(nodes, transition);
                }
            }
            layers.put(getGmlId(spaceLayer), nodes);
        }
        return layers;
    }

    private static void addEdge(Map<String, IndoorGMLNode> nodes, TransitionType transition) throws GMLException {
        // Example: a transition with one or three connects throws here, before any state lookup.
        if (transition.getConnects().size() != 2) {
            throw new GMLException("Transition " + transition.getId() + " does not connect two states");
        }
        // The "#" is stripped so the href matches the keys, which come from getGmlId.
        IndoorGMLNode first = nodes.get(stripHash(transition.getConnects().get(0).getHref()));
        IndoorGMLNode second = nodes.get(stripHash(transition.getConnects().get(1).getHref()));
        if (first == null || second == null) {
            throw new GMLException("Transition " + transition.getId() + " connects an unknown state");
        }
        // The edge holds its end nodes by id, in the order of the connects.
        IndoorGMLEdge edge = new IndoorGMLEdge(transition.getId(), first.getId(), second.getId());
        // When a state has no point geometry, its position is null, and the straight-line fallback
        // below carries that null into the edge geometry.
        edge.setWeight(transition.getWeight());
        // Without its own line a transition runs straight between the two states.
        edge.setGeometryPos(transition.getGeometry() != null ? transition.getGeometry().getPoints()
                : Arrays.asList(first.getGeometryPosition(), second.getGeometryPosition()));
        // The same edge object goes into both nodes' lists, so it can be followed from either end.
        // A transition that connects a state to itself is added to that node's list twice.
        first.getConnections().add(edge);
        second.getConnections().add(edge);
    }

    /**
     * @return the id of the first space layer in the document, or null
     */
    public String getFirstSpaceLayerId() {
        List<Element> layers = DOMUtil.getElements(document.getDocumentElement(), "SpaceLayer");
        return layers.isEmpty() ? null : getGmlId(layers.get(0));
    }

    /**
     * The segments of a navigation Route in path order, each with the line of its geometry
     * element; getNextChild is handed to GMLParser for that element.
     */
    public List<IndoorGMLEdge> getRoutePathSegments(boolean getNextChild) throws GMLParseException {
        List<IndoorGMLEdge> segments = new ArrayList<>();
        // A segment with several geometry children yields one edge per LineString, and all of them
        // carry the segment's id. Geometries that are not lines are skipped.
        for (Element segment : DOMUtil.getElements(document.getDocumentElement(), "RouteSegment")) {
            for (Element geometryElement : DOMUtil.getChildElements(segment, "geometry")) {
                Geometry geometry = GMLParser.parseGeometry(geometryElement, getNextChild);
                if (geometry instanceof LineString) {
                    IndoorGMLEdge edge = new IndoorGMLEdge((LineString) geometry);
                    edge.setId(getGmlId(segment));
                    segments.add(edge);
                }
            }
        }
        return segments;
    }

    /**
     * Looks up the namespaced id first and, when that is empty, falls back to an attribute
     * literally named "gml:id".
     */
    static String getGmlId(Element element) {
        String id = element.getAttributeNS(GML_NS, "id");
        return id.isEmpty() ? element.getAttribute("gml:id") : id;
    }

    private static String stripHash(String href) {
        // Null passes through unchanged; "#S1" becomes "S1", and "S1" is returned as is.
        return href != null && href.startsWith("#") ? href.substring(1) : href;
    }
}
