/*
 * Converts an SE FeatureTypeStyle into the overlay Style and back, and reads its parts through the
 * SLD symbolizer classes. The SE string holds one rule with three symbolizers. The polygon
 * symbolizer's stroke width is a property reference. The point symbolizer's graphic refers to an
 * image by id. The text symbolizer mixes literal text with a property.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import net.dorroria.ccps.geopackage.SpatialiteGeometryParser.GeometryType;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.PolygonSymbolizer;
import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.xml.XMLUtil;

class SEStyleConverterTest {

    /**
     * stroke-width holds an ogc:PropertyName instead of a number, and the OnlineResource href of 7
     * is the image reference id.
     */
    private static final String SE = "<se:FeatureTypeStyle version=\"1.1.0\" xmlns:se=\"http://www.opengis.net/se\""
            + " xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><se:Rule>"
            + "<se:PolygonSymbolizer><se:Fill><se:SvgParameter name=\"fill\">#ff0000</se:SvgParameter>"
            + "<se:SvgParameter name=\"fill-opacity\">0.5</se:SvgParameter></se:Fill>"
            + "<se:Stroke><se:SvgParameter name=\"stroke\">#0000ff</se:SvgParameter><se:SvgParameter name=\"stroke-width\">"
            + "<ogc:PropertyName>WIDTH</ogc:PropertyName></se:SvgParameter></se:Stroke></se:PolygonSymbolizer>"
            + "<se:PointSymbolizer><se:Graphic><se:ExternalGraphic><se:OnlineResource xlink:href=\"7\"/></se:ExternalGraphic>"
            + "</se:Graphic></se:PointSymbolizer>"
            + "<se:TextSymbolizer><se:Label>No. <ogc:PropertyName>NUM</ogc:PropertyName></se:Label></se:TextSymbolizer>"
            + "</se:Rule></se:FeatureTypeStyle>";

    @BeforeAll
    static void setUp() {
        LoggerFactory.IMPL = new Log4JLogger();
    }

    @Test
    void seDocumentBecomesStyleAndStyleWritesBack() {
        // The geometry type decides which symbolizers apply; the third argument is passed as null.
        Style style = SEStyleConverter.convert(SE, GeometryType.POLYGON, null);
        assertEquals("#ff0000", style.getFillColor());
        assertEquals(0.5, style.getFillOpacity());
        assertEquals("#0000ff", style.getStrokeColor());
        // Mixed label content becomes a quoted literal followed by the property name in square
        // brackets.
        assertEquals("'No. '[NUM]", style.getLabelExpression());
        // The point symbolizer does not draw polygons.
        assertNull(style.getImageRefId());
        // For a point geometry the point symbolizer applies, and its href becomes the Long 7.
        assertEquals(Long.valueOf(7), SEStyleConverter.convert(SE, GeometryType.POINT, null).getImageRefId());

        // The stroke weight came from a property reference, so a literal 2.5 is set before writing
        // back.
        style.setStrokeWeight(2.5);
        // The style is written out as SE text and parsed again; the round trip must keep fill,
        // stroke, weight and label.
        Style back = SEStyleConverter.convert(SEStyleConverter.convert(style, GeometryType.POLYGON), GeometryType.POLYGON, null);
        assertEquals(style.getFillColor(), back.getFillColor());
        assertEquals(style.getFillOpacity(), back.getFillOpacity());
        assertEquals(style.getStrokeColor(), back.getStrokeColor());
        assertEquals(2.5, back.getStrokeWeight());
        assertEquals(style.getLabelExpression(), back.getLabelExpression());
    }

    @Test
    void symbolizerModelKeepsPropertyReferences() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The parser is namespace-aware because every element carries the se or ogc prefix; the
        // first Rule child of the root is used.
        Element rule = XMLUtil.getFirstChild(factory.newDocumentBuilder().parse(new InputSource(new StringReader(SE))).getDocumentElement(), "Rule");
        // Property names come out in document order: WIDTH from the stroke before NUM from the
        // label.
        assertEquals(Arrays.asList("WIDTH", "NUM"), Arrays.asList(SEStyleConverter.getProperties(rule).toArray()));

        PolygonSymbolizer symbolizer = new PolygonSymbolizer(XMLUtil.getFirstChild(rule, "PolygonSymbolizer"));
        assertEquals("#ff0000", symbolizer.getFill().getParamaters().get("fill").getValue(0, null));
        // A parameter that holds only a property reference reads as null when no feature data is
        // given.
        assertNull(symbolizer.getStroke().getParamaters().get("stroke-width").getValue(0, null));
    }
}
