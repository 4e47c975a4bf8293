package net.dorroria.ccps.external;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Platform hooks for actions outside the app. Callers should check isStreetViewSupported or
 * isShowDirectionsSupported before calling the matching action.
 */
public interface ExternalActivities {

    public boolean isStreetViewSupported(Point pt);
    public void enterStreetView(Point pt);

    public boolean isShowDirectionsSupported();
    public void showDirections(double latitude, double longitude);

    public void openUrlInExternalBrowser(String url);

    public void openPdfFile(String fileName);

    /**
     *
     * @param url
     * @param showControls Whether to show browser controls (e.g., buttons) or only a basic web view
     */
    public void openUrlInInternalBrowser(String url, boolean showControls);

    public void openFormIO(String formJson, String dataJson, Object formInstance, boolean showControls);

    /** Clears any cookies set by the internal browser. */
    public void clearInternalBrowserCookies();

}
