/*
 * Lets shared code create panels without knowing which GUI platform is in use. Each public static
 * getter forwards to the matching protected abstract hook on the instance stored in IMPL, and a
 * platform subclass, such as the JavaFX one, supplies the concrete objects. IMPL must be assigned
 * before any getter is called; otherwise the call throws NullPointerException. Whether a getter
 * returns a new or a shared object depends on the implementation.
 */
package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuItem;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuPanel;
import net.dorroria.ccps.obj.panel.camera.CameraPanel;
import net.dorroria.ccps.obj.panel.chart.LineChartPanel;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.obj.panel.image.ImagePanel;
import net.dorroria.ccps.obj.panel.magnifier.MagnifierPanel;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.MapPanel3D;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.swipepanel.SwipePanel;
import net.dorroria.ccps.obj.panel.video.VideoPanel;

public abstract class PanelFactory {
    /**
     * Public and not final, so whatever code sets it decides the platform for every later call,
     * including clones made by LinearPanel.
     */
    public static PanelFactory IMPL;

    //Arc Menu Panel
    public static ArcMenuPanel getArcMenuPanel() { return IMPL._getArcMenuPanel(); }
    protected abstract ArcMenuPanel _getArcMenuPanel();

    //Arc Menu Item
    public static ArcMenuItem getArcMenuItem() { return IMPL._getArcMenuItem(); }
    protected abstract ArcMenuItem _getArcMenuItem();

    //Color Picker Panel
    public static ColorPickerPanel getColorPickerPanel() { return IMPL._getColorPickerPanel(); }
    protected abstract ColorPickerPanel _getColorPickerPanel();

    //Linear Panel
    public static LinearPanel getLinearPanel() { return IMPL._getLinearPanel(); }
    protected abstract LinearPanel _getLinearPanel();

    //Map Panel
    public static MapPanel getMapPanel() { return IMPL._getMapPanel(); }
    protected abstract MapPanel _getMapPanel();

    //Map Panel 3D
    public static MapPanel3D getMapPanel3D() { return IMPL._getMapPanel3D(); }
    protected abstract MapPanel3D _getMapPanel3D();

    //Non GUI MapView
    public static MapView getNonGuiMapView(int width, int height) { return IMPL._getNonGuiMapView(width, height); }
    protected abstract MapView _getNonGuiMapView(int width, int height);

    //Progress Panel
    public static ProgressPanel getProgressPanel() { return IMPL._getProgressPanel(); }
    protected abstract ProgressPanel _getProgressPanel();

    //Swipe Panel
    public static SwipePanel getSwipePanel() { return IMPL._getSwipePanel(); }
    protected abstract SwipePanel _getSwipePanel();


    //Grid Panel
    public static GridPanel getGridPanel() { return IMPL._getGridPanel();}
    protected abstract GridPanel _getGridPanel();


    //Table Panel
    public static TablePanel getTablePanel() { return IMPL._getTablePanel();}
    protected abstract TablePanel _getTablePanel();


    //Magnifier Panel
    public static MagnifierPanel getMagnifierPanel() { return IMPL._getMagnifierPanel();}
    protected abstract MagnifierPanel _getMagnifierPanel();


    //Draw Canvas Panel
    public static DrawCanvasPanel getDrawCanvasPanel() { return IMPL._getDrawCanvasPanel();}
    protected abstract DrawCanvasPanel _getDrawCanvasPanel();

    //Image Panel
    public static ImagePanel getImagePanel() { return IMPL._getImagePanel();}

    //Video Panel
    public static VideoPanel getVideoPanel() { return IMPL._getVideoPanel();}
    /**
     * Hooks for the image and video getters declared above them.
     */
    protected abstract ImagePanel _getImagePanel();
    protected abstract VideoPanel _getVideoPanel();

    public static LineChartPanel getLineChartPanel() { return IMPL._getLineChartPanel(); }
    protected abstract LineChartPanel _getLineChartPanel();

    //Camera Panel
    public static CameraPanel getCameraPanel() { return IMPL._getCameraPanel(); }
    protected abstract CameraPanel _getCameraPanel();

}
