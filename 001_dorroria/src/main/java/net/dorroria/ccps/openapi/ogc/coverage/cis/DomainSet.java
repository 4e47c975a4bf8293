/*
 * Parses a coverage domain from JSON text or from an object. The "type" value decides between a
 * file reference and inline grid or multipoint parts.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import org.json.JSONObject;

public class DomainSet {

    enum Type { DomainSet, DomainSetRef}

    private Type type;
    private FileReference fileRefrence;
    private GeneralGrid generalGrid;
    private DirectMultiPoint directMultiPoint;

    /**
     * new JSONObject throws JSONException when the text is not a valid JSON object.
     */
    public DomainSet(String json) {
        parse(new JSONObject(json));
    }

    public DomainSet(JSONObject json) {
        parse(json);
    }

    private void parse(JSONObject json) {
        type = Type.valueOf(json.optString("type"));
        // For a DomainSetRef only the "fileRefrence" key is read, spelled that way, so the grid
        // and multipoint stay null. Any other type leaves fileRefrence null.
        if (Type.DomainSetRef.equals(type)) {
            fileRefrence = new FileReference(json.optJSONObject("fileRefrence"));
        } else {
            JSONObject obj = json.optJSONObject("generalGrid");
            // Either, both or neither of the grid and the multipoint may end up set; each is null
            // when its key is missing.
            generalGrid = obj == null ? null : new GeneralGrid(obj);
            obj = json.optJSONObject("directMultiPoint");
            directMultiPoint = obj == null ? null : new DirectMultiPoint(obj);
        }
    }

    public FileReference getFileRefrence() {
        return fileRefrence;
    }

    public void setFileRefrence(FileReference fileRefrence) {
        this.fileRefrence = fileRefrence;
    }

    public GeneralGrid getGeneralGrid() {
        return generalGrid;
    }

    public void setGeneralGrid(GeneralGrid generalGrid) {
        this.generalGrid = generalGrid;
    }

    public DirectMultiPoint getDirectMultiPoint() {
        return directMultiPoint;
    }

    public void setDirectMultiPoint(DirectMultiPoint directMultiPoint) {
        this.directMultiPoint = directMultiPoint;
    }
}
