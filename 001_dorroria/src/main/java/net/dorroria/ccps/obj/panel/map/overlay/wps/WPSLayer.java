/*
 * Describes one layer of a capabilities document: its text fields, flags, feature identifier,
 * style names and supported coordinate systems. populateFromJSON fills these from one JSON entry,
 * and supportsCrs lets callers check a coordinate system against the parsed list.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wps;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPSLayer extends Layer {

	private String name;

	private String title;

	private String description;

	private String featureUUID;

	private boolean queryable;

	private boolean live;

	private List<String> styles = new LinkedList<String>();

	private List<SRS> supportedCrss = new LinkedList<SRS>();

	// JSON key names
	private final static String NAME_KEY = "name";
	private final static String TITLE_KEY = "title";
	private final static String DESCRIPTION_KEY = "description";
	private final static String QUERYABLE_KEY = "queryable";
	private final static String LIVE_KEY = "live";
	private final static String UUID_KEY = "FeatureUUID";

	private final static String STYLES_KEY = "styles";
	/**
	 * Applied to each entry of the styles array, not to the layer object, so it does not clash
	 * with NAME_KEY.
	 */
	private final static String STYLE_NAME_KEY = "name";
	private final static String SUPPORTED_CRSS_KEY = "supportedCrss";

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The layer name doubles as its identifier, so two layers with the same name share an
	 * identifier.
	 */
	@Override
	public String getIdentifier() {
		return getName();
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public boolean getQueryable() {
		return queryable;
	}

	public boolean getLive() {
		return live;
	}

	public List<String> getStyles() {
		return styles;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setQueryable(boolean queryable) {
		this.queryable = queryable;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public void setStyles(List<String> styles) {
		this.styles = styles;
	}

	public List<SRS> getSupportedCrss() {
		return supportedCrss;
	}

	public void addSupportedCrs(SRS srs) {
		supportedCrss.add(srs);
	}

	/**
	 * Comparison goes through the string form of the argument, so an SRS built another way but
	 * printing the same text still counts as supported; an empty list always gives false.
	 */
	public boolean supportsCrs(SRS srs) {
		for (SRS supportedSrs : supportedCrss) {
			if (supportedSrs.matches(srs.toString())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A key that is missing keeps the current value, so defaults such as false flags and empty
	 * lists survive. Styles and coordinate systems are appended to the existing lists, so a second
	 * call on the same object adds its entries again.
	 */
	@Override
	public void populateFromJSON(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {

			if (jsonObj.has(NAME_KEY)) {
				name = jsonObj.getString(NAME_KEY);
			}
			if (jsonObj.has(TITLE_KEY)) {
				title = jsonObj.getString(TITLE_KEY);
			}
			if (jsonObj.has(DESCRIPTION_KEY)) {
				description = jsonObj.getString(DESCRIPTION_KEY);
			}
			if (jsonObj.has(QUERYABLE_KEY)) {
				queryable = jsonObj.getBoolean(QUERYABLE_KEY);
			}
			if (jsonObj.has(LIVE_KEY)) {
				live = jsonObj.getBoolean(LIVE_KEY);
			}
			if (jsonObj.has(UUID_KEY)) {
				featureUUID = jsonObj.getString(UUID_KEY);
			}
			if (jsonObj.has(STYLES_KEY)) {
				JSONArray stylesJsonArray = jsonObj.getJSONArray(STYLES_KEY);

				if (stylesJsonArray != null) {
					for (int i = 0; i < stylesJsonArray.length(); i++) {

						JSONObject styleJsonObject = stylesJsonArray.getJSONObject(i);

						// A style entry without a name is skipped, so the style list can be
						// shorter than the JSON array.
						if (styleJsonObject != null) {
							if (styleJsonObject.has(STYLE_NAME_KEY)) {
								styles.add(styleJsonObject.getString(STYLE_NAME_KEY));
							}
						}
					}

				}
			}
			if (jsonObj.has(SUPPORTED_CRSS_KEY)) {
				JSONArray crsJsonArray = jsonObj.getJSONArray(SUPPORTED_CRSS_KEY);
				if (crsJsonArray != null) {
					for (int i = 0; i < crsJsonArray.length(); i++) {
						// Each coordinate system string is turned into an SRS in array order; one
						// bad entry throws and ends the parse part way through.
						supportedCrss.add(SRS.valueOf(crsJsonArray.getString(i)));
					}
				}
			}
		}
	}

	public String getFeatureUUID() {
		return featureUUID;
	}

	public void setFeatureUUID(String featureUUID) {
		this.featureUUID = featureUUID;
	}
}
