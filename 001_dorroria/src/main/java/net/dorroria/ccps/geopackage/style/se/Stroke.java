/*
 * Holds an SE Stroke's SvgParameters by name, in insertion order. It also holds an optional
 * GraphicFill graphic and an optional GraphicStroke that repeats a graphic along the line.
 */
package net.dorroria.ccps.geopackage.style.se;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Graphic;

/**
 * An SE Stroke: its SvgParameters by name ("stroke", "stroke-width", ...) and an optional
 * GraphicFill or GraphicStroke.
 */
public class Stroke {

    /**
     * put replaces a repeated name in its first position. getParamaters returns this live map, so
     * changes made through it change the stroke.
     */
    private final Map<String, ParameterValue> paramaters = new LinkedHashMap<>();
    private Graphic graphicFill;
    private GraphicStroke graphicStroke;

    public Map<String, ParameterValue> getParamaters() {
        return paramaters;
    }

    public void addParameter(String name, ParameterValue value) {
        paramaters.put(name, value);
    }

    public void setGraphicFill(Graphic graphicFill) {
        this.graphicFill = graphicFill;
    }

    public GraphicStroke getGraphicStroke() {
        return graphicStroke;
    }

    public void setGraphicStroke(GraphicStroke graphicStroke) {
        this.graphicStroke = graphicStroke;
    }
}
