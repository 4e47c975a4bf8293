/*
 * Turns an SLD (Styled Layer Descriptor) XML string into vector styles that the map overlay can
 * use. The public parse methods build a namespace-aware DOM and read the style title. getLayers
 * then groups the rules of each NamedLayer by layer name. getStyles and getStyle turn every Rule
 * into a FeatureTypeStyle with zoom limits, a filter expression and symbolizers. Filters become
 * ComparisonFilter and CombiningFilter trees. Any failure in reading the XML surfaces as a
 * MapBoxStyleException. The overloads return one-element containers so they match the shape used
 * for other style formats.
 */
package net.dorroria.ccps.geopackage.style.sld;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dorroria.ccps.geopackage.context.GeoPackageContextStyle;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.filter.CombiningFilter;
import net.dorroria.ccps.geopackage.style.mbstyle.filter.ComparisonFilter;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.FeatureTypeStyle;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.LineSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.PointSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.PolygonSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.RasterSymbolizer;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.TextSymbolizer;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SEStyleConverter;
import net.dorroria.ccps.parser.DOMUtil;
import net.dorroria.ccps.xml.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SLDStyleParser {

    private static final Logger LOG = LoggerFactory.getLogger();


    /**
     * Convenience overload that uses "Default" as the style name, kept only when the XML carries
     * no usable title.
     */
    public static List<VectorStylePackage> parse(final String sldStyle) throws MapBoxStyleException {
        return parse("Default", sldStyle);
    }

    /**
     * Always returns a list with exactly one SLDStyle, or throws. The name argument is the
     * fallback name and also appears in error messages.
     */
    public static List<VectorStylePackage> parse(final String name, final String sldStyle) throws MapBoxStyleException {
        final List<VectorStylePackage> styles = new ArrayList<>();
        final SLDStyle style = new SLDStyle(name);
        final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because later steps read getLocalName() to match elements
        // such as "sld:Rule" regardless of prefix.
        docFactory.setNamespaceAware(true);
        docFactory.setExpandEntityReferences(false);
        // These features turn off external entities and external DTD loading when the parser
        // supports them. A parser that rejects a feature simply keeps its default behaviour.
        try {
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // not every parser supports these features
        }
        // Everything in this block, including the empty-layer exception thrown below, is caught by
        // the catch further down, logged, and rethrown wrapped in a new MapBoxStyleException.
        try {
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final InputSource is = new InputSource(new StringReader(sldStyle));
            final Document styleDoc = docBuilder.parse(is);
            final Element root = styleDoc.getDocumentElement();
            // The root's Title wins, then its Name. For example, a root with no Title but with
            // Name "roads" yields "roads".
            String title = getTitle(root);
            final List<Element> layers = XMLUtil.getChildElements(root, "NamedLayer");
            if (layers.isEmpty()) {
                LOG.error(SLDStyleParser.class, "No style layers available for the SLD style : " + name);
                throw new MapBoxStyleException("No style layers available for the SLD style : " + name);
            }
            // Only with a single NamedLayer and no root title is the UserStyle title or name used,
            // because with several layers no single UserStyle can name the whole style.
            if (layers.size() == 1 && title == null) {
                Element styleElement = XMLUtil.getFirstNodeElement(layers.get(0), "UserStyle");
                title = getTitle(styleElement);
            }
            if (title != null) {
                style.setName(title);
            }
            // The layers map keeps document order, so drawing order follows the order of the
            // NamedLayers in the XML.
            style.setLayers(getLayers(layers));
        } catch (Exception e) {
            LOG.error(SLDStyleParser.class, e.getMessage(), e);
            throw new MapBoxStyleException("Unable to parse SLD style : " + name, e);
        }
        styles.add(style);
        return styles;
    }

    /**
     * Prefers a Title element and falls back to Name. It returns null when neither is found, which
     * callers treat as "keep the current name".
     */
    private static String getTitle(final Element root) {
        String title = XMLUtil.getFirstNodeValue(root, "Title");
        if (title == null) {
            title = XMLUtil.getFirstNodeValue(root, "Name");
        }
        return title;
    }

    /**
     * Builds a map from layer name to all styles for that layer, with one style per Rule. Two
     * NamedLayers that share a name are merged into one list in document order, not overwritten.
     */
    private static LinkedHashMap<String, List<VectorStyle>> getLayers(final List<Element> layerElements) {
        final LinkedHashMap<String, List<VectorStyle>> layers = new LinkedHashMap<>();
        for (Element layer : layerElements) {
            final String layerName = XMLUtil.getFirstNodeValue(layer, "Name");
            // A NamedLayer without a Name is logged and skipped entirely, because the name is the
            // map key.
            if (layerName == null) {
                LOG.error(SLDStyleParser.class, "NamedLayer found with no layer name. Skipping");
            } else {
                // The entry is created before any styles are read, so a named layer whose
                // UserStyle holds no FeatureTypeStyle still appears, with an empty list.
                if (!layers.containsKey(layerName)) {
                    layers.put(layerName, new ArrayList<>());
                }
                final Element styleElement = XMLUtil.getFirstNodeElement(layer, "UserStyle");
                List<Element> featureTypeStyleElements;
                // Only the first UserStyle is read. Without one, FeatureTypeStyle elements placed
                // directly under the NamedLayer are accepted, and the missing-style error is
                // logged only when those are absent too.
                if (styleElement != null) {
                    featureTypeStyleElements = XMLUtil.getChildElements(styleElement, "FeatureTypeStyle");
                } else {
                    featureTypeStyleElements = XMLUtil.getChildElements(layer, "FeatureTypeStyle");
                    if (featureTypeStyleElements.isEmpty()) {
                        LOG.error(SLDStyleParser.class, "NamedLayer " + layerName + " found with no user style. Skipping");
                    }
                }
                if (!featureTypeStyleElements.isEmpty()) {
                    for (Element featureTypeStyle : featureTypeStyleElements) {
                        layers.get(layerName).addAll(getStyles(layerName, featureTypeStyle));
                    }
                }
            }
        }
        return layers;
    }

    /**
     * Produces one VectorStyle per Rule, in order. The FeatureTypeStyle's FeatureTypeName is
     * shared by all of its rules.
     */
    private static List<VectorStyle> getStyles(final String layerName, final Element featureTypeStyleElement) {
        final List<VectorStyle> styles = new ArrayList<>();
        final List<Element> ruleElements = XMLUtil.getChildElements(featureTypeStyleElement, "Rule");
        final String featureTypeName = XMLUtil.getFirstNodeValue(featureTypeStyleElement, "FeatureTypeName");
        for (Element ruleElement : ruleElements) {
            styles.add(getStyle(layerName, ruleElement, featureTypeName));
        }
        return styles;
    }

    /**
     * Builds one FeatureTypeStyle from a Rule. The title comes from Title or else Name, exactly as
     * in getTitle.
     */
    private static VectorStyle getStyle(final String layerName, final Element ruleElement, final String featureTypeName) {
        final FeatureTypeStyle style = new FeatureTypeStyle(layerName, XMLUtil.getFirstNodeValue(ruleElement, "Title"));
        if (style.getTitle() == null) {
            style.setTitle(XMLUtil.getFirstNodeValue(ruleElement, "Name"));
        }
        // The scale denominators are stored unchanged as min and max zoom, with no conversion
        // here. A missing value leaves the FeatureTypeStyle default untouched.
        final Double minZoom = XMLUtil.getFirstNodeDoubleValue(ruleElement, "MinScaleDenominator");
        final Double maxZoom = XMLUtil.getFirstNodeDoubleValue(ruleElement, "MaxScaleDenominator");
        if (minZoom != null) {
            style.setMinZoom(minZoom);
        }
        if (maxZoom != null) {
            style.setMaxZoom(maxZoom);
        }
        // A Rule without a Filter element gets a null expression.
        style.setExpression(getFilterExpression(XMLUtil.getFirstNodeElement(ruleElement, "Filter")));
        // When the FeatureTypeStyle has no FeatureTypeName, the layer name stands in as the
        // feature type.
        style.setFeatureTypeName(featureTypeName == null ? layerName : featureTypeName);
        style.setReferencedAttributes(getReferencedProperties(ruleElement));
        // Every child element is scanned. Children that are not symbolizers, such as Name, Title
        // or Filter, fall through the chain below and are ignored.
        List<Element> symbolizerElements = XMLUtil.getChildElements(ruleElement, "*");
        for (Element symbolizerElement : symbolizerElements) {
            // The local name is null when a node was created without namespace support, so the
            // qualified node name is used instead.
            final String symbolizerType = symbolizerElement.getLocalName() != null ? symbolizerElement.getLocalName() : symbolizerElement.getNodeName();
            if ("PointSymbolizer".equalsIgnoreCase(symbolizerType)) {
                style.getSymbolizers().add(new PointSymbolizer(symbolizerElement));
            } else if ("LineSymbolizer".equalsIgnoreCase(symbolizerType)) {
                style.getSymbolizers().add(new LineSymbolizer(symbolizerElement));
            } else if ("PolygonSymbolizer".equalsIgnoreCase(symbolizerType)) {
                style.getSymbolizers().add(new PolygonSymbolizer(symbolizerElement));
            } else if ("TextSymbolizer".equalsIgnoreCase(symbolizerType)) {
                style.getSymbolizers().add(new TextSymbolizer(symbolizerElement));
            } else if ("RasterSymbolizer".equalsIgnoreCase(symbolizerType)) {
                style.getSymbolizers().add(new RasterSymbolizer(symbolizerElement));
            }
        }
        return style;
    }

    private static Set<String> getReferencedProperties(final Element ruleElement) {
        return SEStyleConverter.getProperties(ruleElement);
    }

    /**
     * Only the first supported child of the Filter becomes the expression, and the return exits
     * the loop. Unsupported children before it are printed and skipped. With no supported child,
     * or no Filter at all, the result is null.
     */
    private static VectorStyleExpression getFilterExpression(final Element filterNode) {
        if (filterNode != null) {
            final List<Element> nodes = XMLUtil.getChildElements(filterNode, "*");
            for (Element node : nodes) {
                final String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                if ("PropertyIsEqualTo".equalsIgnoreCase(name)) {
                    return handlePropertyFilter("==", node);
                } else if ("PropertyIsNotEqualTo".equalsIgnoreCase(name)) {
                    return handlePropertyFilter("!=", node);
                } else if ("PropertyIsLessThan".equalsIgnoreCase(name)) {
                    return handlePropertyFilter("<", node);
                } else if ("PropertyIsGreaterThan".equalsIgnoreCase(name)) {
                    return handlePropertyFilter(">", node);
                } else if ("PropertyIsLessThanOrEqualTo".equalsIgnoreCase(name)) {
                    return handlePropertyFilter("<=", node);
                } else if ("PropertyIsGreaterThanOrEqualTo".equalsIgnoreCase(name)) {
                    return handlePropertyFilter(">=", node);
                } else if ("PropertyIsBetween".equalsIgnoreCase(name)) {
                    // A between test is encoded with the combined operator ">=<=" and two values,
                    // lower then upper.
                    return handleBetweenPropertyFilter(">=<=", node);
                } else if ("And".equalsIgnoreCase(name)) {
                    return handleCombiningFilter("all", node);
                } else if ("Or".equalsIgnoreCase(name)) {
                    return handleCombiningFilter("any", node);
                } else {
                    System.out.println("Unsupported Filter Type : " + name);
                }
            }
        }
        return null;
    }

    /**
     * The values list always has two entries, lower and upper Literal text, so for example 10 and
     * 20 give [10, 20]. The strings are not converted to numbers, and no function name is given.
     */
    private static VectorStyleExpression handleBetweenPropertyFilter(String operator, Element node) {
        final String propertyName = XMLUtil.getFirstNodeValue(node, "PropertyName");
        final Element lower = XMLUtil.getFirstNodeElement(node, "LowerBoundary");
        final Element upper = XMLUtil.getFirstNodeElement(node, "UpperBoundary");
        final List<Object> values = new ArrayList<>();
        values.add(XMLUtil.getFirstNodeValue(lower, "Literal"));
        values.add(XMLUtil.getFirstNodeValue(upper, "Literal"));
        return new ComparisonFilter(operator, propertyName, values, null);
    }

    /**
     * Recursively builds a CombiningFilter from every supported child in order, so nested And/Or
     * elements become nested "all"/"any" filters. Unsupported children are printed and left out of
     * the list.
     */
    private static VectorStyleExpression handleCombiningFilter(String operator, Element filterNode) {
        final List<VectorStyleExpression> filters = new ArrayList<>();
        final List<Element> nodes = XMLUtil.getChildElements(filterNode, "*");
        for (Element node : nodes) {
            final String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
            if ("PropertyIsEqualTo".equalsIgnoreCase(name)) {
                filters.add(handlePropertyFilter("==", node));
            } else if ("PropertyIsNotEqualTo".equalsIgnoreCase(name)) {
                filters.add(handlePropertyFilter("!=", node));
            } else if ("PropertyIsLessThan".equalsIgnoreCase(name)) {
                filters.add(handlePropertyFilter("<", node));
            } else if ("PropertyIsGreaterThan".equalsIgnoreCase(name)) {
                filters.add(handlePropertyFilter(">", node));
            } else if ("PropertyIsLessThanOrEqualTo".equalsIgnoreCase(name)) {
                filters.add(handlePropertyFilter("<=", node));
            } else if ("PropertyIsGreaterThanOrEqualTo".equalsIgnoreCase(name)) {
                filters.add(handlePropertyFilter(">=", node));
            } else if ("PropertyIsBetween".equalsIgnoreCase(name)) {
                filters.add(handleBetweenPropertyFilter(">=<=", node));
            } else if ("And".equalsIgnoreCase(name)) {
                filters.add(handleCombiningFilter("all", node));
            } else if ("Or".equalsIgnoreCase(name)) {
                filters.add(handleCombiningFilter("any", node));
            } else if ("not".equalsIgnoreCase(name)) {
                filters.add(handleCombiningFilter("not", node));
            } else {
                System.out.println("Unsupported Filter Type : " + name);
            }
        }
        return new CombiningFilter(operator, filters);
    }

    /**
     * Builds a single comparison on PropertyName. The values normally hold the one Literal text,
     * which may be null.
     */
    private static VectorStyleExpression handlePropertyFilter(String operator, Element node) {
        final String propertyName = XMLUtil.getFirstNodeValue(node, "PropertyName");
        final String literalValue = XMLUtil.getFirstNodeValue(node, "Literal");
        final List<Object> values = new ArrayList<>();
        final Element function = XMLUtil.getFirstNodeElement(node, "Function");
        String functionName = null;
        if (function != null) {
            functionName = function.getAttribute("name");
            // For a Function named "in", each Literal child of the function becomes one value. For
            // example, Literals A, B and C give [A, B, C]. The function name travels with the
            // filter so it can be evaluated as membership.
            if ("in".equals(functionName)) {
                for (Element literal : DOMUtil.getChildElements(function, "Literal")) {
                    values.add(literal.getTextContent());
                }
            } else {
                values.add(literalValue);
            }
        } else {
            values.add(literalValue);
        }
        return new ComparisonFilter(operator, propertyName, values, functionName);
    }

    /**
     * Parses a GeoPackage context style. A random UUID serves as the fallback name, so the result
     * is usable even when the sheet has no title. The entry is keyed by the context style's title,
     * or its style value when the title is null, followed by the SLD suffix.
     */
    public static LinkedHashMap<String, VectorStylePackage> parse(GeoPackageContextStyle style) throws MapBoxStyleException {
        final LinkedHashMap<String, VectorStylePackage> styles = new LinkedHashMap<>();
        List<VectorStylePackage> mbStyles = SLDStyleParser.parse(UUID.randomUUID().toString(), new String(style.getStyleSheet()));
        // parse(String, String) always returns one element or throws, so this guard only protects
        // against an empty list. The single package is taken as the value.
        if (!mbStyles.isEmpty()) {
            styles.put((style.getTitle() == null ? style.getStyle() : style.getTitle()) + SLDStyle.getStyleSuffix(), mbStyles.get(0));
        }
        return styles;
    }

}
