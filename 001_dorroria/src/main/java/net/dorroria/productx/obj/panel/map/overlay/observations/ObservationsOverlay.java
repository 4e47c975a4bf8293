/*
 * Supplies device features to a map overlay, hiding devices whose groups the user has hidden for
 * the selected portfolio. The constructor registers the overlay with the device retriever as a
 * listener, and with the feature source singleton, whose observationsUpdated call reaches refresh.
 * refresh pulls the retriever's device features, drops the hidden ones and swaps the result into
 * overlayItems, which fetchFeatures hands to the map unchanged. In offline mode refresh keeps the
 * previous list and fetchFeatures returns null.
 */
package net.dorroria.productx.obj.panel.map.overlay.observations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.SQL;
import net.dorroria.productx.observations.Device;
import net.dorroria.productx.observations.DeviceFeature;
import net.dorroria.productx.observations.DeviceRetriever;
import net.dorroria.productx.portfolios.Portfolio;

public class ObservationsOverlay extends FeaturesOverlay<DeviceFeature> implements
	DeviceRetriever.ObservationRetrieverListener {

    /** Device features currently shown by this overlay */
    private List<DeviceFeature> overlayItems = new ArrayList<DeviceFeature>();

    /**
     * Group name treated as "ungrouped" in refresh: it never keeps a device visible by itself, and
     * hiding it removes only the devices whose sole group it is.
     */
    private static final String ALL_USERS_GROUP = "All Users";

    public ObservationsOverlay() {
	super(UUID.randomUUID().toString());
	DeviceRetriever.getInstance().addListener(this);
	
	PXObservationFeatureSource.getInstance().setObservationsOverlay(this);
    }

    /**
     * Reloads the device features and removes those in hidden groups
     */
    @Override
    public void refresh() {
	if (NetworkStatus.getInstance().isOfflineMode()) {
	    return;
	}
	synchronized (overlayItems) {
	    List<DeviceFeature> filteredOverlayItems = DeviceRetriever.getInstance().getDeviceOverlayItems();
	    // Filter out hidden groups, if any
	    List<HashMap<String, Object>> sqlReturn = null;
	    // With no selected portfolio no hidden groups are read, so nothing is filtered out.
	    if (Global.get("SelectedPortfolio") != null) {
		sqlReturn = SQL.selectObjects("SELECT group_name FROM user.filtered_groups WHERE visible = 0 AND portfolio_id = ?",  
										 new Object[]{((Portfolio)Global.get("SelectedPortfolio")).getId()});
	    }
	    HashSet<String> filteredGroups = new HashSet<String>();
	    if (sqlReturn != null) {
		for (HashMap<String, Object> sqlValues : sqlReturn) {
		    filteredGroups.add((String)sqlValues.get("group_name"));
		}
	    }
	    
	    // See if we need to exclude the All Users group,just as a performance thing, rather than having to check it & compare its children every time
	    boolean excludeUngrouped = false;
	    if (filteredGroups.contains(ALL_USERS_GROUP)) {
		filteredGroups.remove(ALL_USERS_GROUP);
		excludeUngrouped = true;
	    }
		
		
	    Iterator<DeviceFeature> iter = filteredOverlayItems.iterator();
	    while (iter.hasNext()) {
		DeviceFeature deviceFeature = iter.next();
		Device device = deviceFeature.getDevice();
		// Devices with no groups are always kept.
		if (device.getGroups() == null || device.getGroups().size() <= 0) {
		    continue;
		}
	    
		// A device is removed unless at least one of its groups other than All Users is not
		// hidden. Example with hidden groups {A, All Users}: groups [A, B] keep the device through
		// B, [All Users, A] remove it, and [All Users] alone removes it through excludeUngrouped.
		boolean filterOut = true;
		if (device.getGroups().size() != 1 || !device.getGroups().get(0).equals(ALL_USERS_GROUP)) {
		    for (String userGroup : device.getGroups()) {
			if (userGroup.equals(ALL_USERS_GROUP))
			    continue;
			
			if (!filteredGroups.contains(userGroup)) { // the user is in a group that is not filtered, so show
			    filterOut = false;
			    break;
			}
		    }
		}
		else
		    filterOut = excludeUngrouped;
		    
		if (filterOut) {
		    iter.remove();
		}
	    }
	    
	    // The filtered list replaces the shown one as a whole, so fetchFeatures returns either the
	    // old list or the new one.
	    overlayItems = filteredOverlayItems;
	}
	invalidateOverlay();
    }

    @Override
    public List<DeviceFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> overlays) {
	if (NetworkStatus.getInstance().isOfflineMode()) {
	    // When offline, the map gets null instead of the last list.
	    return null;
	}
	return overlayItems;
    }

    @Override
    public boolean clipFeaturesAtMapBounds() {
	return false;
    }


    @Override
    public String getFeatureName() {
	return "Device";
    }

    @Override
    public void cleanup() {
	super.cleanup();
	// Unregisters from the retriever so later device updates no longer reach this overlay.
	DeviceRetriever.getInstance().removeListener(this);
    }

    /*
     * ---------------------------------------------------------------- 
     *  Script Callable Methods
     * ---------------------------------------------------------------- 
     */
    
    @Override
    @ScriptCallable
    public Image getIcon() {
	return new Image(new Resource("devices.png"));
    }
    
    @Override
    public boolean checkViewEnvelopeIntersect() {
	return true;
    }
    @Override
    public List<SRS> getSupportedSrsList() {
	return null;
    }
    
    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
	return "observations_overlay";
    }
}
