/*
 * Turns a JSON array of four-number boxes into EPSG:4326 Envelopes, and can fold them into one
 * envelope. Both constructors go through parse. A null or empty array leaves extents null.
 */
package net.dorroria.ccps.openapi.ogc.maps;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

import org.json.JSONArray;

public class MapExtent {

    private List<Envelope> extents;

    public MapExtent(String json) {
        parse(new JSONArray(json));
    }

    public MapExtent(JSONArray json) {
        parse(json);
    }

    private void parse(JSONArray json) {

        if (json != null && !json.isEmpty()) {

            extents = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                JSONArray extentJson = json.getJSONArray(i);
                // Each inner array is read by position 0 to 3 in that order. An inner array with
                // fewer than four numbers makes getDouble throw JSONException.
                extents.add(new Envelope(SRS.EPSG4326, extentJson.getDouble(0), extentJson.getDouble(1),
                        extentJson.getDouble(2), extentJson.getDouble(3)));
            }

        }
    }

    public List<Envelope> getExtents() {
        return extents;
    }

    public void setExtents(List<Envelope> extents) {
        this.extents = extents;
    }

    public Envelope getEnvelope() {
        Envelope fullEnvelope = null;
        // Needs extents to be non-null. A null extents throws NullPointerException here, and an
        // empty list returns null.
        for (Envelope extent : extents) {
            if (fullEnvelope == null) {
                // The first extent becomes the accumulator, and every later extent is passed to
                // include on it.
                fullEnvelope = extent;
            } else {
                fullEnvelope.include(extent);
            }
        }
        return fullEnvelope;
    }
}
