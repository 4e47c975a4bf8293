/*
 * Reads a collection's extent JSON into an optional spatial part and an optional temporal part.
 * The outer parse only checks which keys exist. The inner classes take Object and test its type,
 * so each accepts either a JSON object or a bare array. Spatial turns one bounding box into an
 * Envelope tagged with an SRS derived from the crs string; Temporal keeps each interval as a list
 * of strings.
 */
package net.dorroria.ccps.openapi.ogc.common;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

import org.json.JSONArray;
import org.json.JSONObject;

public class Extent {

    private Spatial spatial;
    private Temporal temporal;

    public Extent(JSONObject extentJSON) {
        parse(extentJSON);
    }

    /**
     * The argument must be non-null; each part stays null when its key is absent.
     */
    private void parse(JSONObject extentJSON) {
        if (extentJSON.has("spatial")) {
            spatial = new Spatial(extentJSON.get("spatial"));
        }
        if (extentJSON.has("temporal")) {
            temporal = new Temporal(extentJSON.get("temporal"));
        }
    }

    public Spatial getSpatial() {
        return spatial;
    }

    public void setSpatial(Spatial spatial) {
        this.spatial = spatial;
    }

    public Temporal getTemporal() {
        return temporal;
    }

    public void setTemporal(Temporal temporal) {
        this.temporal = temporal;
    }

    public class Spatial {

        /**
         * Built from the first four numbers of the chosen box, in array order, with
         * SRS.valueOf(crs) naming its reference system.
         */
        private Envelope bbox;
        private String crs;

        public Spatial(Object json) {
            parseSpatial(json);
        }

        /**
         * Any input that is neither an object nor an array, including null, leaves both fields
         * null.
         */
        private void parseSpatial(Object json) {
            if (json instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) json;
                // "crs" is optional; without it the bbox is in EPSG:4326 (CRS84), as for a bare array.
                crs = jsonObject.optString("crs", "EPSG:4326");

                // bbox holds an array of bounding boxes; only the first one is used.
                bbox = getBBox(jsonObject.optJSONArray("bbox").getJSONArray(0), crs);

            } else if (json instanceof JSONArray) {
                // A bare array is a single box of four numbers, not a list of boxes, so it is
                // passed straight to getBBox.
                crs = "EPSG:4326";
                bbox = getBBox((JSONArray) json, crs);
            }
        }

        /**
         * Reads indices 0 to 3 with getDouble, which throws if the box has fewer than four entries
         * or a non-numeric one; any extra entries are ignored.
         */
        private Envelope getBBox(JSONArray firstBbox, String crs) {
            return new Envelope(SRS.valueOf(crs), firstBbox.getDouble(0), firstBbox.getDouble(1), firstBbox.getDouble(2), firstBbox.getDouble(3));
        }

        public Envelope getBbox() {
            return bbox;
        }

        public void setBbox(Envelope bbox) {
            this.bbox = bbox;
        }

        public String getCrs() {
            return crs;
        }

        public void setCrs(String crs) {
            this.crs = crs;
        }
    }

    private class Temporal {

        private List<List<String>> intervals;
        private String trs;

        public Temporal(Object json) {
            parseTemporal(json);
        }

        /**
         * Null or any other type leaves both intervals and trs null.
         */
        private void parseTemporal(Object json) {
            if (json != null) {
                if (json instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) json;
                    // getString makes "trs" mandatory in the object form; a missing key throws a
                    // JSONException.
                    trs = jsonObject.getString("trs");
                    parseIntervals(jsonObject.optJSONArray("interval"));

                } else if (json instanceof JSONArray) {
                    // The bare-array form is read as one interval: [a, b] becomes the single list
                    // [a, b], and a JSON null element becomes the string "null" through toString.
                    this.intervals = new ArrayList<>();
                    JSONArray intervals = (JSONArray) json;
                    List<String> intervalValues = new ArrayList<>();
                    for(int j = 0; j < intervals.length(); j++) {
                        intervalValues.add(intervals.get(j).toString());
                    }
                    this.intervals.add(intervalValues);
                }
            }
        }

        /**
         * Each element of "interval" must itself be an array. Nested values are converted with
         * toString, so numbers and nulls end up as text.
         */
        private void parseIntervals(JSONArray intervals) {
            this.intervals = new ArrayList<>();
            for(int i=0; i<intervals.length(); i++) {
                JSONArray interval = intervals.getJSONArray(i);
                List<String> intervalValues = new ArrayList<>();
                for(int j=0; j<interval.length(); j++) {
                    intervalValues.add(interval.get(j).toString());
                }
                this.intervals.add(intervalValues);
            }
        }
    }
}
