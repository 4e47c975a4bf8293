/*
 * Fetches WMTS capabilities through a proxy path on a fixed host, passing the server URL as an
 * encoded query parameter, and caches the parsed result per URL in a static map that every caller
 * shares.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.io.IOException;
import java.util.HashMap;

import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WMTSCapabilitiesFetcher {

    private static HashMap<String, WMTSCapabilities> capabilitiesCache = new HashMap<>();


    public static WMTSCapabilities fetchCapabilities(String capabilitiesUrl) throws JSONException, HttpClientException, IOException {
        // A request is made only when the URL is not cached and the device reports being online;
        // offline with no cache entry, the method returns null, and an exception during the fetch
        // or parsing leaves nothing cached.
        if (!capabilitiesCache.containsKey(capabilitiesUrl) && (NetworkStatusFactory.getNetworkStatus().isOnline())) {
            JSONObject jsonObject = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/wmts?wmtsUrl=" + HTTPRequestHelper.urlEncode(capabilitiesUrl));
            WMTSCapabilities capabilities = new WMTSCapabilities(capabilitiesUrl);
            capabilities.populateFromJSON(jsonObject);
            capabilitiesCache.put(capabilitiesUrl, capabilities);
        }
        return capabilitiesCache.get(capabilitiesUrl);
    }
}
