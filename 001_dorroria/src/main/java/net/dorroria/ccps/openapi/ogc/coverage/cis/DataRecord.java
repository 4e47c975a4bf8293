/*
 * Builds a description of one range field from a JSON object. The constructor hands the object to
 * parse, which fills the plain string fields and then builds the unit, constraint and encoding
 * objects wherever their keys hold JSON objects. The "type" text picks the enum value, so it must
 * match a constant name. Getters and setters then expose the parsed values.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONObject;

public class DataRecord {

    /**
     * valueOf matches these constant names against the JSON "type" text case-sensitively, so
     * "quantity" is rejected.
     */
    enum Type { Quantity, Count}

    private Type type;
    private String id;
    private String name;
    private String definition;
    private String nodata;
    private UOM uom;
    private Constraint constraint;

    private EncodingInfo encodingInfo;
    private JSONObject _meta;

    public DataRecord(JSONObject json) {
        parse(json);
    }

    protected void parse(JSONObject json) {
        // optString returns an empty string when "type" is missing, and valueOf then throws
        // IllegalArgumentException, so a record without a known type cannot be built.
        this.type = Type.valueOf(json.optString("type"));
        this.id = json.optString("id");
        this.name = json.optString("name");
        this.definition = JSONConverter.getStringOrNull(json,"definition");
        this.nodata = JSONConverter.getStringOrNull(json,"nodata");
        // Each nested part stays null unless its key holds a JSON object, because each one is
        // built only inside its own null check.
        JSONObject obj = json.optJSONObject("uom");
        if (obj != null) {
            this.uom = new UOM(obj);
        }
        obj = json.optJSONObject("constraint");
        if (obj != null) {
            this.constraint = new Constraint(obj);
        }
        obj = json.optJSONObject("encodingInfo");
        if (obj != null) {
            this.encodingInfo = new EncodingInfo(obj);
        }
        // Keeps the raw "_meta" object as it is, or null when it is absent or not an object.
        this._meta = json.optJSONObject("_meta");
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public UOM getUom() {
        return uom;
    }

    public void setUom(UOM uom) {
        this.uom = uom;
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public void setConstraint(Constraint constraint) {
        this.constraint = constraint;
    }

    public String getNodata() {
        return nodata;
    }

    public void setNodata(String nodata) {
        this.nodata = nodata;
    }

    public EncodingInfo getEncodingInfo() {
        return encodingInfo;
    }

    public void setEncodingInfo(EncodingInfo encodingInfo) {
        this.encodingInfo = encodingInfo;
    }
}
