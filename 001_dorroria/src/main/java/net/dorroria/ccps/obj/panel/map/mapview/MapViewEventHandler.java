/*
 * Feeds JavaFX input to the map: each InputEvent becomes a MotionEvent passed to the map view's
 * onTouchEvent, and the event is consumed only when that returns true. Events with no conversion
 * are ignored.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import javafx.event.EventHandler;
import javafx.scene.input.InputEvent;

import net.dorroria.ccps.gestures.JavaGuiMotionEvent;
import net.dorroria.ccps.gestures.MotionEvent;

public class MapViewEventHandler implements EventHandler<InputEvent> {

    private JavaGuiMapView mapView;

    public MapViewEventHandler(JavaGuiMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void handle(InputEvent inputEvent) {
        MotionEvent motionEvent = JavaGuiMotionEvent.fromEvent(inputEvent);

        if (motionEvent != null)
            if (mapView.onTouchEvent(motionEvent)) {
                inputEvent.consume();
            }
    }
}
