/*
 * Provides the JavaFX implementations of the panel types that PanelFactory declares. Each
 * protected hook creates and returns a new instance of the matching JavaGui class, so two calls
 * never share one panel. Once an instance of this class is assigned to PanelFactory.IMPL, the
 * static getters there route every panel request through these overrides.
 */
package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuItem;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuPanel;
import net.dorroria.ccps.obj.panel.arcmenu.JavaGuiArcMenuItem;
import net.dorroria.ccps.obj.panel.arcmenu.JavaGuiArcMenuPanel;
import net.dorroria.ccps.obj.panel.camera.CameraPanel;
import net.dorroria.ccps.obj.panel.camera.JavaGuiCameraPanel;
import net.dorroria.ccps.obj.panel.chart.JavaGuiLineChartPanel;
import net.dorroria.ccps.obj.panel.chart.LineChartPanel;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.obj.panel.draw.JavaGuiDrawCanvasPanel;
import net.dorroria.ccps.obj.panel.image.ImagePanel;
import net.dorroria.ccps.obj.panel.image.JavaGuiImagePanel;
import net.dorroria.ccps.obj.panel.magnifier.JavaGuiMagnifierPanel;
import net.dorroria.ccps.obj.panel.magnifier.MagnifierPanel;
import net.dorroria.ccps.obj.panel.map.JavaGuiMapPanel;
import net.dorroria.ccps.obj.panel.map.JavaGuiMapPanel3D;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.MapPanel3D;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.NoGuiMapView;
import net.dorroria.ccps.obj.panel.swipepanel.JavaGuiSwipePanel;
import net.dorroria.ccps.obj.panel.swipepanel.SwipePanel;
import net.dorroria.ccps.obj.panel.video.JavaGuiVideoPanel;
import net.dorroria.ccps.obj.panel.video.VideoPanel;

/**
 * Each override returns a fresh object with no setup of its own, so any configuration of a panel
 * happens after the factory call.
 */
public class JavaGuiPanelFactory extends PanelFactory {
    @Override
    protected ArcMenuPanel _getArcMenuPanel() {
        return new JavaGuiArcMenuPanel();
    }

    @Override
    protected ArcMenuItem _getArcMenuItem() {
        return new JavaGuiArcMenuItem();
    }

    @Override
    protected ColorPickerPanel _getColorPickerPanel() {
        return new JavaGuiColorPickerPanel();
    }

    @Override
    protected LinearPanel _getLinearPanel() {
        return new JavaGuiLinearPanel();
    }

    @Override
    protected MapPanel _getMapPanel() {
        return new JavaGuiMapPanel();
    }

    @Override
    protected MapPanel3D _getMapPanel3D() {
        return new JavaGuiMapPanel3D();
    }

    @Override
    protected ProgressPanel _getProgressPanel() {
        return new JavaGuiProgressPanel();
    }

    @Override
    protected SwipePanel _getSwipePanel() {
        return new JavaGuiSwipePanel();
    }

    @Override
    protected GridPanel _getGridPanel() { return new JavaGuiGridPanel(); }

    @Override
    protected TablePanel _getTablePanel() { return new JavaGuiTablePanel(); }

    @Override
    protected MagnifierPanel _getMagnifierPanel() { return new JavaGuiMagnifierPanel(); }

    @Override
    protected DrawCanvasPanel _getDrawCanvasPanel() { return new JavaGuiDrawCanvasPanel(); }

    @Override
    protected ImagePanel _getImagePanel() {
        return new JavaGuiImagePanel();
    }

    @Override
    protected LineChartPanel _getLineChartPanel() {
        return new JavaGuiLineChartPanel();
    }

    @Override
    protected VideoPanel _getVideoPanel() {
        return new JavaGuiVideoPanel();
    }

    @Override
    protected CameraPanel _getCameraPanel() {
        return new JavaGuiCameraPanel();
    }

    /**
     * Unlike the other hooks, this one takes a size: width and height are passed unchanged to
     * NoGuiMapView, which is built here rather than from a JavaGui map class.
     */
    @Override
    protected MapView _getNonGuiMapView(int width, int height) {
        return new NoGuiMapView(width, height);
    }
}
