/*
 * Keeps a process-wide map of devices pulled from the server, keyed by UUID, and turns it into map
 * features for every device except this one. Fetches come from a repeating task, or from a delayed
 * batch of device-update notifications. Each fetch downloads devices matching an optional id
 * filter and a maximum-age filter, merges them into the map and drops stale entries. It then
 * invalidates the cached feature list and notifies listeners. getDeviceOverlayItems rebuilds that
 * list lazily under the instance lock and hands out copies. unschedule and executeNow do nothing
 * until scheduleRepeating has created the task.
 */
package net.dorroria.productx.observations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.mylocation.LocationOverlay;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.DateUtils;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.observations.Observation;
import net.dorroria.productx.obj.panel.map.overlay.PXDeviceTrackFeatureSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for pulling down devices and their observations from the PX server. 
 */
public class DeviceRetriever implements CCPSLoadable {

	private final static Logger LOG = LoggerFactory.getLogger();
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static DeviceRetriever instance;
	/**
	 * Wrapped by Collections.synchronizedMap, so single calls are synchronized, while iterating
	 * over its views needs an explicit lock on the map itself.
	 */
	private final Map<String, Device> deviceUuidToDevice;
	/**
	 * Cached overlay features. Null means invalid, and the next getDeviceOverlayItems call then
	 * rebuilds the list from the map.
	 */
	private List<DeviceFeature> overlayFeatures;
	private final Set<ObservationRetrieverListener> listeners;
	/**
	 * This device's own id. Its entry is kept out of the overlay features, is never aged out, and
	 * is handed to the location overlay instead.
	 */
	private final String myDeviceId;
	/**
	 * Devices whose last change is older than this are filtered out on the server and removed
	 * locally. A value of zero or less turns the age filter off.
	 */
	private final long maxDeviceAgeSeconds;
	private ProgressTaskManager progressTaskManager = null;
	/**
	 * Collects device ids from deviceHasUpdated and later runs a fetch limited to those ids. It is
	 * cancelled when the repeating task is cleared.
	 */
	private final DelayQueue delayQueue;
	
	public interface ObservationRetrieverListener {
		
		/**
		 * Notify the listener that they should update their data.
		 */
		public void refresh();
		
	}
	
	@ScriptCallable
	public static DeviceRetriever getInstance() {
		if (instance == null) {
			instance = new DeviceRetriever();
		}
		
		return instance;
	}
	
	private DeviceRetriever() {
		deviceUuidToDevice = Collections.synchronizedMap(new HashMap<String, Device>());
		listeners = new HashSet<ObservationRetrieverListener>();
		delayQueue = new DelayQueue();
		
		myDeviceId = EnvironmentFactory.getDeviceInfo().getDeviceID();
		//Default to a 2 day upper limit
		final String maxAgeStr = PropertyManager.stringValueForKey("MAX_DEVICE_AGE_SECONDS", "172800");
		maxDeviceAgeSeconds = Long.parseLong(maxAgeStr);
	}
	
	/**
	 * Add a listener that should be notified when the devices are refreshed; it is refreshed immediately.
	 */
	public void addListener(ObservationRetrieverListener listener) {
		listeners.add(listener);
		listener.refresh();
	}
	
	public void removeListener(ObservationRetrieverListener listener) {
		listeners.remove(listener);
	}
	
	public void replaceDevice(Device device) {
		// Replaces any entry with the same UUID outright instead of merging into it. It also
		// leaves the cached overlay features untouched.
		deviceUuidToDevice.put(device.getUuid(), device);
	}

	public Device getDevice(String deviceUUID) {
		return deviceUuidToDevice.get(deviceUUID);
	}
	
	@ScriptCallable
	public void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
		this.progressTaskManager = progressTaskManager;
	}
	
	public List<DeviceFeature> getDeviceOverlayItems() {
		//Use a lock to prevent more than 1 replacement from happening at once
		synchronized (this) {
			//If the overlay features has been invalidated
			if(overlayFeatures == null) {
				overlayFeatures = new ArrayList<DeviceFeature>();
				synchronized (deviceUuidToDevice) {
					for (final Device device : deviceUuidToDevice.values()) {
						//If this device is not our own, create an overlay feature
						if(!device.getUuid().equals(myDeviceId)) {
							final DeviceFeature deviceFeature = getDeviceFeature(device);
							if(deviceFeature != null) {
								overlayFeatures.add(deviceFeature);
							}
						}
					}
				}
			}
		
			// A copy is returned so callers can iterate or change it while a later fetch
			// invalidates and rebuilds the cache.
			final ArrayList<DeviceFeature> clonedFeatures = new ArrayList<DeviceFeature>();
			clonedFeatures.addAll(overlayFeatures);
			return clonedFeatures;
		}
	}
	
	private DeviceFeature getDeviceFeature(Device device) {	
		// A null device yields a null feature. fetchDevices relies on this when this device has no
		// entry yet, and then passes null to the location overlay.
		if(device != null) {
			final DeviceFeature item = new DeviceFeature(device.getLocation(), device);
			return item;
		}
		return null;
	}
	
	private void fetch(String[] devIds) {
		
		// The whole fetch, including the listener refresh, is skipped unless the
		// ENABLE_OBSERVATIONS property is true.
		if (PropertyManager.booleanValueForKey("ENABLE_OBSERVATIONS")) {
			ProgressTask progressTask = null;
			try {
				if (progressTaskManager != null) {
					progressTask = new ProgressTask(I18N.getString("updating_devices"), true, ProgressTask.TaskType.DOWNLOAD);
					progressTaskManager.taskStarted(progressTask);
				}

				// A failure here skips the invalidation below. Listeners are still refreshed, but
				// the old cached features remain.
				fetchDevices(devIds);
				
				synchronized (this) {
					// Invalidated under the same lock getDeviceOverlayItems holds, so it cannot
					// interleave with a rebuild.
					overlayFeatures = null;
				}		

				if(progressTaskManager != null) {
					progressTaskManager.taskFinished(progressTask);
				}
			} catch (Exception e) {
				LOG.warn(DeviceRetriever.class, "Failed to get updated observations", e);
				if(progressTaskManager != null) {
					progressTaskManager.taskFailed(progressTask);
				}
			}
			
			// Listeners are notified after both success and failure.
			for (final ObservationRetrieverListener listener : listeners) {
				listener.refresh();
			}
		}
	}
	
	@ScriptCallable
	public void unschedule() {
		if(repeatingTask != null){
			repeatingTask.attemptSuspend();
		}
	}
	
	@ScriptCallable
	public void executeNow() {
		if(repeatingTask != null) {
			repeatingTask.executeNow();
		}
	}
	
	private RepeatingTask repeatingTask = null;
	
	@ScriptCallable
	public void scheduleRepeating(final Integer interval) {
		if(repeatingTask == null) {
			// Created only once; later calls only adjust the period.
			repeatingTask = new RepeatingTask("ObservationRetriever", interval) {
				@Override
				public void executeTask() {
					// A null id list means no device filter, so every device within the age window
					// is fetched.
					fetch(null);
				}

				@Override
				public void clear() {
					// Resets the shared state: devices, cached features, listeners and any pending
					// delayed fetch.
					deviceUuidToDevice.clear();
					synchronized (this) {
						if (overlayFeatures != null) {
							overlayFeatures.clear();
						}
					}
					listeners.clear();
					delayQueue.cancel();
					
					super.clear();
				}
				
				@Override
				public boolean runInBackground() {
					return false;
				}
			};
		}
		else if(repeatingTask.getPeriod() != interval) {
			// When the interval differs, the period is changed and the task is suspended. It is
			// still added to the TaskBoss below.
			repeatingTask.setPeriod(interval);
			repeatingTask.attemptSuspend();
		}
		
		// Added on every call, including when the task already existed.
		TaskBoss.getInstance().addTask(repeatingTask);
	}
	
	@ScriptCallable
	public List<Observation> getObservationsForDeviceUuid(String uuid){
		
		final List<Observation> result = new ArrayList<Observation>();
		// When offline, or on any request error, the result is empty. Each object that fails to
		// parse is reported and skipped.
		if(NetworkStatus.getInstance().isOnline()) {
			try {			
				// The uuid goes into the filter unquoted. For example, uuid abc gives {devs:[abc]}
				// before URL encoding, together with most-recent only and excludeSelf=false.
				final JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, "/wes/px/obs?excludeSelf=false&mostRecent=true&filter=" + HTTPRequestHelper.urlEncode("{devs:[" + uuid + "]}"));
				if(jsonArray != null) {
					for(int i = 0; i < jsonArray.length(); i++){
						final JSONObject obj = jsonArray.optJSONObject(i);
						if (obj != null) {
							Observation observation;
							try {
								observation = Observation.fromJSON(obj);
								result.add(observation);
							} catch (JSONException e) {
								LOG.errorShowAlert(DeviceRetriever.class, "Failed to run Observation.fromJSON:", e);
							}
						}
					}
				}
			}
			catch(Exception e) {
				LOG.errorShowAlert(DeviceRetriever.class, "Failed to run getObservationsForDeviceUuid.", e);
			}
		}
		return result;
	}
	
	private void fetchDevices(String [] devIds) throws JSONException, IOException, HttpClientException {
		
		if(NetworkStatus.getInstance().isOnline()) {
			//Build the filter based on the devIds if they exist
			String devFilter = null;
			if (devIds != null) {
				// Arrays.toString gives, for example, devs:[a, b] for ids a and b.
				devFilter = "devs:" + Arrays.toString(devIds);
			}
			
			//Build the filter based on the timestamp if it exists
			String ageFilter = null;
			long timeThreshold = -1;
			if (maxDeviceAgeSeconds > 0) {				
				// With the default of 172800 seconds, the threshold is the current time minus
				// 172,800,000 ms.
				timeThreshold = System.currentTimeMillis() - maxDeviceAgeSeconds * 1000;
				ageFilter = "since:\"" + DateUtils.getIsoDateString(new Date(timeThreshold)) + "\"";
			}
			
			//Merge the filters
			String filter = null;
			// Both filters are joined into one object, for example {devs:[a],since:"<iso date>"}.
			// With neither filter, no query string is added.
			if (devFilter != null || ageFilter != null) {
				final StringBuilder buf = new StringBuilder("{");
				if (devFilter != null) {
					buf.append(devFilter);
	
					if (ageFilter != null) {
						buf.append(',');
					}
				}
				
				if (ageFilter != null) {
					buf.append(ageFilter);
				}
				
				buf.append('}');
				filter = "?filter=" + HTTPRequestHelper.urlEncode(buf.toString());
			}
	
			final JSONArray jsonArray = JsonHelper.getJsonArray(
					BasicCredentials.HARDCODED_HOST,
					"/wes/px/devs" + (filter == null ? "" : filter));
	
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					final JSONObject obj = jsonArray.optJSONObject(i);
					if (obj != null) {
						final Device device = new Device();
						device.populateFromJSON(obj);
	
						// Known devices are updated in place, so the same Device object stays in
						// the map; unknown devices are added.
						if (!deviceUuidToDevice.containsKey(device.getUuid())) {
							deviceUuidToDevice.put(device.getUuid(), device);
						} else {
							final Device oldDevice = deviceUuidToDevice.get(device.getUuid());
							oldDevice.update(device);
	
						}
						// Every fetched device is checked for a track update, whether it is new or
						// already known.
						scheduleForTrackUpdate(device);
					}
				}
			}
			
			//Check the age of the device entries
			final Set<String> toDelete = new HashSet<String>();
			for (final Device device : deviceUuidToDevice.values()) {
				// When the age filter is off, the threshold is -1, so only a last change before
				// the epoch would remove a device.
				if (device.getLastChange().getTime() < timeThreshold) {
					if (!device.getUuid().equals(myDeviceId)) {
						toDelete.add(device.getUuid());
					}
				}
			}
			
			for (final String devUuid : toDelete) {
				deviceUuidToDevice.remove(devUuid);
				stopTracking(devUuid);
			}
		}

		// Runs even when offline, refreshing the location overlay from this device's entry, or
		// passing null when there is none.
		LocationOverlay.setMyLocationFeature(getDeviceFeature(deviceUuidToDevice.get(myDeviceId)));
	}
	
	private void scheduleForTrackUpdate(Device device) {
		// A track update needs both this device's track setting and the Device Tracks service
		// layer to be enabled.
		if (SQL.selectBoolean("SELECT 1 WHERE (SELECT enabled FROM user.track_device_settings WHERE device_uuid=?) AND (SELECT enabled FROM user.service_layers WHERE layer_name='Device Tracks')", new Object[]{device.getUuid()})) {
			PXDeviceTrackFeatureSource.getInstance().updateTracksForDevice(device.getUuid());		
		}
	}
	
	private void stopTracking(String deviceUuid) {
		// Only the per-device track setting is checked before tracking is stopped.
		if (SQL.selectBoolean("SELECT enabled FROM user.track_device_settings WHERE device_uuid=?", new Object[]{deviceUuid})) {
			PXDeviceTrackFeatureSource.getInstance().stopTrackingDevice(deviceUuid);
		}
	}
	
	/**
	 * The property is in seconds and is converted to milliseconds; the default of 3 gives 3000.
	 */
	private final int DEVICE_RETRIEVER_NOTIFICATION_DELAY_SECONDS = PropertyManager.integerValueForKey("DEVICE_RETRIEVER_NOTIFICATION_DELAY_SECONDS", 3) * 1000;
	
	@ScriptCallable
	public void deviceHasUpdated(String deviceId){
		LOG.debug(DeviceRetriever.class, "Received notification of observations on server. Running ObservationRetriever");
		// The delayed runnable fetches only the collected ids rather than every device.
		delayQueue.add(deviceId, new DelayQueue.DelayQueueRunnable() {
			
			@Override
			public void run(String[] ids) {
				fetch(ids);
			}
		}, repeatingTask, DEVICE_RETRIEVER_NOTIFICATION_DELAY_SECONDS, "Device Retriever Delayer");
	}
}
