package net.dorroria.ccps.openapi.ogc.coverage.cis;

import org.json.JSONObject;

/**
 * Reference to the file that holds a domain set given by reference. A null object gives an empty
 * reference.
 */
public class FileReference {
    private String type;
    private String fileReference;

    public FileReference(JSONObject json) {
        if (json != null) {
            type = json.optString("type", null);
            fileReference = json.optString("fileReference", null);
        }
    }

    public String getType() {
        return type;
    }

    public String getFileReference() {
        return fileReference;
    }
}
