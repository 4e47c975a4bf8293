/*
 * Extends the WMS overlay with one extra string, a SensorThings endpoint, which is set by the
 * two-argument constructor or the setter and otherwise stays null; the other constructors only
 * pass their argument to the WMS base class.
 */
package net.dorroria.ccps.ogc.sensorthings.overlay;

import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;

public class SensorHubOverlay extends WMSOverlay {
    private String sensorThingsEndpoint;

    public SensorHubOverlay() {
    }

    public SensorHubOverlay(String filename) {
        super(filename);
    }

    public SensorHubOverlay(WMSCapabilities wmsCapabilities, String sensorThingsEndPoint) {
        super(wmsCapabilities);
        sensorThingsEndpoint = sensorThingsEndPoint;
    }

    public String getSensorThingsEndpoint() {
        return sensorThingsEndpoint;
    }

    public void setSensorThingsEndpoint(String sensorThingsEndpoint) {
        this.sensorThingsEndpoint = sensorThingsEndpoint;
    }

}
