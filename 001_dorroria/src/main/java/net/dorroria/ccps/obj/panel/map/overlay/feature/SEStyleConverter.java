/*
 * Translates between OGC SE XML and the flat Style model in both directions, and also fills the
 * SLD symbolizer objects from SE elements. Reading into a Style parses the text with a
 * namespace-aware DOM, walks the root and its descendants, and hands each symbolizer by local name
 * to readGraphic, readStroke, readFill or readText, which overwrite Style fields. Values on that
 * path pass through expression, which flattens mixed content to one string with "[name]"
 * placeholders. Writing builds the XML text by hand in a StringBuilder through the write* helpers,
 * and toContent turns those strings back into ogc:PropertyName elements and escaped text. The
 * parse* methods instead keep literals and property references apart in ParameterValue objects,
 * and every method is static with no shared mutable state.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.SpatialiteGeometryParser.GeometryType;
import net.dorroria.ccps.geopackage.style.se.Fill;
import net.dorroria.ccps.geopackage.style.se.GraphicStroke;
import net.dorroria.ccps.geopackage.style.se.InLineContent;
import net.dorroria.ccps.geopackage.style.se.LabelPlacement;
import net.dorroria.ccps.geopackage.style.se.LinePlacement;
import net.dorroria.ccps.geopackage.style.se.ParameterValue;
import net.dorroria.ccps.geopackage.style.se.PointPlacement;
import net.dorroria.ccps.geopackage.style.se.Stroke;
import net.dorroria.ccps.geopackage.style.se.XLink;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.AbstractSLDSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.LineSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.PointSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.PolygonSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.RasterSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.TextSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.AnchorPoint;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Channel;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ChannelSelection;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ColorMap;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ColorMapEntry;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.DisplacementPoint;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ExternalGraphic;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Graphic;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Halo;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.SLDGraphic;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.xml.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Converts between Style and OGC Symbology Encoding 1.1 ("OGC_SE_1_1_0_Lite"), and fills the SLD
 * symbolizer model from SE symbolizer elements. Element names match without their namespace
 * prefix; SLD 1.0 CssParameter is read like SE SvgParameter. In a Style, a value that refers to a
 * feature property is written "[name]", and literals mixed with properties are quoted.
 */
public class SEStyleConverter {

    /**
     * Used only to report a document that fails to parse.
     */
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * The SE, OGC and XLink namespaces are declared on the root of every written document;
     * XLINK_NS is also used to read hrefs.
     */
    private static final String SE_NS = "http://www.opengis.net/se";
    private static final String OGC_NS = "http://www.opengis.net/ogc";
    private static final String XLINK_NS = "http://www.w3.org/1999/xlink";

    /**
     * Reads the symbolizers of an SE document (a FeatureTypeStyle, a Rule or a bare symbolizer)
     * into one Style. Only the symbolizers that draw the given geometry type are read (text always
     * is); a null type reads them all. Malformed XML gives null.
     */
    public static Style convert(String seXml, GeometryType geometryType, GeoPackage gpkg) {
        // A null document yields null without logging, while a malformed one is logged below.
        if (seXml == null) {
            return null;
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets getLocalName return names without their prefix, which
            // localName relies on when matching element names.
            factory.setNamespaceAware(true);
            // Any exception from configuring the builder or parsing is caught, so a bad document
            // gives null instead of throwing.
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(seXml))).getDocumentElement();
        } catch (Exception e) {
            LOG.error(SEStyleConverter.class, "Failed to parse SE style", e);
            return null;
        }

        Style style = new Style();
        // Every Style read from SE is marked as supporting collision detection, whatever the
        // symbolizers contain.
        style.setSupportsCollisionDetection(true);

        List<Element> symbolizers = new ArrayList<>();
        // The root is listed first so that a document whose root is itself a symbolizer is read as
        // well.
        symbolizers.add(root);
        symbolizers.addAll(XMLUtil.getChildElementsRecursive(root, "*"));
        // Each read overwrites Style fields, so document order decides conflicts: a LineSymbolizer
        // with stroke-width 5 followed by one with width 2 leaves the weight at 2.
        for (Element symbolizer : symbolizers) {
            String name = localName(symbolizer);
            // draws returns true for a null geometry type, so a null type lets every branch match.
            if ("PointSymbolizer".equals(name) && draws(geometryType, GeometryType.POINT, GeometryType.MULTIPOINT)) {
                readGraphic(XMLUtil.getFirstChild(symbolizer, "Graphic"), style, gpkg);
            } else if ("LineSymbolizer".equals(name)
                    && draws(geometryType, GeometryType.LINESTRING, GeometryType.MULTILINESTRING, GeometryType.POLYGON, GeometryType.MULTIPOLYGON)) {
                readStroke(XMLUtil.getFirstChild(symbolizer, "Stroke"), style, gpkg);
            } else if ("PolygonSymbolizer".equals(name) && draws(geometryType, GeometryType.POLYGON, GeometryType.MULTIPOLYGON)) {
                // The fill and the stroke set separate Style fields, so reading them in either
                // order gives the same result.
                readFill(XMLUtil.getFirstChild(symbolizer, "Fill"), style, gpkg);
                readStroke(XMLUtil.getFirstChild(symbolizer, "Stroke"), style, gpkg);
            } else if ("TextSymbolizer".equals(name)) {
                // Labels are read for any geometry type.
                readText(symbolizer, style);
            }
        }
        return style;
    }

    /**
     * Writes the style as an SE FeatureTypeStyle of one Rule: a Point, Line or Polygon symbolizer
     * chosen by the geometry type, and a TextSymbolizer when the style has a label.
     */
    public static String convert(Style style, GeometryType geometryType) {
        if (style == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<se:FeatureTypeStyle version=\"1.1.0\" xmlns:se=\"").append(SE_NS).append("\" xmlns:ogc=\"").append(OGC_NS)
                .append("\" xmlns:xlink=\"").append(XLINK_NS).append("\"><se:Rule>");
        // draws alone is true for a null type, so the extra null test keeps a null type out of the
        // point and polygon branches; null and line types both end in a LineSymbolizer.
        if (draws(geometryType, GeometryType.POINT, GeometryType.MULTIPOINT) && geometryType != null) {
            sb.append("<se:PointSymbolizer>");
            writeGraphic(sb, style);
            sb.append("</se:PointSymbolizer>");
        } else if (draws(geometryType, GeometryType.POLYGON, GeometryType.MULTIPOLYGON) && geometryType != null) {
            sb.append("<se:PolygonSymbolizer>");
            // Only the polygon fill carries the fill pattern reference; the point mark is written
            // without one.
            writeFill(sb, style.getFillColor(), style.getFillOpacity(), style.getFillPatternRefId());
            writeStroke(sb, style);
            sb.append("</se:PolygonSymbolizer>");
        } else {
            sb.append("<se:LineSymbolizer>");
            writeStroke(sb, style);
            sb.append("</se:LineSymbolizer>");
        }
        // A TextSymbolizer is written only when a label expression is set, since toContent needs a
        // non-null string.
        if (style.getLabelExpression() != null) {
            writeText(sb, style);
        }
        sb.append("</se:Rule></se:FeatureTypeStyle>");
        return sb.toString();
    }

    /**
     * The names of all feature properties (ogc:PropertyName) a rule refers to, in document order.
     */
    public static Set<String> getProperties(Element rule) {
        // A LinkedHashSet keeps the first-seen order and drops repeats: "id" and " id " both give
        // the single entry "id".
        Set<String> result = new LinkedHashSet<>();
        if (rule != null) {
            for (Element propertyName : XMLUtil.getChildElementsRecursive(rule, "PropertyName")) {
                String name = propertyName.getTextContent();
                // Names that are blank after trimming are skipped.
                if (name != null && !name.trim().isEmpty()) {
                    result.add(name.trim());
                }
            }
        }
        return result;
    }

    public static void parsePointSymbolizer(Element element, PointSymbolizer symbolizer) {
        // The element must not be null, because parseCommon reads its attributes directly; each
        // setter below receives null when its child element is missing.
        parseCommon(element, symbolizer);
        symbolizer.setGeometryPropertyName(geometryPropertyName(element));
        symbolizer.setGraphic(parseGraphic(XMLUtil.getFirstChild(element, "Graphic")));
    }

    public static void parseLineSymbolizer(Element element, LineSymbolizer symbolizer) {
        parseCommon(element, symbolizer);
        symbolizer.setGeometryPropertyName(geometryPropertyName(element));
        symbolizer.setStroke(parseStroke(XMLUtil.getFirstChild(element, "Stroke")));
        // The offset stays a ParameterValue, so it can be a literal or a property reference.
        symbolizer.setPerpendicularOffset(parameterValue(XMLUtil.getFirstChild(element, "PerpendicularOffset")));
    }

    public static void parsePolygonSymbolizer(Element element, PolygonSymbolizer symbolizer) {
        parseCommon(element, symbolizer);
        symbolizer.setGeometryPropertyName(geometryPropertyName(element));
        symbolizer.setFill(parseFill(XMLUtil.getFirstChild(element, "Fill")));
        symbolizer.setStroke(parseStroke(XMLUtil.getFirstChild(element, "Stroke")));
        // Polygon symbolizers also take Fill, Stroke and Displacement, each null when absent.
        symbolizer.setDisplacement(parseDisplacement(XMLUtil.getFirstChild(element, "Displacement")));
        symbolizer.setPerpendicularOffset(parameterValue(XMLUtil.getFirstChild(element, "PerpendicularOffset")));
    }

    public static void parseTextSymbolizer(Element element, TextSymbolizer symbolizer) {
        parseCommon(element, symbolizer);
        symbolizer.setGeometryPropertyName(geometryPropertyName(element));
        // The label stays a ParameterValue, keeping literal text and property names as separate
        // parts rather than flattened as in readText.
        symbolizer.setLabel(parameterValue(XMLUtil.getFirstChild(element, "Label")));
        Element font = XMLUtil.getFirstChild(element, "Font");
        if (font != null) {
            // Font parameters are merged into the symbolizer's own map, where a name already there
            // is replaced by the value read here.
            symbolizer.getFont().putAll(parameters(font));
        }
        Element halo = XMLUtil.getFirstChild(element, "Halo");
        if (halo != null) {
            // A Halo is created only when the element exists; its radius and fill may still be
            // null.
            Halo result = new Halo();
            result.setRadius(parameterValue(XMLUtil.getFirstChild(halo, "Radius")));
            result.setFill(parseFill(XMLUtil.getFirstChild(halo, "Fill")));
            symbolizer.setHalo(result);
        }
        Element placement = XMLUtil.getFirstChild(element, "LabelPlacement");
        if (placement != null) {
            // Point and line placement are both read when both are present, whereas readText keeps
            // only the point one.
            LabelPlacement result = new LabelPlacement();
            Element point = XMLUtil.getFirstChild(placement, "PointPlacement");
            if (point != null) {
                PointPlacement pointPlacement = new PointPlacement();
                pointPlacement.setAnchorPoint(parseAnchorPoint(XMLUtil.getFirstChild(point, "AnchorPoint")));
                pointPlacement.setDisplacementPoint(parseDisplacement(XMLUtil.getFirstChild(point, "Displacement")));
                pointPlacement.setRotation(parameterValue(XMLUtil.getFirstChild(point, "Rotation")));
                result.setPointPlacement(pointPlacement);
            }
            Element line = XMLUtil.getFirstChild(placement, "LinePlacement");
            if (line != null) {
                LinePlacement linePlacement = new LinePlacement();
                linePlacement.setPerpendicularOffset(parameterValue(XMLUtil.getFirstChild(line, "PerpendicularOffset")));
                result.setLinePlacement(linePlacement);
            }
            symbolizer.setLabelPlacement(result);
        }
        // The text fill is the symbolizer's direct Fill child, distinct from the halo's fill read
        // above.
        symbolizer.setFill(parseFill(XMLUtil.getFirstChild(element, "Fill")));
    }

    /**
     * Reads Opacity, ChannelSelection and ColorMap. The colour map takes SLD 1.0 ColorMapEntry
     * elements and the points of an SE 1.1 Interpolate (Data, Value) or Categorize (Threshold,
     * Value) function.
     */
    public static void parseRasterSymbolizer(Element element, RasterSymbolizer symbolizer) {
        parseCommon(element, symbolizer);
        // Opacity is null when the element is missing.
        symbolizer.setOpacity(parameterValue(XMLUtil.getFirstChild(element, "Opacity")));
        Element channels = XMLUtil.getFirstChild(element, "ChannelSelection");
        if (channels != null) {
            ChannelSelection selection = new ChannelSelection();
            // Each channel is null when its element is absent, so a grey-only selection leaves the
            // three colour channels null.
            selection.setRedChannel(parseChannel(XMLUtil.getFirstChild(channels, "RedChannel")));
            selection.setGreenChannel(parseChannel(XMLUtil.getFirstChild(channels, "GreenChannel")));
            selection.setBlueChannel(parseChannel(XMLUtil.getFirstChild(channels, "BlueChannel")));
            selection.setGrayChannel(parseChannel(XMLUtil.getFirstChild(channels, "GrayChannel")));
            symbolizer.setChannelSelection(selection);
        }
        Element colorMap = XMLUtil.getFirstChild(element, "ColorMap");
        if (colorMap != null) {
            ColorMap result = new ColorMap();
            for (Element entry : XMLUtil.getChildElementsRecursive(colorMap, "ColorMapEntry")) {
                ColorMapEntry colorMapEntry = entry(entry.getAttribute("quantity"), entry.getAttribute("color"));
                colorMapEntry.setOpacity(toDouble(entry.getAttribute("opacity")));
                // The label is set only when the attribute exists, so a missing label stays unset
                // instead of becoming "".
                if (entry.hasAttribute("label")) {
                    colorMapEntry.setLabel(entry.getAttribute("label"));
                }
                result.getColorMapEntries().add(colorMapEntry);
            }
            // Interpolation points map Data to quantity and Value to colour, and are appended
            // after any SLD entries, so the list holds SLD entries first, then these, then the
            // categorize steps.
            for (Element point : XMLUtil.getChildElementsRecursive(colorMap, "InterpolationPoint")) {
                result.getColorMapEntries().add(entry(XMLUtil.getFirstNodeValue(point, "Data"), XMLUtil.getFirstNodeValue(point, "Value")));
            }
            Element categorize = XMLUtil.getFirstChild(colorMap, "Categorize");
            if (categorize != null) {
                // Value, Threshold, Value, ...: each value starts at the threshold before it.
                String threshold = null;
                // Direct children are visited in order: Value red, Threshold 10, Value blue gives
                // the entries (null, red) and (10, blue), so the first value has no lower bound.
                for (Element child : XMLUtil.getChildElements(categorize, "*")) {
                    if ("Threshold".equals(localName(child))) {
                        threshold = child.getTextContent();
                    } else if ("Value".equals(localName(child))) {
                        result.getColorMapEntries().add(entry(threshold, child.getTextContent()));
                    }
                }
            }
            symbolizer.setColorMap(result);
        }
    }

    /**
     * Builds one colour map entry; a null or blank colour leaves the colour unset, and a
     * non-numeric quantity becomes null.
     */
    private static ColorMapEntry entry(String quantity, String color) {
        ColorMapEntry entry = new ColorMapEntry();
        if (color != null && !color.trim().isEmpty()) {
            entry.setColor(color.trim());
        }
        entry.setQuantity(toDouble(quantity));
        return entry;
    }

    private static Channel parseChannel(Element element) {
        if (element == null) {
            return null;
        }
        // The channel is named by its element's local name, such as "RedChannel".
        Channel channel = new Channel(localName(element));
        channel.setSourceChannelName(parameterValue(XMLUtil.getFirstChild(element, "SourceChannelName")));
        return channel;
    }

    /**
     * The uom attribute and the VendorOption elements every symbolizer may carry.
     */
    private static void parseCommon(Element element, AbstractSLDSymbolizer symbolizer) {
        // The unit of measure is set only when the attribute is present.
        if (element.hasAttribute("uom")) {
            symbolizer.setUom(AbstractSLDSymbolizer.UOM.getUOM(element.getAttribute("uom")));
        }
        // Options are stored in document order; a repeated name replaces the earlier value, and
        // values are trimmed.
        List<Element> options = XMLUtil.getChildElements(element, "VendorOption");
        if (!options.isEmpty()) {
            Map<String, String> vendorOptions = new LinkedHashMap<>();
            for (Element option : options) {
                vendorOptions.put(option.getAttribute("name"), option.getTextContent().trim());
            }
            symbolizer.setVendorOptions(vendorOptions);
        }
    }

    /**
     * Returns the trimmed property name under the symbolizer's Geometry child, or null when either
     * element is missing.
     */
    private static String geometryPropertyName(Element element) {
        Element geometry = XMLUtil.getFirstChild(element, "Geometry");
        String name = geometry == null ? null : XMLUtil.getFirstNodeValue(geometry, "PropertyName");
        return name == null ? null : name.trim();
    }

    private static Graphic parseGraphic(Element element) {
        if (element == null) {
            return null;
        }
        Graphic graphic = new Graphic();
        List<SLDGraphic> graphics = new ArrayList<>();
        // One ExternalGraphic per child element, in document order; the list is empty, never null,
        // when there are none.
        for (Element external : XMLUtil.getChildElements(element, "ExternalGraphic")) {
            ExternalGraphic externalGraphic = new ExternalGraphic();
            Element resource = XMLUtil.getFirstChild(external, "OnlineResource");
            if (resource != null) {
                // The href comes from href, so it is trimmed or null when the attribute is empty.
                externalGraphic.setOnlineResource(new XLink(href(resource)));
            }
            Element inline = XMLUtil.getFirstChild(external, "InlineContent");
            if (inline != null) {
                // The encoding attribute is "" when absent; the inline text is trimmed.
                externalGraphic.setInlineContent(new InLineContent(inline.getAttribute("encoding"), inline.getTextContent().trim()));
            }
            String format = XMLUtil.getFirstNodeValue(external, "Format");
            // A missing Format leaves the format null.
            externalGraphic.setFormat(format == null ? null : format.trim());
            graphics.add(externalGraphic);
        }
        graphic.setGraphics(graphics);
        graphic.setOpacity(parameterValue(XMLUtil.getFirstChild(element, "Opacity")));
        graphic.setSize(parameterValue(XMLUtil.getFirstChild(element, "Size")));
        graphic.setRotation(parameterValue(XMLUtil.getFirstChild(element, "Rotation")));
        graphic.setAnchorPoint(parseAnchorPoint(XMLUtil.getFirstChild(element, "AnchorPoint")));
        graphic.setDisplacementPoint(parseDisplacement(XMLUtil.getFirstChild(element, "Displacement")));
        return graphic;
    }

    private static AnchorPoint parseAnchorPoint(Element element) {
        if (element == null) {
            return null;
        }
        AnchorPoint anchorPoint = new AnchorPoint();
        anchorPoint.setX(parameterValue(XMLUtil.getFirstChild(element, "AnchorPointX")));
        anchorPoint.setY(parameterValue(XMLUtil.getFirstChild(element, "AnchorPointY")));
        return anchorPoint;
    }

    private static DisplacementPoint parseDisplacement(Element element) {
        if (element == null) {
            return null;
        }
        DisplacementPoint displacement = new DisplacementPoint();
        displacement.setX(parameterValue(XMLUtil.getFirstChild(element, "DisplacementX")));
        displacement.setY(parameterValue(XMLUtil.getFirstChild(element, "DisplacementY")));
        return displacement;
    }

    private static Stroke parseStroke(Element element) {
        if (element == null) {
            return null;
        }
        Stroke stroke = new Stroke();
        // Stroke parameters are added in document order, one per distinct name.
        for (Map.Entry<String, ParameterValue> parameter : parameters(element).entrySet()) {
            stroke.addParameter(parameter.getKey(), parameter.getValue());
        }
        Element graphicFill = XMLUtil.getFirstChild(element, "GraphicFill");
        // A stroke's GraphicFill holds a Graphic parsed the same way as a point graphic.
        if (graphicFill != null) {
            stroke.setGraphicFill(parseGraphic(XMLUtil.getFirstChild(graphicFill, "Graphic")));
        }
        Element graphicStroke = XMLUtil.getFirstChild(element, "GraphicStroke");
        if (graphicStroke != null) {
            // Gap and InitialGap are each null when their elements are absent.
            GraphicStroke result = new GraphicStroke();
            result.setGraphic(parseGraphic(XMLUtil.getFirstChild(graphicStroke, "Graphic")));
            result.setGap(parameterValue(XMLUtil.getFirstChild(graphicStroke, "Gap")));
            result.setIntialGap(parameterValue(XMLUtil.getFirstChild(graphicStroke, "InitialGap")));
            stroke.setGraphicStroke(result);
        }
        return stroke;
    }

    private static Fill parseFill(Element element) {
        if (element == null) {
            return null;
        }
        Fill fill = new Fill();
        // Fill parameters are copied as ParameterValues, with GraphicFill handled separately
        // below.
        for (Map.Entry<String, ParameterValue> parameter : parameters(element).entrySet()) {
            fill.addParameter(parameter.getKey(), parameter.getValue());
        }
        Element graphicFill = XMLUtil.getFirstChild(element, "GraphicFill");
        if (graphicFill != null) {
            fill.setGraphicFill(parseGraphic(XMLUtil.getFirstChild(graphicFill, "Graphic")));
        }
        return fill;
    }

    /**
     * SvgParameter (SE) and CssParameter (SLD 1.0) children by their name attribute.
     */
    private static Map<String, ParameterValue> parameters(Element element) {
        // A LinkedHashMap keeps the first position of a name, and a later parameter with the same
        // name replaces its value: stroke 'red' then stroke 'blue' leaves one entry, blue.
        Map<String, ParameterValue> result = new LinkedHashMap<>();
        for (Element child : XMLUtil.getChildElements(element, "*")) {
            String name = localName(child);
            if ("SvgParameter".equals(name) || "CssParameter".equals(name)) {
                result.put(child.getAttribute("name"), parameterValue(child));
            }
        }
        return result;
    }

    /**
     * Mixed content: text and ogc:Literal become literals, ogc:PropertyName a property reference;
     * the text of any other element (a function) is kept as a literal.
     */
    private static ParameterValue parameterValue(Element element) {
        // Null for a missing element; an empty element gives an empty ParameterValue.
        if (element == null) {
            return null;
        }
        ParameterValue value = new ParameterValue();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Whitespace-only text nodes are skipped, but other text is kept untrimmed: "No. "
                // followed by PropertyName NUM gives the literal "No. " and then the property
                // "NUM".
                if (!child.getNodeValue().trim().isEmpty()) {
                    value.addLiteral(child.getNodeValue());
                }
            } else if (child instanceof Element) {
                if ("PropertyName".equals(localName((Element) child))) {
                    // The property name is not trimmed here, unlike in expression.
                    value.addPropertyName(child.getTextContent());
                } else {
                    // A nested function or ogc:Literal contributes only its text content,
                    // flattened into one literal.
                    value.addLiteral(child.getTextContent());
                }
            }
        }
        return value;
    }

    // ----- SE to Style

    private static void readGraphic(Element graphic, Style style, GeoPackage gpkg) {
        if (graphic == null) {
            return;
        }
        // Only the first ExternalGraphic is read.
        Element external = XMLUtil.getFirstChild(graphic, "ExternalGraphic");
        Element resource = external == null ? null : XMLUtil.getFirstChild(external, "OnlineResource");
        if (resource != null) {
            String href = href(resource);
            // A numeric href such as "symbol?id=12" becomes a symbol id reference (12); any other
            // href is loaded as an image.
            Long id = symbolId(href);
            if (id != null) {
                style.setImageRefId(id);
            } else {
                style.setImage(image(href, gpkg));
            }
        }
        Element mark = XMLUtil.getFirstChild(graphic, "Mark");
        // A Mark's fill and stroke set the same Style fields a polygon symbolizer would, and
        // overwrite any set earlier.
        if (mark != null) {
            readFill(XMLUtil.getFirstChild(mark, "Fill"), style, gpkg);
            readStroke(XMLUtil.getFirstChild(mark, "Stroke"), style, gpkg);
        }
        String opacity = expression(XMLUtil.getFirstChild(graphic, "Opacity"));
        if (opacity != null) {
            // A non-numeric opacity such as "[alpha]" sets the image opacity to null.
            style.setImageOpacity(toDouble(opacity));
        }
        String size = expression(XMLUtil.getFirstChild(graphic, "Size"));
        // The size is applied only when numeric and is truncated: 12.7 becomes 12.
        if (size != null && toDouble(size) != null) {
            style.setImageSize(toDouble(size).intValue());
        }
        String rotation = expression(XMLUtil.getFirstChild(graphic, "Rotation"));
        if (rotation != null) {
            // Rotation stays a string, so it may hold a "[property]" reference.
            style.setRotation(rotation);
        }
        readDisplacement(XMLUtil.getFirstChild(graphic, "Displacement"), style);
    }

    /**
     * Displacement is truncated to whole numbers, and each axis is set only when it is numeric:
     * 3.9 becomes 3.
     */
    private static void readDisplacement(Element displacement, Style style) {
        if (displacement != null) {
            Double x = toDouble(expression(XMLUtil.getFirstChild(displacement, "DisplacementX")));
            Double y = toDouble(expression(XMLUtil.getFirstChild(displacement, "DisplacementY")));
            if (x != null) {
                style.setDeltaX(x.intValue());
            }
            if (y != null) {
                style.setDeltaY(y.intValue());
            }
        }
    }

    private static void readStroke(Element stroke, Style style, GeoPackage gpkg) {
        if (stroke == null) {
            return;
        }
        // Parameters with names not matched below are ignored; a non-numeric width or opacity
        // becomes null.
        for (Map.Entry<String, String> parameter : expressions(stroke).entrySet()) {
            String value = parameter.getValue();
            switch (parameter.getKey()) {
                case "stroke":
                    style.setStrokeColor(value);
                    break;
                case "stroke-width":
                    style.setStrokeWeight(toDouble(value));
                    break;
                case "stroke-opacity":
                    style.setStrokeOpacity(toDouble(value));
                    break;
                case "stroke-dasharray":
                    // The dash array is passed on as the raw string, e.g. "5 3".
                    style.setDashPattern(value);
                    break;
                case "stroke-dashoffset":
                    Double offset = toDouble(value);
                    // stroke-dashoffset and InitialGap both set the line pattern offset;
                    // InitialGap is read after this loop, so it wins when both are given.
                    style.setLinePatternOffset(offset == null ? null : offset.intValue());
                    break;
                case "stroke-linejoin":
                    style.setStrokeJoin(value);
                    break;
                case "stroke-linecap":
                    style.setStrokeCap(value);
                    break;
                default:
                    break;
            }
        }
        Element graphicStroke = XMLUtil.getFirstChild(stroke, "GraphicStroke");
        if (graphicStroke != null) {
            // Only the href of the first ExternalGraphic inside the GraphicStroke's Graphic is
            // used.
            String href = graphicHref(XMLUtil.getFirstChild(graphicStroke, "Graphic"));
            if (href != null) {
                // A numeric id becomes a pattern reference; otherwise the href is loaded as an
                // image, as in readGraphic.
                Long id = symbolId(href);
                if (id != null) {
                    style.setLinePatternRefId(id);
                } else {
                    style.setLinePattern(image(href, gpkg));
                }
            }
            String gap = expression(XMLUtil.getFirstChild(graphicStroke, "Gap"));
            if (gap != null) {
                // The gap is kept as a string, so it may be a property reference.
                style.setMarkerSpacing(gap);
            }
            Double initialGap = toDouble(expression(XMLUtil.getFirstChild(graphicStroke, "InitialGap")));
            if (initialGap != null) {
                style.setLinePatternOffset(initialGap.intValue());
            }
        }
    }

    private static void readFill(Element fill, Style style, GeoPackage gpkg) {
        if (fill == null) {
            return;
        }
        Map<String, String> parameters = expressions(fill);
        // containsKey is used because a present but empty parameter maps to null, which then
        // clears the field instead of leaving it unchanged.
        if (parameters.containsKey("fill")) {
            style.setFillColor(parameters.get("fill"));
        }
        if (parameters.containsKey("fill-opacity")) {
            style.setFillOpacity(toDouble(parameters.get("fill-opacity")));
        }
        Element graphicFill = XMLUtil.getFirstChild(fill, "GraphicFill");
        if (graphicFill != null) {
            // Fill patterns resolve like line patterns: a numeric href becomes a reference id, any
            // other href an image.
            String href = graphicHref(XMLUtil.getFirstChild(graphicFill, "Graphic"));
            if (href != null) {
                Long id = symbolId(href);
                if (id != null) {
                    style.setFillPatternRefId(id);
                } else {
                    style.setFillPattern(image(href, gpkg));
                }
            }
        }
    }

    private static void readText(Element text, Style style) {
        // The label is flattened by expression, so mixed content becomes, for example, "'No.
        // '[NUM]".
        String label = expression(XMLUtil.getFirstChild(text, "Label"));
        if (label != null) {
            style.setLabelExpression(label);
        }
        Element font = XMLUtil.getFirstChild(text, "Font");
        if (font != null) {
            Map<String, String> parameters = expressions(font);
            if (parameters.containsKey("font-family")) {
                style.setFontFamily(parameters.get("font-family"));
            }
            if (parameters.containsKey("font-size")) {
                style.setFontSize(parameters.get("font-size"));
            }
            if (parameters.containsKey("font-weight")) {
                // Stored as the string "true" only for "bold" in any case; a numeric weight such
                // as "700" gives "false".
                style.setTextBold(String.valueOf("bold".equalsIgnoreCase(parameters.get("font-weight"))));
            }
            if (parameters.containsKey("font-style")) {
                // Both italic and oblique count as italic, in any case.
                style.setTextItalic(String.valueOf(parameters.get("font-style").toLowerCase().matches("italic|oblique")));
            }
        }
        Element halo = XMLUtil.getFirstChild(text, "Halo");
        if (halo != null) {
            Double radius = toDouble(expression(XMLUtil.getFirstChild(halo, "Radius")));
            if (radius != null) {
                // The halo radius is set only when numeric.
                style.setHaloRadius(radius);
            }
            Element haloFill = XMLUtil.getFirstChild(halo, "Fill");
            if (haloFill != null && expressions(haloFill).containsKey("fill")) {
                // Only the halo fill colour is read; its opacity is ignored.
                style.setHaloColour(expressions(haloFill).get("fill"));
            }
        }
        Element fill = XMLUtil.getFirstChild(text, "Fill");
        if (fill != null) {
            Map<String, String> parameters = expressions(fill);
            if (parameters.containsKey("fill")) {
                // Text colour and opacity come from the symbolizer's direct Fill.
                style.setTextColor(parameters.get("fill"));
            }
            if (parameters.containsKey("fill-opacity")) {
                style.setTextOpacity(toDouble(parameters.get("fill-opacity")));
            }
        }
        Element placement = XMLUtil.getFirstChild(text, "LabelPlacement");
        if (placement != null) {
            Element point = XMLUtil.getFirstChild(placement, "PointPlacement");
            Element line = XMLUtil.getFirstChild(placement, "LinePlacement");
            // Point placement is preferred when both kinds are present; its displacement and
            // rotation share the Style fields used by point graphics.
            if (point != null) {
                style.setTextPlacement("point");
                readDisplacement(XMLUtil.getFirstChild(point, "Displacement"), style);
                String rotation = expression(XMLUtil.getFirstChild(point, "Rotation"));
                if (rotation != null) {
                    style.setRotation(rotation);
                }
            } else if (line != null) {
                style.setTextPlacement("line");
                Double offset = toDouble(expression(XMLUtil.getFirstChild(line, "PerpendicularOffset")));
                if (offset != null) {
                    // A line label's perpendicular offset is kept in deltaY, which writeText
                    // writes back as PerpendicularOffset.
                    style.setDeltaY(offset.intValue());
                }
            }
        }
    }

    /**
     * Returns null when the graphic, its first ExternalGraphic or its OnlineResource is missing.
     */
    private static String graphicHref(Element graphic) {
        Element external = graphic == null ? null : XMLUtil.getFirstChild(graphic, "ExternalGraphic");
        Element resource = external == null ? null : XMLUtil.getFirstChild(external, "OnlineResource");
        return resource == null ? null : href(resource);
    }

    private static String href(Element resource) {
        // The namespaced lookup is tried first; when it finds nothing, the attribute whose
        // qualified name is "xlink:href" is tried.
        String href = resource.getAttributeNS(XLINK_NS, "href");
        if (href == null || href.isEmpty()) {
            href = resource.getAttribute("xlink:href");
        }
        // An empty result becomes null; otherwise the href is trimmed.
        return href == null || href.isEmpty() ? null : href.trim();
    }

    /**
     * A symbol id: the whole href, or the part after its last '=' (as "symbol?id=12"), when that
     * is a number.
     */
    private static Long symbolId(String href) {
        if (href == null) {
            return null;
        }
        // "symbol?id=12" splits into "symbol?id" and "12", giving 12; a plain "12" also gives 12;
        // "icons/arrow.png" has no number after its last '=' and gives null.
        String[] parts = href.split("=");
        try {
            return Long.valueOf(parts[parts.length - 1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A URL is loaded as it is; any other name is looked up in the GeoPackage's symbol table.
     */
    private static Image image(String href, GeoPackage gpkg) {
        try {
            // The URL is built only to test the syntax; a string without a known protocol throws
            // and falls to the GeoPackage lookup.
            new URL(href);
            return new Image(new ExternalUrl(href));
        } catch (Exception e) {
            if (gpkg != null) {
                // The symbol's URI is built by GeoPackageImageRetriever from the table and column
                // names given here and the href; without a GeoPackage the result is null.
                return new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(gpkg, "gpkgext_symbols", "symbol_id", "content_type", "symbol", href)));
            }
        }
        return null;
    }

    /**
     * Like parameters, but each value is flattened by expression and may be null for an empty
     * parameter.
     */
    private static Map<String, String> expressions(Element element) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Element child : XMLUtil.getChildElements(element, "*")) {
            String name = localName(child);
            if ("SvgParameter".equals(name) || "CssParameter".equals(name)) {
                result.put(child.getAttribute("name"), expression(child));
            }
        }
        return result;
    }

    /**
     * The Style form of a parameter value: a lone literal trimmed, a lone property as "[name]", and
     * a mix with its literals quoted as written, e.g. "'No. '[NUM]".
     */
    private static String expression(Element element) {
        if (element == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        boolean hasProperty = false;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Whitespace-only text is skipped, while other text keeps its spaces so they survive
            // inside the quotes added below.
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (!child.getNodeValue().trim().isEmpty()) {
                    parts.add(child.getNodeValue());
                }
            } else if (child instanceof Element) {
                if ("PropertyName".equals(localName((Element) child))) {
                    // Property names are trimmed and wrapped in brackets, and they set the flag
                    // that triggers quoting.
                    parts.add("[" + child.getTextContent().trim() + "]");
                    hasProperty = true;
                } else {
                    // Any other element, such as ogc:Literal or a function, contributes its
                    // trimmed text.
                    parts.add(child.getTextContent().trim());
                }
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        // A single part is returned trimmed and unquoted: a lone property gives "[NUM]", a lone
        // literal gives "red".
        if (parts.size() == 1) {
            return parts.get(0).trim();
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Literals are quoted only when a property is present: "No. " and [NUM] give "'No.
            // '[NUM]", while two literals "a" and "b" give "ab".
            sb.append(hasProperty && !part.startsWith("[") ? "'" + part + "'" : part);
        }
        return sb.toString();
    }

    // ----- Style to SE

    private static void writeGraphic(StringBuilder sb, Style style) {
        sb.append("<se:Graphic>");
        // A referenced image is preferred; failing that, a circle mark is drawn when a fill or
        // stroke colour exists, and otherwise the Graphic holds only its size, opacity, rotation
        // and displacement.
        if (style.getImageRefId() != null) {
            sb.append("<se:ExternalGraphic><se:OnlineResource xlink:type=\"simple\" xlink:href=\"").append(style.getImageRefId())
                    .append("\"/><se:Format>image/png</se:Format></se:ExternalGraphic>");
        } else if (style.getFillColor() != null || style.getStrokeColor() != null) {
            sb.append("<se:Mark><se:WellKnownName>circle</se:WellKnownName>");
            // The mark fill never carries a pattern reference.
            writeFill(sb, style.getFillColor(), style.getFillOpacity(), null);
            writeStroke(sb, style);
            sb.append("</se:Mark>");
        }
        element(sb, "Opacity", style.getImageOpacity());
        element(sb, "Size", style.getImageSize());
        element(sb, "Rotation", style.getRotation());
        writeDisplacement(sb, style);
        sb.append("</se:Graphic>");
    }

    private static void writeDisplacement(StringBuilder sb, Style style) {
        // Written when either axis is set; the missing axis is written as 0.
        if (style.getDeltaX() != null || style.getDeltaY() != null) {
            sb.append("<se:Displacement>");
            element(sb, "DisplacementX", style.getDeltaX() == null ? 0 : style.getDeltaX());
            element(sb, "DisplacementY", style.getDeltaY() == null ? 0 : style.getDeltaY());
            sb.append("</se:Displacement>");
        }
    }

    private static void writeStroke(StringBuilder sb, Style style) {
        StringBuilder inner = new StringBuilder();
        // The GraphicStroke is built before the SvgParameters, the order the SE schema gives
        // inside Stroke.
        if (style.getLinePatternRefId() != null) {
            inner.append("<se:GraphicStroke><se:Graphic><se:ExternalGraphic><se:OnlineResource xlink:type=\"simple\" xlink:href=\"")
                    .append(style.getLinePatternRefId()).append("\"/><se:Format>image/png</se:Format></se:ExternalGraphic></se:Graphic>");
            // InitialGap comes before Gap, following the SE GraphicStroke element order.
            element(inner, "InitialGap", style.getLinePatternOffset());
            element(inner, "Gap", style.getMarkerSpacing());
            inner.append("</se:GraphicStroke>");
        }
        parameter(inner, "stroke", style.getStrokeColor());
        parameter(inner, "stroke-width", style.getStrokeWeight());
        parameter(inner, "stroke-opacity", style.getStrokeOpacity());
        parameter(inner, "stroke-linejoin", style.getStrokeJoin());
        parameter(inner, "stroke-linecap", style.getStrokeCap());
        if (style.getDashPattern() != null) {
            StringBuilder dashes = new StringBuilder();
            // The dash values are joined by spaces as floats: {5, 3} is written "5.0 3.0".
            for (float dash : style.getDashPattern()) {
                dashes.append(dashes.length() > 0 ? " " : "").append(dash);
            }
            parameter(inner, "stroke-dasharray", dashes.toString());
        }
        // An empty Stroke element is not written when nothing was set.
        if (inner.length() > 0) {
            sb.append("<se:Stroke>").append(inner).append("</se:Stroke>");
        }
    }

    /**
     * Shared by the polygon fill, the point mark, the halo and the text; a null colour, opacity
     * and pattern together write nothing.
     */
    private static void writeFill(StringBuilder sb, String color, Double opacity, Long patternRefId) {
        StringBuilder inner = new StringBuilder();
        if (patternRefId != null) {
            inner.append("<se:GraphicFill><se:Graphic><se:ExternalGraphic><se:OnlineResource xlink:type=\"simple\" xlink:href=\"")
                    .append(patternRefId).append("\"/><se:Format>image/png</se:Format></se:ExternalGraphic></se:Graphic></se:GraphicFill>");
        }
        parameter(inner, "fill", color);
        parameter(inner, "fill-opacity", opacity);
        if (inner.length() > 0) {
            sb.append("<se:Fill>").append(inner).append("</se:Fill>");
        }
    }

    private static void writeText(StringBuilder sb, Style style) {
        // The label is converted by toContent: "'No. '[NUM]" becomes "No. " followed by an
        // ogc:PropertyName element holding NUM.
        sb.append("<se:TextSymbolizer><se:Label>").append(toContent(style.getLabelExpression())).append("</se:Label>");
        StringBuilder font = new StringBuilder();
        parameter(font, "font-family", style.getFontFamily());
        parameter(font, "font-size", style.getFontSize());
        if (style.getTextItalic() != null) {
            // The flags are stored as strings; only "true" in any case gives italic, and any other
            // value gives "normal".
            parameter(font, "font-style", Boolean.parseBoolean(style.getTextItalic()) ? "italic" : "normal");
        }
        if (style.getTextBold() != null) {
            parameter(font, "font-weight", Boolean.parseBoolean(style.getTextBold()) ? "bold" : "normal");
        }
        if (font.length() > 0) {
            sb.append("<se:Font>").append(font).append("</se:Font>");
        }
        // A line placement writes deltaY as PerpendicularOffset and a point placement writes the
        // displacement; any other placement writes no LabelPlacement.
        if ("line".equals(style.getTextPlacement())) {
            sb.append("<se:LabelPlacement><se:LinePlacement>");
            element(sb, "PerpendicularOffset", style.getDeltaY());
            sb.append("</se:LinePlacement></se:LabelPlacement>");
        } else if ("point".equals(style.getTextPlacement())) {
            sb.append("<se:LabelPlacement><se:PointPlacement>");
            writeDisplacement(sb, style);
            sb.append("</se:PointPlacement></se:LabelPlacement>");
        }
        // The halo is written when its radius or colour is set, with a fill that has no opacity.
        if (style.getHaloRadius() != null || style.getHaloColour() != null) {
            sb.append("<se:Halo>");
            element(sb, "Radius", style.getHaloRadius());
            writeFill(sb, style.getHaloColour(), null, null);
            sb.append("</se:Halo>");
        }
        writeFill(sb, style.getTextColor(), style.getTextOpacity(), null);
        sb.append("</se:TextSymbolizer>");
    }

    private static void parameter(StringBuilder sb, String name, Object value) {
        if (value != null) {
            // Null values are skipped; other values go through toString and toContent, so "[w]"
            // becomes a property reference and a Double 2 is written "2.0".
            sb.append("<se:SvgParameter name=\"").append(name).append("\">").append(toContent(value.toString())).append("</se:SvgParameter>");
        }
    }

    private static void element(StringBuilder sb, String name, Object value) {
        if (value != null) {
            // Same as parameter but writes a named SE element, also skipping null values.
            sb.append("<se:").append(name).append(">").append(toContent(value.toString())).append("</se:").append(name).append(">");
        }
    }

    /**
     * The mixed content of a Style value: "[name]" parts become ogc:PropertyName, quotes around
     * literals are dropped.
     */
    private static String toContent(String expression) {
        // Expects a non-null string; callers pass only values already checked for null.
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            int end;
            // A '[' with a later ']' becomes a property name; without a closing bracket the '[' is
            // copied as plain text.
            if (c == '[' && (end = expression.indexOf(']', i)) > i) {
                sb.append("<ogc:PropertyName>").append(escape(expression.substring(i + 1, end))).append("</ogc:PropertyName>");
                i = end + 1;
            } else if ((c == '\'' || c == '"') && (end = expression.indexOf(c, i + 1)) > i) {
                sb.append(escape(expression.substring(i + 1, end)));
                i = end + 1;
            } else {
                sb.append(escape(String.valueOf(c)));
                i++;
            }
        }
        return sb.toString();
    }

    private static String escape(String text) {
        // '&' is replaced first so that the ampersands of the entities added after it are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean draws(GeometryType geometryType, GeometryType... types) {
        // A null type matches every list, which lets callers read every symbolizer when the
        // geometry is unknown.
        if (geometryType == null) {
            return true;
        }
        for (GeometryType type : types) {
            if (type == geometryType) {
                return true;
            }
        }
        return false;
    }

    private static String localName(Element element) {
        // getLocalName is null for nodes built without namespace support; then the prefix is cut
        // from the node name, so "se:Rule" becomes "Rule".
        String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
        return name.contains(":") ? name.substring(name.indexOf(':') + 1) : name;
    }

    private static Double toDouble(String value) {
        // Null, blank and non-numeric values give null: " 2.5 " gives 2.5, while "[width]" gives
        // null.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
