/*
 * Builds the XML body of a synchronous WPS 2.0 Execute request for a route between two places. A
 * request is either point-based, with start and end Points written as GML, or ID-based, with start
 * and end identifiers sent as literal values; generateRequest picks the form from whether a start
 * point is set. Each part of the document comes from a small helper that returns a detached
 * element, and generateRequest attaches them under the root in a fixed order before serialising to
 * a string. The source and identifier fields are written in both forms.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wps.navigation;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetRoutesRequest {

	private static final Logger LOG = LoggerFactory.getLogger();
	private String xlinkNS = "http://www.w3.org/1999/xlink";
	private String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";
	private String owsNS = "http://www.opengis.net/ows/2.0";
	private String gmlNS = "http://schemas.opengis.net/gml/3.2.1";
	private String wpsNS = "http://www.opengis.net/wps/2.0";
	/**
	 * Sent as the source input in both request forms; the input id is SOURCE for point requests
	 * and indoorGMLId for ID requests.
	 */
	private String source;
	/**
	 * Set only by the point constructor or setter; while it is null, generateRequest builds the ID
	 * form.
	 */
	private Point startPoint;
	private Point endPoint;
	private String identifier;
	/**
	 * Used only when startPoint is null.
	 */
	private String startPointId;
	private String endPointId;

	/**
	 * Constructor for GPS Start and End points
	 *
	 * @param source     {@link String} as the source identifier
	 * @param startPoint {@link Point} as the start point
	 * @param endPoint   {@link Point} as the end point
	 * @param identifier {@link String} as the operation identifier
	 */

	public GetRoutesRequest(String source, Point startPoint, Point endPoint, String identifier) {

		setSource(source);
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.identifier = identifier;
	}

	/**
	 * Constructor for Indoor GML ID;s.
	 *
	 * @param source       {@link String} as the source identifier
	 * @param startPointId {@link String} as the start ID
	 * @param endPointId   {@link String} as the end ID
	 * @param identifier   {@link String} as the operation identifier
	 */
	public GetRoutesRequest(String source, String startPointId, String endPointId, String identifier) {

		setSource(source);
		this.startPointId = startPointId;
		this.endPointId = endPointId;
		this.identifier = identifier;
	}

	public Point getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(Point startPoint) {
		this.startPoint = startPoint;
	}

	public Point getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(Point endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * Returns the serialised XML, or null when the parser or transformer cannot be set up or
	 * fails, in which case the error is logged.
	 */
	public String generateRequest() {
		String ret = null;
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setNamespaceAware(true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element executeElement = getRoot(doc);

			// Add the identifier
			Element identifierElement = getIdentifier(doc);

			Element startPointElement = null;
			Element endPointElement = null;
			Element sourceElement = null;
			Element outputElement = null;

			// The choice rests on the start point alone. For example, a request made with the ID
			// constructor has a null start point, so its inputs are ids start, end and
			// indoorGMLId, and the output is route. A request made with the Point constructor gets
			// START_POINT, END_POINT and SOURCE, with a NAVIGATION_ROUTES output.
			boolean isIDRequest = getStartPoint() == null;
			if (isIDRequest) {
				startPointElement = getInput(doc, getStartPointId(), "start", "text/xml");

				// Add the end point
				endPointElement = getInput(doc, getEndPointId(), "end", "text/xml");

				// Add the source elements
				sourceElement = getInput(doc, getSource(), "indoorGMLId", "text/xml");

				// Add output element
				outputElement = getOutput(doc, "route", "application/xml", "value");
			} else {
				startPointElement = getInput(doc, getStartPoint(), "START_POINT");

				// Add the end point
				endPointElement = getInput(doc, getEndPoint(), "END_POINT");

				// Add the source elements
				sourceElement = getInput(doc, getSource(), "SOURCE", "text/xml");

				// Add output element
				outputElement = getOutput(doc, "NAVIGATION_ROUTES", "application/gml+xml", "value");
			}

			// Children are appended in this order, so the identifier comes first and the output
			// comes last in the Execute element.
			executeElement.appendChild(identifierElement);
			executeElement.appendChild(startPointElement);
			executeElement.appendChild(endPointElement);
			executeElement.appendChild(sourceElement);
			executeElement.appendChild(outputElement);

			// Insert the root node to the document
			doc.appendChild(executeElement);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// The output starts directly at the Execute element with no XML declaration, and it is
			// indented by two spaces. The indent-amount key is a property of the Apache/Xalan
			// serializer that other transformers may ignore.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);

			transformer.transform(source, result);

			ret = writer.toString();

		} catch (ParserConfigurationException | TransformerException e) {
			LOG.error(GetRoutesRequest.class, e.getMessage(), e);
		}


		return ret;
	}

	private Element getRoot(Document doc) {
		// Only the root is created with a namespace. The other prefixes are declared as plain
		// xmlns attributes here, so that child elements made with prefixed names such as
		// "ows:Identifier" resolve to them when serialised.
		Element executeElement = doc.createElementNS(wpsNS, "Execute");
		executeElement.setPrefix("wps");
		executeElement.setAttribute("service", "WPS");
		executeElement.setAttribute("version", "2.0.0");
		executeElement.setAttribute("response", "raw");
		executeElement.setAttribute("mode", "sync");
		executeElement.setAttribute("xmlns:ows", owsNS);
		executeElement.setAttribute("xmlns:xlink", xlinkNS);
		executeElement.setAttribute("xmlns:xsi", xsiNS);
		executeElement.setAttribute("xmlns:gml", gmlNS);
		// Tells validators where to find the WPS 2.0 schema. The path is relative.
		executeElement.setAttribute("xsi:schemaLocation", "http://www.opengis.net/wps/2.0 ../wps.xsd");
		return executeElement;
	}

	/**
	 * Writes the operation identifier as the text of ows:Identifier. The two-argument overload
	 * below makes the per-point gml:identifier instead.
	 */
	private Element getIdentifier(Document doc) {
		Element identifierElement = doc.createElement("ows:Identifier");
		identifierElement.appendChild(doc.createTextNode(getIdentifier()));
		return identifierElement;
	}

	private Element getOutput(Document doc, String identifier, String mimeType, String transmission) {
		Element outputElement = doc.createElement("wps:Output");
		outputElement.setAttribute("id", identifier);
		outputElement.setAttribute("mimeType", mimeType);
		outputElement.setAttribute("transmission", transmission);
		return outputElement;
	}

	/**
	 * Used for the ID form and for the source input. The value goes into wps:Data as a single
	 * wps:LiteralValue with the given mime type.
	 */
	private Element getInput(Document doc, String value, String identifier, String mimeType) {
		Element inputElement = doc.createElement("wps:Input");
		inputElement.setAttribute("id", identifier);

		Element dataElement = doc.createElement("wps:Data");
		dataElement.setAttribute("mimeType", mimeType);
		Element valueElement = doc.createElement("wps:LiteralValue");

		valueElement.appendChild(doc.createTextNode(value));
		dataElement.appendChild(valueElement);
		inputElement.appendChild(dataElement);

		return inputElement;
	}

	/**
	 * Wraps a point as wps:Input, then wps:Data and wps:ComplexData, holding a wps:Format
	 * description followed by the gml:Point. The id is used both as the input id and inside the
	 * point's GML.
	 */
	private Element getInput(Document doc, Point point, String id) {
		Element inputElement = doc.createElement("wps:Input");
		inputElement.setAttribute("id", id);

		Element dataElement = doc.createElement("wps:Data");
		Element complexDataElement = doc.createElement("wps:ComplexData");

		Element formatElement = getFormat(doc);
		Element gmlElement = generateGML(doc, point, id);

		inputElement.appendChild(dataElement);
		dataElement.appendChild(complexDataElement);
		complexDataElement.appendChild(formatElement);
		complexDataElement.appendChild(gmlElement);

		return inputElement;
	}

	private Element getFormat(Document doc) {
		Element formatElement = doc.createElement("wps:Format");
		formatElement.setAttribute("mimeType", "application/gml+xml");
		formatElement.setAttribute("encoding", "UTF-8");
		formatElement.setAttribute("schema", "http://schemas.opengis.net/gml/3.1.1/base/geometryBasic0d1d.xsd");
		return formatElement;
	}

	private Element generateGML(Document doc, Point point, String id) {
		Element pointElement = doc.createElement("gml:Point");
		// The dimension is fixed at 3 because getPosition always writes x, y and z, even for 2D
		// data.
		pointElement.setAttribute("srsName", point.getSrs().toString());
		pointElement.setAttribute("srsDimension", "3");

		Element descriptionElement = getDescription(doc, id);
		Element identifierElement = getIdentifier(doc, id);
		Element nameElement = getNameElement(doc, id);
		Element positionElement = getPosition(doc, point);

		pointElement.appendChild(descriptionElement);
		pointElement.appendChild(identifierElement);
		pointElement.appendChild(nameElement);
		pointElement.appendChild(positionElement);

		return pointElement;
	}

	private Element getPosition(Document doc, Point point) {
		// The coordinates are joined with single spaces in x y z order. For example, x 10.0, y
		// 11.0 and z 0.0 give "10.0 11.0 0.0".
		return createTextElement(doc, "gml:pos", "" + point.getX() + " " + point.getY() + " " + point.getZ());
	}

	private Element getNameElement(Document doc, String id) {
		return createTextElement(doc, "gml:name", id);
	}

	private Element getIdentifier(Document doc, String id) {
		return createTextElement(doc, "gml:identifier", id);
	}

	private Element getDescription(Document doc, String id) {
		// For example, the id START_POINT gives "The START_POINT required to determine the
		// navigation routes."
		return createTextElement(doc, "gml:description", "The " + id + " required to determine the navigation routes.");
	}

	private Element createTextElement(Document doc, String name, String value) {
		Element textElement = doc.createElement(name);
		textElement.appendChild(doc.createTextNode(value));
		return textElement;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}


	public String getStartPointId() {
		return startPointId;
	}

	public void setStartPointId(String startPointId) {
		this.startPointId = startPointId;
	}

	public String getEndPointId() {
		return endPointId;
	}

	public void setEndPointId(String endPointId) {
		this.endPointId = endPointId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
