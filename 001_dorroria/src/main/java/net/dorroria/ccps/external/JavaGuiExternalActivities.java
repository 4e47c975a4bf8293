/*
 * Desktop JavaFX implementation of the external actions. URLs and PDF files are handed to the
 * JavaFX application's host services, and Form.io forms open in a new JavaFormIOGuiWebView window.
 * Street view and directions report that they are unsupported, and requests for an internal
 * browser fall back to the external one.
 */
package net.dorroria.ccps.external;

import java.io.File;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class JavaGuiExternalActivities implements ExternalActivities {

    /**
     * Protected, so outside this package only subclasses can create one;
     * JavaGuiExternalActivitiesFactory creates it from inside the package.
     */
    protected JavaGuiExternalActivities() {
    }

    @Override
    public boolean isStreetViewSupported(Point pt) {
        return false;
    }

    @Override
    public void enterStreetView(Point pt) {
        // Street view is not supported here
    }

    @Override
    public void openUrlInExternalBrowser(String url) {
        CCPSJavaGui.getApplication().getHostServices().showDocument(url);
    }

    @Override
    public void openUrlInInternalBrowser(String url, boolean showControls) {
        // No internal browser; fall back to the external one
        openUrlInExternalBrowser(url);
    }

    @Override
    public void clearInternalBrowserCookies() {
        // No internal browser, so nothing to clear
    }

    @Override
    public void openFormIO(String formJson, String dataJson, Object formInstance, boolean showControls) {

        // showControls is ignored, and each call creates a new view object, so two calls open two
        // separate windows.
        JavaFormIOGuiWebView javaWeb = new JavaFormIOGuiWebView(formJson, dataJson, formInstance);

        javaWeb.start();

    }

    @Override
    public boolean isShowDirectionsSupported() {
        return false;
    }

    @Override
    public void showDirections(double latitude, double longitude) {
        // Directions are not supported here

    }

    @Override
    public void openPdfFile(String fileName) {
        // current directory
        File file = new File("res/raw/"+fileName);
        openUrlInExternalBrowser(file.getAbsolutePath());
    }

}
