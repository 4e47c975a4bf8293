/*
 * Holds one point placed along a route: its location, optional id, name and action text, attached
 * media items, and bookkeeping flags. The name, action and point setters raise the updated flag
 * whenever the new value differs from the old one, and only setUpdated lowers it again.
 */
package net.dorroria.ccps.geopackage.routes;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class RoutePoint {

    private String id;
    private Point point;
    private String name;
    private String action;

    /**
     * A point counts as new until setNew(false) is called; updated starts false.
     */
    private boolean isNew = true;
    private boolean isUpdated = false;

    private boolean hasDistance = false;
    /**
     * Holds 0 until setDistance is called; check hasDistance to tell an unset distance from a real
     * zero.
     */
    private double distance = 0;

    /**
     * Only the constructor taking a boolean can clear this; there is no setter.
     */
    private boolean groupable = true;

    private List<CapturedMedia> mediaItems = new LinkedList<>();

    RoutePoint(final Point point) {
        this(null, point);
    }

    RoutePoint(final String id, final Point point) {
        this.id = id;
        this.point = point;
    }

    RoutePoint(final Point point, final boolean groupable) {
        this(null, point);
        this.groupable = groupable;
    }

    public String getId() {
        return id;
    }

    void setId(final String id) {
        this.id = id;
    }

    public Point getPoint() {
        return point;
    }

    void setPoint(final Point point) {
        // Calls equals on the argument, so a null point throws NullPointerException; the OR keeps
        // an earlier change recorded even if this call changes nothing.
        isUpdated |= !point.equals(this.point);
        this.point = point;
    }

    public String getName() {
        return name;
    }

    void setName(final String name) {
        isUpdated |= !name.equals(this.name);
        this.name = name;
    }

    public String getAction() {
        return action;
    }

    void setAction(final String action) {
        isUpdated |= !action.equals(this.action);
        this.action = action;
    }

    boolean isNew() {
        return this.isNew;
    }

    void setNew(final boolean isNew) {
        this.isNew = isNew;
    }

    boolean isUpdated() {
        return this.isUpdated;
    }

    void setUpdated(final boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public boolean hasDistance() {
        return this.hasDistance;
    }

    public void setDistance(final double distance) {
        this.distance = distance;
        this.hasDistance = true;
    }

    public double getDistance() {
        return this.distance;
    }

    public boolean isGroupable() {
        return this.groupable;
    }

    @ScriptCallable
    public void addMediaItem(final CapturedMedia mediaItem) {
        mediaItems.add(mediaItem);
    }

    List<CapturedMedia> getMediaItems() {
        return mediaItems;
    }
}
