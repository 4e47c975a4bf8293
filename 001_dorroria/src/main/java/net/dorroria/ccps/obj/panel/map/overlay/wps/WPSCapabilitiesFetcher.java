/*
 * Fetches a capabilities document once per URL through a proxy endpoint on the configured host,
 * and keeps it in a static map shared by all callers. A URL that is not cached while offline is
 * not fetched, so null is returned. Nothing is stored when the fetch or parse throws, so a later
 * call retries it.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wps;

import java.io.IOException;
import java.util.HashMap;

import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WPSCapabilitiesFetcher {

	private static HashMap<String, WPSCapabilities> capabilitiesCache;

	static {
		capabilitiesCache = new HashMap<String, WPSCapabilities>();
	}

	public static WPSCapabilities fetchWMSCapabilities(String capabilitiesUrl) throws JSONException, HttpClientException, IOException {
		// The exact URL string is the key, so URLs that differ only in encoding or letter case are
		// fetched separately.
		if (!capabilitiesCache.containsKey(capabilitiesUrl)) {

			if (NetworkStatusFactory.getNetworkStatus().isOnline()) {

				// The capabilities URL is URL-encoded into the query string, so that its own "?"
				// and "&" stay inside the single wmsUrl parameter.
				JSONObject jsonObject = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/wms" + "?wmsUrl="
						+ HTTPRequestHelper.urlEncode(capabilitiesUrl));
				WPSCapabilities capabilities = new WPSCapabilities(capabilitiesUrl);
				capabilities.populateFromJSON(jsonObject);
				// The map is only written after a successful parse, so a cached entry is always
				// fully populated.
				capabilitiesCache.put(capabilitiesUrl, capabilities);
			}
		}

		return capabilitiesCache.get(capabilitiesUrl);
	}
}
