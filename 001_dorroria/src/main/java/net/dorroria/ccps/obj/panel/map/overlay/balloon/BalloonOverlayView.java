/*
 * Contract for a map balloon: its anchor point, title and snippet text, attached data, and
 * visibility.
 */
package net.dorroria.ccps.obj.panel.map.overlay.balloon;

import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

public interface BalloonOverlayView {

    public void setPoint(PointD location);

    public void setText(CharSequence title, CharSequence snippet);

    void setData(Object data);

    boolean isVisible();

    void setVisible(boolean visible);
}
