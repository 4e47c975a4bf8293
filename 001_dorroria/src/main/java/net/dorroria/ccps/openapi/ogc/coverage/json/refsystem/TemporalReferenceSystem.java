/*
 * Reads a temporal reference system entry from JSON, keeping its type and calendar name.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.refsystem;

import org.json.JSONObject;

public class TemporalReferenceSystem implements ReferenceSystem {
    private Type type;
    private String calendar;

    public TemporalReferenceSystem(JSONObject jsonObject) {
        parse(jsonObject);
    }

    private void parse(JSONObject jsonObject) {
        // The type must match a Type constant exactly, or valueOf throws. Nothing here checks that
        // it is TemporalRS; ReferenceSystemConnection builds this class only for that kind.
        type = Type.valueOf(jsonObject.optString("type"));
        calendar = jsonObject.optString("calendar");
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCalendar() {
        return calendar;
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }
}
