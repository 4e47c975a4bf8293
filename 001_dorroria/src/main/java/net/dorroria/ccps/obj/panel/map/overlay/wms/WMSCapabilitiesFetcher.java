/*
 * Fetches WMS capabilities through a proxy endpoint on a fixed host and keeps them in a
 * process-wide static map keyed by the capabilities URL. A URL is fetched only once, and only
 * while the network reports online. Later calls return the cached object.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wms;

import java.io.IOException;
import java.util.HashMap;

import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WMSCapabilitiesFetcher {

    private static HashMap<String, WMSCapabilities> capabilitiesCache = new HashMap<>();

    public static WMSCapabilities fetchWMSCapabilities(String capabilitiesUrl) throws JSONException, HttpClientException, IOException {
        // If the URL is not cached and the device is offline, nothing is fetched and the method
        // returns null. A fetch or parse that throws skips the put, so the next call tries again.
        if (!capabilitiesCache.containsKey(capabilitiesUrl) && NetworkStatusFactory.getNetworkStatus().isOnline()) {
            // The target capabilities URL is URL-encoded and passed as the wmsUrl query parameter,
            // so it cannot break the proxy path.
            JSONObject jsonObject = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/wms?"+ "wmsUrl" +"=" + HTTPRequestHelper.urlEncode(capabilitiesUrl));
            WMSCapabilities capabilities = new WMSCapabilities(capabilitiesUrl);
            capabilities.populateFromJSON(jsonObject);
            capabilitiesCache.put(capabilitiesUrl, capabilities);
        }
        // This returns null for a URL that has never been fetched successfully.
        return capabilitiesCache.get(capabilitiesUrl);
    }
}
