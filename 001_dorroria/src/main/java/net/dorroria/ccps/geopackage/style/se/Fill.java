/*
 * Holds an SE Fill's SvgParameters by name, in insertion order, plus an optional GraphicFill
 * graphic.
 */
package net.dorroria.ccps.geopackage.style.se;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Graphic;

/**
 * An SE Fill: its SvgParameters by name ("fill", "fill-opacity") and an optional GraphicFill.
 */
public class Fill {

    /**
     * Adding a name twice replaces the earlier value but keeps its first position. getParamaters
     * hands out this live map.
     */
    private final Map<String, ParameterValue> paramaters = new LinkedHashMap<>();
    private Graphic graphicFill;

    public Map<String, ParameterValue> getParamaters() {
        return paramaters;
    }

    public void addParameter(String name, ParameterValue value) {
        paramaters.put(name, value);
    }

    public Graphic getGraphicFill() {
        return graphicFill;
    }

    public void setGraphicFill(Graphic graphicFill) {
        this.graphicFill = graphicFill;
    }
}
