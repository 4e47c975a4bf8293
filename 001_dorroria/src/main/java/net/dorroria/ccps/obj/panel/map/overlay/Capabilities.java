/*
 * Holds a map server's description: endpoint URLs, version, preferred info and image formats,
 * abstract and title. These are filled from a JSON object whose fields sit under a nested "server"
 * key. Subclasses add the rest, and SERVER_KEY is protected so they can read the same nested
 * object. Each field is written only when its key is present. Repeated populateFromJSON calls
 * therefore overlay earlier values rather than clearing them.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dorroria.ccps.json.PopulatableFromJSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Capabilities implements PopulatableFromJSON {

	/**
	 * URL the object was built for, given at construction. It is returned by getCapabilitiesUrl(),
	 * while the getCapabilitiesUrl field below comes from the JSON and is returned by
	 * getGetCapabilitiesUrl().
	 */
	private String capabilitiesUrl;

	private String getMapUrl;
	private String version;
	private String bestInfoFormat;
	private String bestImageFormat;
	/**
	 * Null until the JSON supplies an imageFormats array.
	 */
	private Set<String> imageFormats;
	private String serverAbstract;
	private String getFeatureInfoUrl;
	private String getCapabilitiesUrl;
	private String title;

	private final static String GET_MAP_URL_KEY = "getMapUrl";
	protected final static String SERVER_KEY = "server";
	private final static String VERSION_KEY = "version";
	private final static String BEST_INFO_FORMAT_KEY = "bestInfoFormat";
	private final static String BEST_IMAGE_FORMAT_KEY = "bestImageFormat";
	private final static String IMAGE_FORMATS_KEY = "imageFormats";
	private final static String ABSTRACT_KEY = "abstract";
	private final static String GET_FEATURE_INFO_URL_KEY = "getFeatureInfoUrl";
	private final static String GET_CAPABILITIES_URL_KEY = "getCapabilitiesUrl";
	private final static String TITLE_KEY = "title";

	public Capabilities(String capabilitiesUrl) {
		this.capabilitiesUrl = capabilitiesUrl;
	}

	public String getCapabilitiesUrl() {
		return capabilitiesUrl;
	}

	public String getGetMapUrl() {
		return getMapUrl;
	}

	public String getVersion() {
		return version;
	}

	public String getBestInfoFormat() {
		return bestInfoFormat;
	}

	public String getBestImageFormat() {
		return bestImageFormat;
	}

	public Set<String> getImageFormats() {
		return imageFormats;
	}

	/**
	 * Image maps count as supported only when "text/html" is among the listed formats. Before any
	 * formats are loaded the answer is false.
	 */
	public boolean isImageMapSupported() {
		return imageFormats == null ? false : imageFormats
				.contains("text/html");
	}

	public String getServerAbstract() {
		return serverAbstract;
	}

	public String getGetFeatureInfoUrl() {
		return getFeatureInfoUrl;
	}

	public String getGetCapabilitiesUrl() {
		return getCapabilitiesUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setCapabilitiesUrl(String capabilitiesUrl) {
		this.capabilitiesUrl = capabilitiesUrl;
	}

	public void setGetMapUrl(String getMapUrl) {
		this.getMapUrl = getMapUrl;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setBestInfoFormat(String bestInfoFormat) {
		this.bestInfoFormat = bestInfoFormat;
	}

	public void setServerAbstract(String serverAbstract) {
		this.serverAbstract = serverAbstract;
	}

	public void setGetFeatureInfoUrl(String getFeatureInfoUrl) {
		this.getFeatureInfoUrl = getFeatureInfoUrl;
	}

	public void setGetCapabilitiesUrl(String getCapabilitiesUrl) {
		this.getCapabilitiesUrl = getCapabilitiesUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void populateFromJSON(JSONObject jsonObject) throws JSONException {
		// A null object, or one without the server key, leaves every field unchanged.
		if (jsonObject != null && jsonObject.has(SERVER_KEY)) {
			// getJSONObject throws JSONException when the server value is not a JSON object.
			JSONObject serverObj = jsonObject.getJSONObject(SERVER_KEY);

			if (serverObj.has(GET_MAP_URL_KEY))
				this.getMapUrl = serverObj.getString(GET_MAP_URL_KEY);
			if (serverObj.has(VERSION_KEY))
				this.version = serverObj.getString(VERSION_KEY);
			if (serverObj.has(BEST_INFO_FORMAT_KEY))
				this.bestInfoFormat = serverObj.getString(BEST_INFO_FORMAT_KEY);
			if (serverObj.has(BEST_IMAGE_FORMAT_KEY))
				this.bestImageFormat = serverObj
						.getString(BEST_IMAGE_FORMAT_KEY);

			if (serverObj.has(ABSTRACT_KEY))
				this.serverAbstract = serverObj.getString(ABSTRACT_KEY);
			if (serverObj.has(GET_FEATURE_INFO_URL_KEY))
				this.getFeatureInfoUrl = serverObj
						.getString(GET_FEATURE_INFO_URL_KEY);
			if (serverObj.has(GET_CAPABILITIES_URL_KEY))
				this.getCapabilitiesUrl = serverObj
						.getString(GET_CAPABILITIES_URL_KEY);
			if (serverObj.has(TITLE_KEY))
				this.title = serverObj.getString(TITLE_KEY);

			if (serverObj.has(IMAGE_FORMATS_KEY)) {
				JSONArray imageFormatsArr = serverObj
						.getJSONArray(IMAGE_FORMATS_KEY);
				// A fresh LinkedHashSet replaces any earlier set. It keeps the server's order and
				// drops duplicates, so ["image/png", "image/jpeg", "image/png"] yields two
				// entries.
				this.imageFormats = new LinkedHashSet<String>();
				for (int i = 0; i < imageFormatsArr.length(); i++) {
					this.imageFormats.add(imageFormatsArr.getString(i));
				}
			}
		}
	}

}
