/*
 * Extends the common collection info with an optional feature preview, read from a "preview"
 * member during parsing.
 */
package net.dorroria.ccps.openapi.ogc.feature;

import java.util.List;

import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.extensions.FeaturePreview;

import org.json.JSONObject;

public class CollectionInfo extends net.dorroria.ccps.openapi.ogc.common.CollectionInfo {
    private FeaturePreview preview;

    public CollectionInfo(String id, List<Link> links) {
        super(id, links);
    }

    /**
     * The text must be a JSON object, otherwise the JSONObject constructor throws JSONException.
     */
    public CollectionInfo(String collectionJSON) {
        super(new JSONObject(collectionJSON));
    }

    public CollectionInfo(JSONObject collectionJSON) {
        super(collectionJSON);
    }

    @Override
    protected void parse(JSONObject collectionInfo) {
        super.parse(collectionInfo);
        if ( collectionInfo.has("preview")) {
            this.preview = new FeaturePreview(collectionInfo.getJSONObject("preview"));
        }
    }

    public FeaturePreview getPreview() {
        return preview;
    }

    public void setPreview(FeaturePreview preview) {
        this.preview = preview;
    }
}
