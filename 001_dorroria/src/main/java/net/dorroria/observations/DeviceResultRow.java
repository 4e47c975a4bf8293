/*
 * Wraps a device feature as a search result row. It copies the feature's title, description and,
 * when there is one, its buffered geometry into the row, and it opens the feature's balloon on the
 * displayed map when the row is selected.
 */
package net.dorroria.observations;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.productx.observations.Device;
import net.dorroria.productx.observations.DeviceFeature;

/**
 * A row in the obstypes search table that represents a sensor (device).
 */
class DeviceResultRow extends ResultRow {

    private DeviceFeature deviceFeature;

    public DeviceResultRow(DeviceFeature deviceFeature) {
        this.deviceFeature = deviceFeature;

        // The feature's title must be non-null, because its toString is called directly.
        this.setName(deviceFeature.getTitle().toString());
        this.setDescription(deviceFeature.getDescription());

        BufferedGeometry bufferedGeometry = deviceFeature.getBufferedGeometry();
        if (bufferedGeometry != null) {
            this.setGeometry(bufferedGeometry.getGeometry());
        }
    }

    /**
     * Returns null only when the row holds no feature.
     */
    public Device getDevice() {
        if (deviceFeature != null) {
            return deviceFeature.getDevice();
        } else {
            return null;
        }
    }

    @Override
    @ScriptCallable
    public void rowSelected() {
        MapPanel.getDisplayedMapPanel().showBalloonForFeature(deviceFeature);
    }

}
