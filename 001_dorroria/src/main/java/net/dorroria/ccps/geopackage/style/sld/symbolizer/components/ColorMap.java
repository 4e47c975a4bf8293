package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

import java.util.ArrayList;
import java.util.List;

/**
 * An SE ColorMap of a raster symbolizer: its entries in ascending quantity order.
 */
public class ColorMap {

    private final List<ColorMapEntry> colorMapEntries = new ArrayList<>();

    public List<ColorMapEntry> getColorMapEntries() {
        return colorMapEntries;
    }
}
