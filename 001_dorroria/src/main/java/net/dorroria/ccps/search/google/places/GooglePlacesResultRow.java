/*
 * Fills one places result row from a JSON object. It copies "name" into the row's name, "vicinity"
 * into its description, and "geometry" into a GoogleGeometry whose best available shape becomes
 * the row's geometry. These rows are not cacheable, carry no named data, and use their title as
 * the summary.
 */
package net.dorroria.ccps.search.google.places;

import net.dorroria.ccps.search.google.GoogleGeometry;
import net.dorroria.ccps.search.google.GoogleResultRow;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesResultRow extends GoogleResultRow {
    private String name;
    private String vicinity;
    private GoogleGeometry placesGeometry;

    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        if (obj.has("name")) {
            name = obj.getString("name");
            setName(name);
        }

        if (obj.has("vicinity")) {
            vicinity = obj.getString("vicinity");
            setDescription(vicinity);
        }

        if (obj.has("geometry")) {
            // The local shadows the field and is assigned to the field only after parsing
            // succeeds, so a parse error leaves the field as it was.
            GoogleGeometry placesGeometry = new GoogleGeometry();
            placesGeometry.populateFromJSON(obj.getJSONObject("geometry"));

            this.placesGeometry = placesGeometry;
        }

        // This checks the field, so a geometry from an earlier call still applies when the object
        // has no "geometry". The first non-null shape wins, in the order viewport, bounds,
        // location.
        if (this.placesGeometry != null) {
            if (this.placesGeometry.getViewport() != null) {
                setGeometry(this.placesGeometry.getViewport());
            } else if (this.placesGeometry.getBounds() != null) {
                setGeometry(this.placesGeometry.getBounds());
            } else if (this.placesGeometry.getLocation() != null) {
                setGeometry(this.placesGeometry.getLocation());
            }
        }
    }

    @Override
    public GoogleGeometry getGoogleGeometry() {
        return placesGeometry;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public String getData(String dataName) {
        // There is no named data for places rows; every name gives null.
        return null;
    }

    @Override
    public CharSequence getSummary() {
        return getTitle();
    }
}
