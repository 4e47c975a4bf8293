/*
 * Fetches service capabilities as JSON through a path on the host from BasicCredentials, passing
 * the capabilities URL encoded as a query parameter. The parsed result is cached per URL in a
 * static map for the life of the process. A fetch happens only when the URL is uncached and the
 * network reports online, so offline with no cache entry returns null. A failed fetch throws
 * before caching, so the next call retries.
 */
package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

import java.io.IOException;
import java.util.HashMap;

import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PS3DCapabilitiesFetcher {

    private static HashMap<String, PS3DCapabilities> capabilitiesCache = new HashMap<>();

    public static PS3DCapabilities fetchWMSCapabilities(String capabilitiesUrl) throws JSONException, HttpClientException, IOException {
        if (!capabilitiesCache.containsKey(capabilitiesUrl)
                && NetworkStatusFactory.getNetworkStatus().isOnline()) {
            JSONObject jsonObject = JsonHelper.getJsonObject(
                    BasicCredentials.HARDCODED_HOST,
                    "/wes/px/3dps?3dpsUrl=" + HTTPRequestHelper.urlEncode(capabilitiesUrl));
            PS3DCapabilities capabilities = new PS3DCapabilities(capabilitiesUrl);
            capabilities.populateFromJSON(jsonObject);
            capabilitiesCache.put(capabilitiesUrl, capabilities);
        }
        return capabilitiesCache.get(capabilitiesUrl);
    }

}
