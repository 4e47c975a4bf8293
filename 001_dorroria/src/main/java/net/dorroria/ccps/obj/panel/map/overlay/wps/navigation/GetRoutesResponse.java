/*
 * Parses the XML returned by a route request into a list of IndoorGMLEdge segments. The parsing
 * constructor checks the document shape. A routeNodes element sends the whole document to
 * IndoorGMLParser; otherwise each LineString under geometryMembers becomes an edge. Parse errors
 * are logged rather than thrown, so callers get whatever routes were collected before the failure.
 * The second constructor wraps a list that has already been built, and main parses a fixed sample
 * document.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wps.navigation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dorroria.ccps.gml.GMLParser;
import net.dorroria.ccps.gml.indoorgml.IndoorGMLEdge;
import net.dorroria.ccps.gml.indoorgml.IndoorGMLParser;
import net.dorroria.ccps.gml.navigation.GMLParseException;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.parser.DOMUtil;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class GetRoutesResponse implements CCPSLoadable {
	private static final Logger LOG = LoggerFactory.getLogger();
	private List<IndoorGMLEdge> routes;

	public GetRoutesResponse(String response) {
		parseResponse(response);
	}

	private void parseResponse(String response) {
		try {
			// The list is created before parsing, so a response that fails to parse still gives an
			// empty list, not null.
			routes = new ArrayList<IndoorGMLEdge>();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Reject DOCTYPE declarations so the server response cannot pull in external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes uses the platform's default charset, and the parser then detects the
			// encoding from those bytes.
			Document document = builder.parse(new ByteArrayInputStream(response.getBytes()));

			Element root = document.getDocumentElement();
			Element route = DOMUtil.getFirstElement(root, "routeNodes");

			// The two shapes are told apart by whether a routeNodes element exists anywhere under
			// the root.
			if (route == null) {
				addGMLRoute(root);
			} else {
				addIndoorNavigationRoute(document);
			}

		} catch (ParserConfigurationException | SAXException | IOException | GMLParseException e) {
			LOG.error(GetRoutesResponse.class, e.getMessage(), e);
		}
	}

	/**
	 * The parser takes the whole document, not only the routeNodes element. Its errors are logged
	 * here, so the list is left with the entries added before the failure.
	 */
	private void addIndoorNavigationRoute(Document document) {
		try {
			IndoorGMLParser parser = new IndoorGMLParser(document);
			routes.addAll(parser.getRoutePathSegments(true));
		} catch (IOException | GMLParseException e) {
			LOG.error(GetRoutesResponse.class, e.getMessage(), e);
		}
	}

	/**
	 * Only the first geometryMembers element is read. Geometries that do not parse to a LineString
	 * are skipped, so the list can hold fewer edges than there are elements.
	 */
	private void addGMLRoute(Element root) throws GMLParseException {
		Element geometryMembers = DOMUtil.getFirstElement(root, "geometryMembers");
		List<Element> routeElements = DOMUtil.getElements(geometryMembers, "LineString");

		for (Element routeElement : routeElements) {
			Geometry route = GMLParser.parseGeometry(routeElement, false);
			if (route instanceof LineString) {
				routes.add(new IndoorGMLEdge((LineString) route));
			}
		}
	}

	public List<IndoorGMLEdge> getRoutes() {
		return routes;
	}

	public void setRoutes(List<IndoorGMLEdge> routes) {
		this.routes = routes;
	}

	/**
	 * Takes the given list as it is, with no parsing.
	 */
	public GetRoutesResponse(List<IndoorGMLEdge> routes) {
		this.routes = routes;
	}

	/**
	 * The sample has a routeNodes element, so it takes the IndoorGML path. The response object is
	 * discarded, so only logged errors show the result.
	 */
	public static void main(String[] args) {
		String response = "<Route xmlns=\"http://www.opengis.net/indoorgml/1.0/navigation\" xmlns:ns=\"http://www.opengis.net/gml/3.2\">\r\n" +
				"  <routeNodes>\r\n" +
				"    <nodeMember>\r\n" +
				"      <RouteNode>\r\n" +
				"        <geometry>\r\n" +
				"          <ns:Point ns:id=\"24fd0d86-de99-46e5-b8e5-db9bcb51ebf5\">\r\n" +
				"            <ns:pos>10.0 11.0 0.0</ns:pos>\r\n" +
				"          </ns:Point>\r\n" +
				"        </geometry>\r\n" +
				"      </RouteNode>\r\n" +
				"    </nodeMember>\r\n" +
				"  </routeNodes>\r\n" +
				"  <path>\r\n" +
				"    <routeMember>\r\n" +
				"      <RouteSegment>\r\n" +
				"        <connects>\r\n" +
				"          <RouteNode>\r\n" +
				"            <geometry>\r\n" +
				"              <ns:Point ns:id=\"24fd0d86-de99-46e5-b8e5-db9bcb51ebf5\">\r\n" +
				"                <ns:pos>10.0 11.0 0.0</ns:pos>\r\n" +
				"              </ns:Point>\r\n" +
				"            </geometry>\r\n" +
				"          </RouteNode>\r\n" +
				"        </connects>\r\n" +
				"        <connects>\r\n" +
				"          <RouteNode>\r\n" +
				"            <geometry>\r\n" +
				"              <ns:Point ns:id=\"24fd0d86-de99-46e5-b8e5-db9bcb51ebf5\">\r\n" +
				"                <ns:pos>10.0 11.0 0.0</ns:pos>\r\n" +
				"              </ns:Point>\r\n" +
				"            </geometry>\r\n" +
				"          </RouteNode>\r\n" +
				"        </connects>\r\n" +
				"        <geometry>\r\n" +
				"          <ns:LineString ns:id=\"24fd0d86-de99-46e5-b8e5-db9bcb51ebf5\">\r\n" +
				"            <ns:pos>10.0 11.0 0.0</ns:pos>\r\n" +
				"            <ns:pos>10.0 11.0 0.0</ns:pos>\r\n" +
				"          </ns:LineString>\r\n" +
				"        </geometry>\r\n" +
				"      </RouteSegment>\r\n" +
				"    </routeMember>\r\n" +
				"  </path>\r\n" +
				"</Route>";

		new GetRoutesResponse(response);

	}

}
