package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.map3d.models.model2d.Feature2D;

/**
 * Extends Feature2D so CCPSFeature3DStyle can cast the Feature2D it receives back to Feature.
 */
public interface Feature extends Feature2D {

    public BufferedGeometry getBufferedGeometry();

    public Style getStyle();

    public Style getFallbackStyle();


    /**
     * gets the requested data from the Feature
     *
     * @param dataName the data to retrieve
     * @return the data as a string
     */
    public String getData(String dataName);

}
