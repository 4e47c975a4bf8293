/*
 * Plain holder for a ground overlay's region, icon and bounding box. Each field starts null and is
 * set only through its setter.
 */
package net.dorroria.ccps.kml.obj;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;

public class GroundOverlay {

    private Region region;
    private Icon icon;
    /**
     * The area the overlay covers, held in the map geometry package's Envelope type.
     */
    private Envelope latLonBox;

    public GroundOverlay() {
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Envelope getLatLonBox() {
        return latLonBox;
    }

    public void setLatLonBox(Envelope latLonBox) {
        this.latLonBox = latLonBox;
    }
}
