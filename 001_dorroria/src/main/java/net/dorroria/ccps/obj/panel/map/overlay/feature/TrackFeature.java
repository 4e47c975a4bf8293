package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Track of points in EPSG:4326 that is never displayed on its own.
 */
public class TrackFeature implements DisplayableFeature {

    private LineString track;
    private Style style;
    /**
     * Stays -1 until a point arrives with a sequence ID.
     */
    private Integer lastSequenceId = -1;

    public TrackFeature() {
        track = new LineString(SRS.EPSG4326);
        style = createFallbackStyle();
    }

    /**
     * A TrackFeature is not displayed on its own, so this does nothing.
     */
    @ScriptCallable
    @Override
    public void displayFeature() {
        // doesn't display
    }

    /**
     * Returns the track as a buffered geometry.
     */
    @ScriptCallable
    @Override
    public BufferedGeometry getBufferedGeometry() {
        // Wraps the current track on each call.
        return new BufferedGeometry(track);
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /**
     * Adds a point to the end of the track.
     *
     * @param point the point to add
     * @param sequenceId the sequence ID of the point, or null to keep the last one
     */
    public void addTrackPoint(Point point, Integer sequenceId) {
        if (sequenceId != null) {
            lastSequenceId = sequenceId;
        }
        track.addPoint(point);
    }

    public Integer getLastSequenceId() {
        return lastSequenceId;
    }

    @Override
    public boolean isDisplayable() {
        // Always false; a track is not displayed directly.
        return false;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @ScriptCallable
    @Override
    public CharSequence getSummary() {
        // Always null, because the title is null.
        return getTitle();
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public Style getFallbackStyle() {
        // A new Style on every call, so changing it does not touch this feature's style.
        return createFallbackStyle();
    }

    private Style createFallbackStyle() {
        return new Style("#FF0000", 1.0, 3.0, "#BBBBFF", 0.0);
    }

    @Override
    public String getData(String dataName) {
        return null;
    }
}
