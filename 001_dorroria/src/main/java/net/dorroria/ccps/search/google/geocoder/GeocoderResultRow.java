/*
 * Turns one geocoder result object into a search row. It keeps the formatted address and the
 * parsed geometry, splits the address into a short name and a wrapped description, and picks the
 * geometry to display. getGoogleGeometry returns null until populateFromJSON has read a geometry
 * key.
 */
package net.dorroria.ccps.search.google.geocoder;

import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.search.google.GoogleGeometry;
import net.dorroria.ccps.search.google.GoogleResultRow;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderResultRow extends GoogleResultRow {
	private String formatted_address;
	private GoogleGeometry geocoderGeometry;
	
	/**
	 * Both limits count characters including the ", " separators, with 25 and 35 passed as
	 * defaults.
	 */
	private final int maxNameLength = PropertyManager.integerValueForKey("GEOCODER_MAX_NAME_LENGTH", 25);
	private final int maxDecriptionLength = PropertyManager.integerValueForKey("GEOCODER_MAX_DESC_LENGTH", 35);
	
	public GeocoderResultRow() {
	}

	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {
		if (obj.has("formatted_address")) {
			formatted_address = obj.getString("formatted_address");
		}

		if (obj.has("geometry")) {
			// Parsed into a local first, so the field is replaced only after parsing succeeds.
			GoogleGeometry geocoderGeometry = new GoogleGeometry();
			geocoderGeometry.populateFromJSON(obj.getJSONObject("geometry"));
			this.geocoderGeometry = geocoderGeometry;
		}

		if (formatted_address != null) {
			String[] addressLines = formatted_address.split(",");
			StringBuilder nameBuilder = new StringBuilder();
			StringBuilder desciptionBuilder = new StringBuilder();
			StringBuilder curDesciptionBuilder = new StringBuilder();
			boolean nameBuilt = false;
			// The first comma part always starts the name, even past the limit, and later parts
			// join while the total fits. The first part that does not fit ends the name and, in
			// the same pass, opens the description, so no part is dropped. Example with limit 25
			// and parts of length 10, 11, 8, 3: 10 goes in, then 10+11+2=23 fits, then 23+8+2=33
			// does not. The description then becomes 8+3+2=13.
			for (int i = 0; i < addressLines.length; i++) {
				String curAddLine = addressLines[i].trim();
				if (!nameBuilt) {
					if (nameBuilder.length() == 0) {
						nameBuilder.append(curAddLine);
					} else if ((nameBuilder.length() + curAddLine.length() + 2) <= this.maxNameLength) {
						nameBuilder.append(", ");
						nameBuilder.append(curAddLine);
					} else {
						nameBuilt = true;
					}
				}
				
				if (nameBuilt) {
					if (curDesciptionBuilder.length() == 0) {
						curDesciptionBuilder.append(curAddLine);
					} else if ((curDesciptionBuilder.length() + curAddLine.length() + 2) <= this.maxDecriptionLength){
						curDesciptionBuilder.append(", ");
						curDesciptionBuilder.append(curAddLine);
					} else {
						if (desciptionBuilder.length() > 0) {
							desciptionBuilder.append("\n");
						}
						desciptionBuilder.append(curDesciptionBuilder.toString());
						curDesciptionBuilder = new StringBuilder();
						curDesciptionBuilder.append(curAddLine);
					}
				}
			}
			// Flushes the last pending line, which the loop never appends.
			if (curDesciptionBuilder.length() > 0) {
				if (desciptionBuilder.length() > 0) {
					desciptionBuilder.append("\n");
				}
				desciptionBuilder.append(curDesciptionBuilder.toString());
			}
			setName(nameBuilder.toString());
			setDescription(desciptionBuilder.toString());
		}
		
		// Prefers the viewport, then the bounds, then the location, the reverse of
		// getPointGeometry's order.
		if (geocoderGeometry != null) {
			if (geocoderGeometry.getViewport() != null) {
				setGeometry(geocoderGeometry.getViewport());
			} else if (geocoderGeometry.getBounds() != null) {
				setGeometry(geocoderGeometry.getBounds());
			} else if (geocoderGeometry.getLocation() != null) {
				setGeometry(geocoderGeometry.getLocation());
			}
		}
	}

	@Override
	public GoogleGeometry getGoogleGeometry() {
		return geocoderGeometry;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public String getData(String dataName) {
		return null;
	}

	@Override
	public CharSequence getSummary() {
		return getTitle();
	}
}
