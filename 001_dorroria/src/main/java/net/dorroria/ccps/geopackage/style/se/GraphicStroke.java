package net.dorroria.ccps.geopackage.style.se;

import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Graphic;

/**
 * An SE GraphicStroke: a graphic repeated along a line, with the gap between repeats and the gap
 * before the first one.
 */
public class GraphicStroke {

    private Graphic graphic;
    private ParameterValue gap;
    private ParameterValue intialGap;

    public Graphic getGraphic() {
        return graphic;
    }

    public void setGraphic(Graphic graphic) {
        this.graphic = graphic;
    }

    public ParameterValue getGap() {
        return gap;
    }

    public void setGap(ParameterValue gap) {
        this.gap = gap;
    }

    public ParameterValue getIntialGap() {
        return intialGap;
    }

    public void setIntialGap(ParameterValue intialGap) {
        this.intialGap = intialGap;
    }
}
