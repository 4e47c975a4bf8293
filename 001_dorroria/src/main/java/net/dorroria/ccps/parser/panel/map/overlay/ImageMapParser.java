/*
 * Turns an HTML-style image map string, a map element with area children, into an ImageMap. Each
 * area gets an id, title text, a screen-pixel geometry built from its shape and coords, and an
 * href, which may be taken from a window.open call in onClick. Any exception stops the scan and is
 * logged, and the map is returned with the areas added before the failure. Null input, or a string
 * with no named map element, gives null.
 */
package net.dorroria.ccps.parser.panel.map.overlay;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ImageMap;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;
import net.dorroria.ccps.xml.XMLUtil;

public class ImageMapParser {

    private static final Logger LOG = LoggerFactory.getLogger();

    private static final String MAP_ELEMENT = "map";
    private static final String AREA_ELEMENT = "area";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String ID_ATTRIBUTE = "id";
    private static final String SHAPE_ATTRIBUTE = "shape";
    private static final String COORDS_ATTRIBUTE = "coords";
    private static final String HREF_ATTRIBUTE = "href";
    private static final String ONCLICK_ATTRIBUTE = "onClick";
    private static final String TITLE_ATTRIBUTE = "title";

    /**
     * Matched against the upper-cased shape attribute. DEFAULT yields no geometry.
     */
    private enum Shape {

        DEFAULT, RECT, CIRCLE, POLY;
    }

    public static ImageMap parse(String imageMapXml) {

        ImageMap imageMap = null;
        if (imageMapXml != null) {
            try {
                XmlPullParser xmlParser = XmlPullParserFactory.getXmlPullParser(new StringReader(imageMapXml));
                // 1 = end of document, 2 = start tag
                for (int eventType = xmlParser.getEventType(); eventType != 1; eventType = xmlParser.next()) {

                    // A map element without a name leaves imageMap null, so its areas are skipped.
                    // A later named map replaces the earlier one.
                    if (eventType == 2) {
                        if (MAP_ELEMENT.equals(xmlParser.getName())) {
                            // Get the 'name' attribute from the 'map' element and store it in the map
                            int index = Util.getAttributeIndex(xmlParser, NAME_ATTRIBUTE);
                            if (index >= 0) {
                                imageMap = new ImageMap(xmlParser.getAttributeValue(index));
                            }

                        } else if (AREA_ELEMENT.equals(xmlParser.getName()) && imageMap != null) {
                            ImageMap.Area area = new ImageMap.Area();

                            // Get the 'id' attribute from the 'area' element and store it in the area
                            int index = Util.getAttributeIndex(xmlParser, ID_ATTRIBUTE);
                            if (index >= 0) {
                                area.setId(XMLUtil.unescapeXml(xmlParser.getAttributeValue(index)));
                            }

                            // Get the 'title' attribute from the 'area' element and store it in the area
                            index = Util.getAttributeIndex(xmlParser, TITLE_ATTRIBUTE);
                            if (index >= 0) {
                                // The title is XML-unescaped first, then transformHTML turns <br>
                                // into line breaks.
                                area.setText(transformHTML(XMLUtil.unescapeXml(xmlParser.getAttributeValue(index))));
                            }

                            // Get the 'shape' and 'coords' attributes from the 'area' element and store them in the area
                            //  Translate the 'shape' and 'coords' into a geometry
                            int shapeIndex = Util.getAttributeIndex(xmlParser, SHAPE_ATTRIBUTE);
                            int coordsIndex = Util.getAttributeIndex(xmlParser, COORDS_ATTRIBUTE);
                            // Geometry needs both attributes; an area with only one of them keeps
                            // no geometry.
                            if (shapeIndex >= 0 && coordsIndex >= 0) {
                                String shape = xmlParser.getAttributeValue(shapeIndex);
                                String coords = xmlParser.getAttributeValue(coordsIndex);

                                // An unknown shape such as "circ" makes valueOf throw. The catch
                                // below then ends the whole parse, and this area is never added.
                                area.setGeometry(shapeToGeometry(Shape.valueOf(shape.toUpperCase()), coords));
                            }

                            // Get the 'href' and 'onClick' attributes from the 'area' element and store them in the area
                            int hrefIndex = Util.getAttributeIndex(xmlParser, HREF_ATTRIBUTE);
                            int onclickIndex = Util.getAttributeIndex(xmlParser, ONCLICK_ATTRIBUTE);
                            // Only href is required. onClick is read when present and used only to
                            // resolve javascript hrefs.
                            if (hrefIndex >= 0 && hrefIndex >= 0) {
                                String onClick = null;
                                String href = xmlParser.getAttributeValue(hrefIndex);
                                if (onclickIndex >= 0 && onclickIndex >= 0) {
                                    onClick = xmlParser.getAttributeValue(onclickIndex);
                                }

                                area.setHref(parseHref(href, onClick));
                            }

                            // Store the area with the image map
                            imageMap.getAreas().add(area);
                        }
                    }
                }
            } catch (Exception e) {
                // Logs the failure and falls through to return whatever was built.
                LOG.error(ImageMapParser.class, "Faile to parse imageMapXml: " + imageMapXml, e);
            }
        }

        return imageMap;
    }

    private static Geometry shapeToGeometry(Shape shape, String coords) {

        // Splitting only on commas leaves spaces around values, which parsePoint trims.
        String[] ptStrs = coords != null ? coords.split(",") : null;
        switch (shape) {
            case POLY:
                List<Point> points = parsePoints(ptStrs);
                // The polygon has no inner rings. parsePoints may return null or a partial list.
                return new Polygon(SRS.SCREEN_PIXELS, new LinearRing(SRS.SCREEN_PIXELS, points), null);
            case RECT:
                if (ptStrs == null) {
                    return null;
                }
                // Rect coords are x1,y1,x2,y2. For "10,20,30,40", ul=(10,20) and lr=(30,40),
                // giving ll=(10,40) and ur=(30,20). Fewer than four values throws, and parse
                // catches it.
                Point ul = parsePoint(ptStrs[0], ptStrs[1]);
                Point lr = parsePoint(ptStrs[2], ptStrs[3]);
                Point ll = new Point(SRS.SCREEN_PIXELS, ul.getX(), lr.getY());
                Point ur = new Point(SRS.SCREEN_PIXELS, lr.getX(), ul.getY());
                return new Envelope(SRS.SCREEN_PIXELS, ll, ur);
            case CIRCLE:
                if (ptStrs == null) {
                    return null;
                }
                // Circle coords are centre x, centre y, radius. A missing value throws out of
                // range.
                return new Circle(SRS.SCREEN_PIXELS, parsePoint(ptStrs[0], ptStrs[1]), Double.parseDouble(ptStrs[2]));
        }

        // Reached for DEFAULT, giving the area no geometry.
        return null;
    }

    private static List<Point> parsePoints(String[] ptStrs) {

        if (ptStrs == null || ptStrs.length == 0) {
            return null;
        }

        // Values are read as x,y pairs, so the list holds about half as many points as strings.
        List<Point> pts = new ArrayList<>(ptStrs.length / 2);
        try {
            // With an odd count the last pair runs out of range. For "1,2,3" the exception is
            // caught and the list keeps just (1,2).
            for (int i = 0; i < ptStrs.length; i += 2) {
                pts.add(parsePoint(ptStrs[i], ptStrs[i + 1]));
            }
        } catch (Exception e) {
            System.out.println();
        }

        return pts;
    }

    private static Point parsePoint(String x, String y) {
        return new Point(SRS.SCREEN_PIXELS, Double.parseDouble(x.trim()), Double.parseDouble(y.trim()));
    }

    private static String parseHref(String href, String onclick) {
        try {
            // An href with no "javascript" in it is used as-is, whatever onClick says.
            if (!href.contains("javascript")) {
                return href;
            }
            if (onclick != null && onclick.startsWith("javascript:window.open('")) {
                // Takes the first single-quoted argument. For
                // javascript:window.open('page.html','w'), the text after the first quote is
                // page.html','w'), and cutting at the next quote leaves page.html.
                String str = onclick.substring(onclick.indexOf('\'') + 1);
                str = str.substring(0, str.indexOf('\''));
                return str;
            }
        } catch (Exception e) {
            LOG.error(ImageMapParser.class, "Faile to parse href: " + href + " onclick: " + onclick, e);
        }
        // Falls back to the raw href when onClick is absent, has another form or cannot be parsed.
        return href;
    }

    private static String transformHTML(String html) {
        // A <br> with any whitespace around it becomes a newline, so "a <br> b" gives "a\nb".
        // Backslash-escaped single quotes are then unescaped.
        return html.replaceAll("\\s*\\<br\\>\\s*", "\n").replace("\\\'", "\'");
    }
}
