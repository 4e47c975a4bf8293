/*
 * Builds Point and LineString geometries from GML DOM elements. parseGeometry picks the element,
 * reads its id and dispatches on its local name. getPoint and getLineString resolve the spatial
 * reference system and turn coordinate text into Point objects, either through getPointFromPos or
 * through an inline loop over a flat list.
 */
package net.dorroria.ccps.gml;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.gml.navigation.GMLParseException;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.parser.DOMUtil;

import org.w3c.dom.Element;

public class GMLParser {

    public static Geometry parseGeometry(Element geometryElement) throws GMLParseException {
        return parseGeometry(geometryElement, true);
    }

    public static Geometry parseGeometry(Element geometryElement, boolean getNextChild) throws GMLParseException {
        // With getNextChild true the argument is a wrapper and the geometry is its child element;
        // with false the argument is the geometry itself. A null element leads to a null return.
        Element geometry = getNextChild ? DOMUtil.getNextChildElement(geometryElement) : geometryElement;
        if (geometry != null) {
            String id = geometry.getAttribute("gml:id");
            // DOM getAttribute returns an empty string for an absent attribute, so the ns:id
            // fallback is tried whenever gml:id is missing.
            if (id == null || id.isEmpty()) {
                id = geometry.getAttribute("ns:id");
            }
            Geometry geom = null;
            String name = geometry.getLocalName();
            // Names match case-insensitively; anything other than Point or LineString throws
            // GMLParseException.
            if ("Point".equalsIgnoreCase(name)) {
                geom = getPoint(geometry);
            } else if ("LineString".equalsIgnoreCase(name)) {
                geom = getLineString(geometry);
            } else {
                throw new GMLParseException("Unknown geometry of type : " + name);
            }
            geom.setId(id);
            return geom;
        }
        return null;
    }

    private static Geometry getLineString(Element geometry) {
        List<Element> posList = DOMUtil.getElements(geometry, "pos");
        List<Point> points = new ArrayList<>();
        SRS srs = SRS.EPSG3857;
        String srsName = geometry.getAttribute("srsName");
        // srsName must equal an SRS constant name exactly, because valueOf throws
        // IllegalArgumentException otherwise; without the attribute EPSG3857 is used.
        if (srsName != null && !srsName.isEmpty()) {
            srs = SRS.valueOf(srsName);
        }
        if (posList != null && !posList.isEmpty()) {
            //Each point is in its own pos element
            for (Element pos : posList) {
                points.add(getPointFromPos(pos, srs));
            }
        } else {
            // Without pos children the coordinates come from one posList, read in groups of
            // srsDimension values (default 3). For "1 2 3 4 5 6", dimension 3 gives points (1,2,3)
            // and (4,5,6), while dimension 2 gives three points with NaN as z.
            Element posListElement = DOMUtil.getFirstElement(geometry, "posList");
            int srsDimension = 3;
            String positions = posListElement.getTextContent().trim();
            String[] positionsArray = positions.split(" ");
            String srsDimensionValue = geometry.getAttribute("srsDimension");
            if (srsDimensionValue != null && !srsDimensionValue.isEmpty()) {
                srsDimension = Integer.valueOf(srsDimensionValue);
            }
            for (int i = 0; i < positionsArray.length; i += srsDimension) {
                points.add(new Point(srs, Double.valueOf(positionsArray[i]), Double.valueOf(positionsArray[i + 1]),
                        srsDimension > 2 ? Double.valueOf(positionsArray[i + 2]) : Double.NaN));
            }
        }
        return new LineString(srs, points);
    }

    private static Geometry getPoint(Element geometry) {
        Element posListElement = DOMUtil.getFirstElement(geometry, "pos");
        String srsName = geometry.getAttribute("srsName");
        SRS srs = SRS.EPSG3857;
        if (srsName != null && !srsName.isEmpty()) {
            srs = SRS.valueOf(srsName);
        }
        return getPointFromPos(posListElement, srs);
    }

    private static Point getPointFromPos(Element posListElement, SRS srs) {
        String positions = posListElement.getTextContent();
        if (positions != null) {
            String[] pointArray = positions.trim().split(" ");
            int length = pointArray.length;

            // Only the first three space-separated values are used; a two-value position gets NaN
            // as its third coordinate.
            return new Point(srs, Double.valueOf(pointArray[0]), Double.valueOf(pointArray[1]),
                    length > 2 ? Double.valueOf(pointArray[2]) : Double.NaN);
        }
        return null;
    }
}
