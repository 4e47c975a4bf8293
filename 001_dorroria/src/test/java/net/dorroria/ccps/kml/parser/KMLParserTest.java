/*
 * Parses a KML string from a byte stream and checks the resulting object model. It covers the
 * document name, a folder's placemarks with their description, style URL, point coordinates and
 * extended schema data, and style resolution through a style map. The second test checks the fill
 * default of a polygon style when the KML omits the fill element.
 */
package net.dorroria.ccps.kml.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.dorroria.ccps.kml.obj.Document;
import net.dorroria.ccps.kml.obj.Kml;
import net.dorroria.ccps.kml.obj.Placemark;
import net.dorroria.ccps.kml.obj.SimpleData;
import net.dorroria.ccps.kml.obj.Style;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

class KMLParserTest {

    /**
     * One document covers every parsed part. The StyleMap lists its normal pair second and pads
     * that key and URL with spaces, and its highlight pair points at an id that no style in the
     * string defines.
     */
    private static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Roads</name>"
            + "<Style id=\"line\"><LineStyle><color>ff0000ff</color><width>2.5</width></LineStyle>"
            + "<PolyStyle><color>7f00ff00</color><fill>0</fill></PolyStyle>"
            + "<IconStyle><scale>1.5</scale><hotSpot x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"pixels\"/></IconStyle></Style>"
            + "<StyleMap id=\"pair\"><Pair><key>highlight</key><styleUrl>#other</styleUrl></Pair>"
            + "<Pair><key> normal </key><styleUrl> #line </styleUrl></Pair></StyleMap>"
            + "<Schema id=\"s1\" name=\"Road\"><SimpleField name=\"kind\" type=\"string\"/></Schema>"
            + "<Folder><name>Main</name><Placemark><name>A1</name><description>Motorway</description>"
            + "<styleUrl>#pair</styleUrl><ExtendedData><SchemaData schemaUrl=\"#s1\">"
            + "<SimpleData name=\"kind\">motorway</SimpleData></SchemaData></ExtendedData>"
            + "<Point><coordinates>10.5,20.25,0</coordinates></Point></Placemark></Folder>"
            + "</Document></kml>";

    @Test
    void parsesDocumentIntoModel() {
        Kml kml = KMLParser.parseKML(new ByteArrayInputStream(KML.getBytes(StandardCharsets.UTF_8)));

        Document doc = kml.getDocuments().get(0);
        assertEquals("Roads", doc.getName());

        // Placemarks are collected by folder name; the result holds the single placemark inside
        // Main.
        List<Placemark> placemarks = doc.getAllFolderPlacemarksRecursive("Main");
        assertEquals(1, placemarks.size());
        Placemark placemark = placemarks.get(0);
        assertEquals("A1", placemark.getName());
        assertEquals("Motorway", placemark.getDescription());
        // The placemark keeps its styleUrl as written, hash included, even though the map resolves
        // to another style.
        assertEquals("#pair", placemark.getStyleUrl());
        // KML lists coordinates as longitude, latitude, altitude, so x is 10.5 and y is 20.25, and
        // the trailing 0 is dropped from the check.
        Point point = (Point) placemark.getGeometry();
        assertEquals(10.5, point.getX(), 1e-9);
        assertEquals(20.25, point.getY(), 1e-9);
        SimpleData data = placemark.getExtendedData().getSchemaDatas().get(0).getSimpleDatas().get(0);
        assertEquals("kind", data.getName());
        assertEquals("motorway", data.getValue());

        // The style map resolves through its "normal" pair, whatever its position, to the shared style.
        Style style = doc.getStyle("pair");
        // assertSame demands that the map resolve to the very Style object registered under line,
        // not to a copy.
        assertSame(doc.getStyle("line"), style);
        assertEquals(2.5, style.getLineStyle().getWidth(), 1e-9);
        assertEquals("ff0000ff", style.getLineStyle().getColor());
        // A fill of 0 in the PolyStyle comes back as false.
        assertFalse(style.getPolyStyle().isFill());
        assertEquals(1.5, style.getIconStyle().getScale(), 1e-9);
    }

    @Test
    void polygonsFillUnlessTheStyleSaysOtherwise() {
        // The PolyStyle has a colour but no fill element, and the kml element has no namespace.
        String kml = "<kml><Document><Style id=\"s\"><PolyStyle><color>7f00ff00</color></PolyStyle></Style></Document></kml>";
        Style style = KMLParser.parseKML(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)))
                .getDocuments().get(0).getStyle("s");
        // With no fill element, fill defaults to true.
        assertTrue(style.getPolyStyle().isFill());
    }
}
