/*
 * JavaFX map panel that builds a JavaGuiMapView and installs a mouse-move handler on its
 * StackPane. The handler converts the cursor position to map coordinates and calls the script
 * function named by the tap function with that point. The handler is installed when the map view
 * is created, and installed again if the tap function is set once a map view already exists.
 */
package net.dorroria.ccps.obj.panel.map;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.mapview.JavaGuiMapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.function.Functions;

public class JavaGuiMapPanel extends MapPanel {
    protected static final Logger LOG = LoggerFactory.getLogger();

    @Override
    public Object getView() {
        return mapView.getView();
    }

    @Override
    protected MapView createMapView(StylesWrapper styles, Object parentView) {
        MapView m = new JavaGuiMapView(this, styles, parentView);
        setMouseHoverEvent(m);
        return m;
    }

    @Override
    @ScriptCallable
    public void setTapFunction(String tapFunction) {
        super.setTapFunction(tapFunction);
        if (mapView != null) {
            setMouseHoverEvent(mapView);
        }
    }

    private void setMouseHoverEvent(MapView theMapView) {
        // The cast requires the map view's node to be a StackPane; any other node type throws
        // ClassCastException.
        StackPane s = (StackPane) ((MapView) theMapView).getView();
        s.setOnMouseMoved(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                // Checks the mapView field, not the parameter, so nothing is called until a map
                // view has been assigned.
                if (mapView != null) {
                    PointD point = new PointD();
                    // The int cast truncates the pixel position, and Math.round then returns it
                    // unchanged, so x 12.7 becomes 12; fromPixels writes map coordinates into
                    // point.
                    mapView.getViewport().fromPixels(Math.round((int) event.getX()), Math.round((int) event.getY()), point);
                    Functions.callFunction(tapFunction, new Point(mapView.getViewport().getSrs(), point.x, point.y));
                }
            }
        });
    }
}
