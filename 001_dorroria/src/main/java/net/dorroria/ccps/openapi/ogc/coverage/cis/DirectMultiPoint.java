/*
 * Reads a multipoint domain from JSON. It holds either an inline list of coordinate strings or,
 * when no list is produced, a reference string.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectMultiPoint {

    enum Type { DirectMultiPoint, DirectMultiPointRef}

    private Type type;
    private List<String> coordinates;
    private String coordinatesRef;

    public DirectMultiPoint(JSONObject json) {
        parse(json);
    }

    protected void parse(JSONObject json) {
        this.type = Type.valueOf(json.optString("type"));
        JSONArray coords = json.optJSONArray("coordinates");
        // A missing or non-array "coordinates" value leaves the list null rather than empty.
        this.coordinates = coords == null ? null : JSONConverter.toStringArray(coords);
        // The reference is only a fallback, so an object that carries both keys keeps the list and
        // leaves coordinatesRef null. When "coordinatesRef" is missing as well, optString stores
        // an empty string.
        if (this.coordinates == null) {
            this.coordinatesRef = json.optString("coordinatesRef");
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<String> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<String> coordinates) {
        this.coordinates = coordinates;
    }

    public String getCoordinatesRef() {
        return coordinatesRef;
    }

    public void setCoordinatesRef(String coordinatesRef) {
        this.coordinatesRef = coordinatesRef;
    }
}
