/*
 * Fetches a service's JSON capabilities over HTTP, parses them into ArcGISCapabilities and keeps
 * each result in a static map keyed by URL, so later calls for the same URL reuse it.
 */
package net.dorroria.ccps.obj.panel.map.overlay.arcgis;

import java.io.IOException;
import java.util.HashMap;

import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ArcGISCapabilitiesFetcher {
    // Cache
    private static HashMap<String, ArcGISCapabilities> capabilitiesCache = new HashMap<>();

    public static ArcGISCapabilities fetchCapabilities(String capabilitiesUrl) throws JSONException, HttpClientException, IOException {

        // Once a URL is cached it is never fetched again.
        if (!capabilitiesCache.containsKey(capabilitiesUrl)) {
            if (NetworkStatusFactory.getNetworkStatus().isOnline()) {
                HttpHost host = HttpClientFactory.createHttpHost(capabilitiesUrl);
                JSONObject jsonObject = JsonHelper.getJsonObject(host, capabilitiesUrl);
                ArcGISCapabilities capabilities = new ArcGISCapabilities(capabilitiesUrl);
                capabilities.populateFromJSON(jsonObject);
                // Stored only after parsing returns; if fetching or parsing throws, nothing is
                // cached and the next call retries.
                capabilitiesCache.put(capabilitiesUrl, capabilities);
            }
        }
        // Returns null when offline and the URL was never cached.
        return capabilitiesCache.get(capabilitiesUrl);
    }
}
