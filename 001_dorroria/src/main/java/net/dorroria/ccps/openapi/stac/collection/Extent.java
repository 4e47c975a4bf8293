/*
 * Reads the extent object of a STAC Collection into plain lists for scripts. The constructor walks
 * "spatial.bbox", an array of coordinate arrays, and "temporal.interval", an array of [start, end]
 * pairs, adding one list per entry. A missing object or array leaves its list empty, not null.
 */
package net.dorroria.ccps.openapi.stac.collection;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extent of a STAC Collection: bounding boxes ([minX, minY, maxX, maxY], the first one covering
 * all) and time intervals ([start, end], either open as null).
 */
public class Extent implements CCPSLoadable {
    private List<List<Double>> bboxes = new ArrayList<>();
    private List<List<String>> intervals = new ArrayList<>();

    public Extent(JSONObject json) {
        JSONObject spatial = json.optJSONObject("spatial");
        // Either level may be absent, so the spatial object is checked before its array is read.
        // getJSONArray(i) below still throws if an entry is not an array.
        JSONArray bboxArray = spatial != null ? spatial.optJSONArray("bbox") : null;
        if (bboxArray != null) {
            for (int i = 0; i < bboxArray.length(); i++) {
                bboxes.add(JSONConverter.toDoubleArray(bboxArray.getJSONArray(i)));
            }
        }
        JSONObject temporal = json.optJSONObject("temporal");
        JSONArray intervalArray = temporal != null ? temporal.optJSONArray("interval") : null;
        if (intervalArray != null) {
            for (int i = 0; i < intervalArray.length(); i++) {
                JSONArray interval = intervalArray.getJSONArray(i);
                List<String> times = new ArrayList<>();
                for (int j = 0; j < interval.length(); j++) {
                    // A JSON null becomes a Java null rather than the text "null". So [start,
                    // null] reads as an interval with a start and an open end.
                    times.add(interval.isNull(j) ? null : interval.getString(j));
                }
                intervals.add(times);
            }
        }
    }

    @ScriptCallable
    public List<List<Double>> getBboxes() {
        return bboxes;
    }

    @ScriptCallable
    public List<List<String>> getIntervals() {
        return intervals;
    }
}
