/*
 * Carries a binary observation value with an optional MIME type. In JSON, the bytes travel as
 * Base64 text under "value", and the type goes under "Content-Type" inside a "metadata" object. An
 * associated location is read from JSON, but it is not written back and has no setter.
 */
package net.dorroria.observations;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.util.Base64Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ObsBlob extends Observation {

    private byte[] value;

    /**
     * Stored as given. A null type leaves metadata out of the JSON.
     */
    private String mimeType;
    private String assocLocation = null;

    private static final String ASSOC_LOCATION_KEY = "assocLocation";
    private static final String VALUE_KEY = "value";
    private static final String METADATA_KEY = "metadata";
    private static final String CONTENT_TYPE_KEY = "Content-Type";

    public ObsBlob() {
        setType(ObservationType.BLOB);
    }

    @Override
    public String getValueString() {
        // Binary content has no text form, so displays show nothing for the value.
        return "";
    }

    public byte[] getValue() {
        return value;
    }

    @ScriptCallable
    public void setValue(byte[] value) {
        this.value = value;
    }

    @ScriptCallable
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @ScriptCallable
    public String getMimeType() {
        return mimeType;
    }

    public String getAssocLocation() {
        return assocLocation;
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        final JSONObject result = super.asJSON();
        if (value != null) {
            // Null bytes leave the value key out entirely.
            final String encoded = Base64Utils.encodeToString(value);
            result.put(VALUE_KEY, encoded);
        }
        if (mimeType != null) {
            // An existing metadata object is extended rather than replaced.
            if (!result.has(METADATA_KEY)) {
                result.put(METADATA_KEY, new JSONObject());
            }
            result.getJSONObject(METADATA_KEY).put(CONTENT_TYPE_KEY, mimeType);
        }
        return result;
    }

    @Override
    public void populateFromJSON(final JSONObject obj) throws JSONException {
        // Each key is optional, and an absent key leaves its field as it was.
        if (obj.has(VALUE_KEY)) {
            final String b64 = obj.getString(VALUE_KEY);
            value = Base64Utils.decode(b64);
        }
        if (obj.has(METADATA_KEY)) {
            final JSONObject metadataJsonObject = obj.getJSONObject(METADATA_KEY);
            if (metadataJsonObject.has(CONTENT_TYPE_KEY)) {
                mimeType = metadataJsonObject.getString(CONTENT_TYPE_KEY);
            }
        }
        if (obj.has(ASSOC_LOCATION_KEY)) {
            assocLocation = obj.getString(ASSOC_LOCATION_KEY);
        }
    }

}
