package net.dorroria.ccps.obj.panel.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

class MapPanelTest {

    @Test
    void coordinatesConvertWhileTheDisplayedPanelHasNoViewYet() {
        // render marks the panel displayed before it creates the view, and creating the view
        // converts coordinates (the SRS table is built then).
        MapPanel.displayedMapPanel = new JavaGuiMapPanel();
        try {
            PointD mercator = Converter.convert(SRS.EPSG4326, SRS.EPSG3857, new PointD(10, 20));
            assertEquals(1113194.91, mercator.x, 0.01);
            assertEquals(2273030.93, mercator.y, 0.01);
        } finally {
            MapPanel.displayedMapPanel = null;
        }
    }
}
