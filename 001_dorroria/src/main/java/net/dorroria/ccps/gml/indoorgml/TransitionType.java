/*
 * Reads a transition element once, at construction. Each direct child is matched by its local
 * name, so namespace prefixes do not matter: connects children are collected, the weight text
 * becomes a double, and the geometry is kept only if it parses to a LineString.
 */
package net.dorroria.ccps.gml.indoorgml;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.gml.GMLParser;
import net.dorroria.ccps.gml.navigation.GMLParseException;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.parser.DOMUtil;

import org.w3c.dom.Element;

/**
 * IndoorGML Transition: an edge of a space layer joining the two states it connects, with its
 * optional weight and optional line geometry.
 */
public class TransitionType {

    private String id;
    private List<ConnectsType> connects = new ArrayList<>();
    private LineString geometry;
    private double weight;

    public TransitionType(Element transition) throws GMLParseException {
        parse(transition);
    }

    private void parse(Element transition) throws GMLParseException {
        id = IndoorGMLParser.getGmlId(transition);
        for (Element child : DOMUtil.getChildElements(transition, "*")) {
            String name = child.getLocalName();
            if ("connects".equals(name)) {
                connects.add(new ConnectsType(child));
            } else if ("weight".equals(name)) {
                // Without a weight child the value stays 0.0, and a later one overwrites an
                // earlier one. Non-numeric text throws NumberFormatException rather than
                // GMLParseException.
                weight = Double.parseDouble(child.getTextContent().trim());
            } else if ("geometry".equals(name)) {
                Geometry geom = GMLParser.parseGeometry(child);
                // Any other geometry type is dropped, which leaves the field null.
                if (geom instanceof LineString) {
                    geometry = (LineString) geom;
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public List<ConnectsType> getConnects() {
        return connects;
    }

    public LineString getGeometry() {
        return geometry;
    }

    public double getWeight() {
        return weight;
    }
}
