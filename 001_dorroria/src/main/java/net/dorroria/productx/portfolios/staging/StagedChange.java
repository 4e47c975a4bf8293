/*
 * Holds one staged change parsed from server JSON: id, user names, date, size, optional details,
 * revision ids and apply order. asJSON writes the same keys back, so a saved descriptor file can
 * be parsed by the same constructor.
 */
package net.dorroria.productx.portfolios.staging;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.script.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StagedChange implements ConvertibleToJSON {
    private long id;
    private String username;
    private String displayName;
    private Date date;
    private long size;
    private JSONObject details;
    private int applyOrder;
    private Set<String> revisions = new HashSet<String>();

    public StagedChange(JSONObject jsonObject) {
        initWithJsonObject(jsonObject);
    }

    private void initWithJsonObject(JSONObject jsonObject) {
        // "id", "date", "size" and "revisions" are required, since org.json's getLong, getString
        // and getJSONArray throw JSONException when a key is missing; the other keys are optional.
        id = jsonObject.getLong("id");
        // org.json optString returns an empty string for a missing key, so these two fields end up
        // as "" rather than null.
        username = jsonObject.optString("username");
        displayName = jsonObject.optString("displayName");
        date = DateUtils.fromIsoDateString(jsonObject.getString("date"));
        size = jsonObject.getLong("size");
        details = jsonObject.optJSONObject("details");
        // Revisions are stored in a set, so duplicate ids in the array collapse into one.
        JSONArray revArray = jsonObject.getJSONArray("revisions");
        for(int i = 0; i < revArray.length(); i++) {
            revisions.add(revArray.getString(i));
        }
        // A missing "order" defaults to 0.
        applyOrder = jsonObject.optInt("order", 0);
    }

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getDate() {
        return date;
    }

    public long getSize() {
        return size;
    }

    public JSONObject getDetails() {
        return details;
    }

    public Set<String> getRevisions() {
        return revisions;
    }

    public int getApplyOrder() {
        return applyOrder;
    }

    public void setApplyOrder(int applyOrder) {
        this.applyOrder = applyOrder;
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        // putOpt skips null values, so a null username, displayName or details key is left out of
        // the output.
        jsonObject.putOpt("username", username);
        jsonObject.putOpt("displayName", displayName);
        jsonObject.put("date", DateUtils.toIsoDateString(date));
        jsonObject.put("size", size);
        jsonObject.putOpt("details", details);
        // The "revisions" key is written only when at least one revision exists.
        if(!revisions.isEmpty()) {
            JSONArray array = new JSONArray();
            for(String revision : revisions) {
                array.put(revision);
            }
            jsonObject.put("revisions", array);
        }
        jsonObject.put("order", applyOrder);
        return jsonObject;
    }
}
