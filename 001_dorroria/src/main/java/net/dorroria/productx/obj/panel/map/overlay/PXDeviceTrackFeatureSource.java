/*
 * A lazily created singleton that builds one track feature for each enabled row in
 * user.track_device_settings. It uses that row's stored points from user.track_data, ending with
 * the device's current position. Features are cached by settings id and are rebuilt in getTracks
 * only while tracksDirty is set. tracksUpdated, stopTrackingDevice and clearCachedFeatures set
 * that flag. Styles are cached by the same id. updateTracksForDevice asks DeviceTrackRetriever for
 * points newer than those stored.
 */
package net.dorroria.productx.obj.panel.map.overlay;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.TrackFeature;
import net.dorroria.ccps.script.DateUtils;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.productx.observations.Device;
import net.dorroria.productx.observations.DeviceRetriever;
import net.dorroria.productx.observations.DeviceTrackRetriever;

public class PXDeviceTrackFeatureSource implements CCPSLoadable {
	/**
	 * Created on the first getInstance call. The private constructor allows no other instance.
	 */
	private static PXDeviceTrackFeatureSource instance;

	private DeviceTrackOverlay deviceTrackOverlay;

	/**
	 * Keyed by track_device_settings id. A rebuild replaces the whole map.
	 */
	private HashMap<Integer, Feature> cachedTrackFeatures = new HashMap<>();

	/**
	 * Starts true so that the first getTracks queries the database.
	 */
	private boolean tracksDirty = true;

    /**
     * Filled lazily by addTrack. refreshData clears it and fills it again.
     */
    private Map<Integer, Style> styles = new HashMap<>();

	@ScriptCallable
	public static PXDeviceTrackFeatureSource getInstance() {
		if (instance == null) {
			instance = new PXDeviceTrackFeatureSource();
		}
		return instance;
	}
	
	@ScriptCallable
	public void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
		DeviceTrackRetriever.getInstance().setProgresTaskManager(progressTaskManager);
	}

	public void setDeviceTrackOverlay(DeviceTrackOverlay deviceTrackOverlay) {
		this.deviceTrackOverlay = deviceTrackOverlay;
	}
	
	public Collection<Feature> getTracks() {
		if (tracksDirty) {
			// The rebuild goes into a new map that is swapped in at the end. Settings that are no
			// longer enabled therefore drop out.
			HashMap<Integer, Feature> newTracks = new HashMap<>();
			// get all enabled track settings
            List<HashMap<String, Object>> trackDeviceSettings = SQL.selectObjects("SELECT id, device_uuid FROM user.track_device_settings WHERE enabled=1");
			if (trackDeviceSettings != null) {
				for (HashMap<String, Object> trackDeviceSetting : trackDeviceSettings) {
					// Going through toString lets the id parse whatever numeric type the row
					// returns.
					Integer settingId = Integer.parseInt(trackDeviceSetting.get("id").toString());
					String deviceUUID = trackDeviceSetting.get("device_uuid").toString();
					// A setting with no stored points, or whose device has no current position,
					// yields null and is left out.
					TrackFeature feature = addTrack(settingId, deviceUUID);
					if (feature != null) {
						newTracks.put(settingId, feature);
					}
				}
			}
			this.tracksDirty = false;
			this.cachedTrackFeatures = newTracks;
		}

		return cachedTrackFeatures.values();
	}

	private TrackFeature addTrack(Integer settingId, String deviceUUID) {
        // Points are read in ascending sequence_id order, so the track is built in order.
        List<HashMap<String, Object>> trackDataPoints = SQL.selectObjects("SELECT * FROM user.track_data WHERE track_device_settings_id=? ORDER BY sequence_id ASC", new Object[] { settingId });
		TrackFeature feature = parseTrackData(null, deviceUUID, trackDataPoints);
		if (feature != null) {
			// set the feature's style
            // use map to avoid always fetching the style from the DB
            if (this.styles.get(settingId) == null) {
                // The style is looked up once per settings id and reused on later rebuilds. Only
                // refreshData forces a fresh lookup.
                this.styles.put(settingId, (Style) Functions.callFunction("GetStyleById", SQL.selectInteger("SELECT style_id FROM user.track_device_settings WHERE id=?", new Object[] {settingId})));
            }
            feature.setStyle(this.styles.get(settingId));
		}
		return feature;
	}

	/**
	 * A null feature means a new one is created. The result is null when there are no points or no
	 * current device position, and any points parsed are then discarded.
	 */
	private TrackFeature parseTrackData(TrackFeature feature, String deviceUUID, List<HashMap<String, Object>> trackDataPoints) {
		if ((trackDataPoints != null) && !trackDataPoints.isEmpty()) {
			if (feature == null) {
				feature = new TrackFeature();
			}

			for (HashMap<String, Object> trackDataPoint : trackDataPoints) {
				// add the point coordinate
				Double lat = Double.parseDouble(trackDataPoint.get("lat").toString());
				Double lon = Double.parseDouble(trackDataPoint.get("lon").toString());
				Integer sequenceId = Integer.valueOf(trackDataPoint.get("sequence_id").toString());
				if (lat != null && lon != null && sequenceId != null) {
					// Longitude goes before latitude in the Point.
					feature.addTrackPoint(new Point(null, lon, lat), sequenceId);
				}
			}
			
			// add the device's current position
			Device curDevice = DeviceRetriever.getInstance().getDevice(deviceUUID);
			if (curDevice != null && curDevice.getPosition() != null) {
				Point curPosition = curDevice.getPosition();
				// The current position is added last, with a null sequence id.
				feature.addTrackPoint(curPosition, null);
			} else {
				return null;
			}
		} else {
			return null;
		}
		return feature;
	}
	
	@ScriptCallable
	public void trackEnabled(String deviceUuid) {
		updateTracksForDevice(deviceUuid);
	}
	
	public void clearCachedFeatures() {
		if (this.cachedTrackFeatures != null) {
			this.cachedTrackFeatures.clear();
		}
		// The flag is set even when the map is null, so the next getTracks rebuilds.
		this.tracksDirty = true;
	}

	@ScriptCallable
	public void tracksUpdated() {
		tracksDirty = true;
		if (this.deviceTrackOverlay != null) {
			// The overlay is invalidated, and the next getTracks call rebuilds from the database.
			this.deviceTrackOverlay.invalidateOverlay();
		}
	}

	private PXDeviceTrackFeatureSource() {
	}

	@ScriptCallable
	public void updateTracksForDevice (String deviceUuid) {
        // The id of the enabled setting for this device. If there is none, null is passed to the
        // queries below.
        Integer settingsId = SQL.selectInteger("SELECT id FROM user.track_device_settings WHERE enabled=1 AND device_uuid=?", new Object[] { deviceUuid });

        // get the latest sequence ID we have for this settings ID
        Integer lastKnownSequenceId = SQL.selectInteger("SELECT MAX(sequence_id) FROM user.track_data WHERE track_device_settings_id=?", new Object[] { settingsId });
        // With points numbered 0 to 4 stored, this gives 4. With none stored, MAX yields null and
        // this gives -1.
        lastKnownSequenceId = (lastKnownSequenceId == null) ? -1 : lastKnownSequenceId.intValue();

        // get the device's current track timeframe
        String since = SQL.selectString("SELECT datetime('now', '-' || timeframe_minutes || ' minutes') FROM user.track_device_settings WHERE device_uuid=?", new Object[] { deviceUuid });
        // The flag is not marked dirty here. tracksUpdated must be called for the map to rebuild.
        DeviceTrackRetriever.getInstance().fetchTrackInfo(deviceUuid, lastKnownSequenceId, settingsId,
            (since == null) ? DateUtils.getIsoDateString(new Date(0)) : DateUtils.getIsoDateString(DateUtils.getDateForString(since)));

	}

	@ScriptCallable
	public void stopTrackingDevice(String deviceUuid) {
		// disable and save the tracking in the DB but don't delete it
	    SQL.execute("UPDATE user.track_device_settings SET enabled=0 WHERE device_uuid=?", new Object[] {deviceUuid});
		// refresh the list of tracks
		tracksUpdated();
	}

	public void refreshData() {
		// Styles are reloaded and applied straight to the cached features, so no rebuild is
		// needed. Only features in the cache get their styles back, and others are fetched again
		// by addTrack.
		synchronized (this.styles) {
            this.styles.clear();

           for (Integer settingId: this.cachedTrackFeatures.keySet()) {
               Style style = (Style) Functions.callFunction("GetStyleById", SQL.selectInteger("SELECT style_id FROM user.track_device_settings WHERE id=?", new Object[] {settingId}));
               this.styles.put(settingId, style);
               ((TrackFeature) this.cachedTrackFeatures.get(settingId)).setStyle(style);
           }
        }
    }
}
