/*
 * Links a list of coordinate names to the reference system that defines them. The concrete system
 * class is chosen from the nested object's "type" field.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.refsystem;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONObject;

public class ReferenceSystemConnection {
    private List<String> coordinates;
    private ReferenceSystem system;

    public ReferenceSystemConnection(JSONObject jsonObject) {
        parse(jsonObject);
    }

    /**
     * The "system" key must hold an object, since getReferenceSystemType reads its type straight
     * away.
     */
    private void parse(JSONObject jsonObject) {
        coordinates = JSONConverter.toStringArray(jsonObject.optJSONArray("coordinates"));
        system = getReferenceSystemType(jsonObject.optJSONObject("system"));
    }

    /**
     * The three CRS kinds share CRSReferenceSystem; for example, a "VerticalCRS" entry becomes a
     * CRSReferenceSystem whose type is VerticalCRS. An unknown name throws in valueOf before the
     * switch, so the final null return is reached only for a Type constant the switch has no case
     * for.
     */
    private ReferenceSystem getReferenceSystemType(JSONObject jsonObject) {
        ReferenceSystem.Type type = ReferenceSystem.Type.valueOf(jsonObject.optString("type"));
        switch (type){
            case GeographicCRS:
            case ProjectedCRS:
            case VerticalCRS:
                return new CRSReferenceSystem(jsonObject);
            case TemporalRS:
                return new TemporalReferenceSystem(jsonObject);
            case IdentifierRS:
                return new IdentifierBasedReferenceSystem(jsonObject);
        }
        return null;
    }

    public List<String> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<String> coordinates) {
        this.coordinates = coordinates;
    }

    public ReferenceSystem getSystem() {
        return system;
    }

    public void setSystem(ReferenceSystem system) {
        this.system = system;
    }
}
