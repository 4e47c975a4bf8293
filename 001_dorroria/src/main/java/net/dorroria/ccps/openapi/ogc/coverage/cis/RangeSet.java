/*
 * Parses range values from JSON text into a type, a list of file reference strings and an optional
 * inline data block.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONObject;

public class RangeSet {

    enum Type { RangeSet, RangeSetRef}

    private Type type;
    private List<String> fileReferences;
    private DataBlock dataBlock;

    /**
     * This is the only constructor, and it takes text. Malformed text throws JSONException from
     * the JSONObject constructor.
     */
    public RangeSet(String json) {
        parse(new JSONObject(json));
    }

    protected void parse(JSONObject json) {
        // valueOf is the only check on the type. Both the "fileReference" array and "dataBlock"
        // are read whatever the type is.
        this.type = Type.valueOf(json.optString("type"));
        this.fileReferences = JSONConverter.toStringArray(json.optJSONArray("fileReference"));
        JSONObject dataBlock = json.optJSONObject("dataBlock");
        // dataBlock stays null unless its key holds a JSON object.
        this.dataBlock = dataBlock == null ? null : new DataBlock(dataBlock);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<String> getFileReferences() {
        return fileReferences;
    }

    public void setFileReferences(List<String> fileReferences) {
        this.fileReferences = fileReferences;
    }

    public DataBlock getDataBlock() {
        return dataBlock;
    }

    public void setDataBlock(DataBlock dataBlock) {
        this.dataBlock = dataBlock;
    }
}
