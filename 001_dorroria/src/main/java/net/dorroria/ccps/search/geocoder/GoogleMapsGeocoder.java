/*
 * Turns a latitude and longitude into addresses by calling the Geocoding JSON endpoint once per
 * request. It reads each entry of the "results" array in order and maps its formatted address and
 * geometry location into Address objects. The method never throws: on any failure it logs a
 * warning and returns what it has collected so far.
 */
package net.dorroria.ccps.search.geocoder;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.search.Address;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reverse geocoder over the Google Geocoding JSON API. The key is the property GOOGLE_API_KEY.
 */
public class GoogleMapsGeocoder implements Geocoder {
    private static final Logger LOG = LoggerFactory.getLogger();

    public GoogleMapsGeocoder() {
    }

    @Override
    public List<Address> reverseGeocodeLocation(Double latitude, Double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        try {
            PropertyManager properties = PropertyManager.getInstance();
            // The key defaults to "" when the property is unset. A null latitude or longitude is
            // concatenated as the text "null".
            String url = "/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&language=en&key="
                    + properties.getPropertyValue("GOOGLE_API_KEY", "");
            JSONObject json = JsonHelper.getJsonObject(
                    HttpClientFactory.createHttpHost("https://maps.googleapis.com"), url);
            JSONArray results = json != null ? json.optJSONArray("results") : null;
            // Stops at the end of the results or once maxResults addresses are collected,
            // whichever comes first. Five results with maxResults 2 give two addresses, and
            // maxResults 0 gives an empty list.
            for (int i = 0; results != null && i < results.length() && addresses.size() < maxResults; i++) {
                JSONObject result = results.getJSONObject(i);
                // A result without "geometry", or without "location" inside it, still yields an
                // Address, with null coordinates.
                JSONObject location = result.has("geometry") ? result.getJSONObject("geometry").optJSONObject("location") : null;
                addresses.add(new Address(result.optString("formatted_address", null),
                        location != null && location.has("lat") ? location.getDouble("lat") : null,
                        location != null && location.has("lng") ? location.getDouble("lng") : null));
            }
        } catch (Exception e) {
            // The catch covers the property read, the HTTP call and JSON access, so a malformed
            // entry ends the loop early instead of skipping only that entry.
            LOG.warn(GoogleMapsGeocoder.class, "Failed to reverse geocode " + latitude + "," + longitude, e);
        }
        return addresses;
    }
}
