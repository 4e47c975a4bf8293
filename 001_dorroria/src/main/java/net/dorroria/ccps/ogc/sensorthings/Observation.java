/*
 * Holds one measurement: its result as text, its phenomenon and result times as epoch
 * milliseconds, its quality and parameters, and its datastream and feature of interest. Times are
 * set either as numbers or from ISO 8601 text through parseTime, and read back as text through
 * TimeFormatter. toJSON uses those strings, so the times on the wire follow that formatter. toJSON
 * refers to the datastream and feature only by their remote ids, so those entities must be pushed
 * first for the links to appear.
 */
package net.dorroria.ccps.ogc.sensorthings;

import java.time.OffsetDateTime;
import java.util.Date;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

/**
 * A SensorThings Observation. Times are epoch milliseconds here and ISO 8601 on the wire; the
 * result is kept as text.
 */
public class Observation extends AbstractSensorThing implements CCPSLoadable {
    /**
     * Kept as text whatever JSON type the value had.
     */
    private String result;
    /**
     * Null until set. The long setters box the value, and the string setter leaves it null on text
     * it cannot parse.
     */
    private Long phenomenonTime;
    private Long resultTime;
    private String resultQuality;
    private Integer validTime;
    /**
     * Parameters JSON is kept as text; toJSON parses it back into an object.
     */
    private String parameters;
    private DataStream dataStream;
    private FeatureOfInterest featureOfInterest;

    public Observation() {
    }

    public Observation(int id) {
        setId(id);
    }

    @ScriptCallable
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @ScriptCallable
    public Long getPhenomenonTime() {
        return phenomenonTime;
    }

    public void setPhenomenonTime(long phenomenonTime) {
        this.phenomenonTime = phenomenonTime;
    }

    @ScriptCallable
    public String getPhenomenonTimeString() {
        // An unset time gives null, so toJSON leaves the key out.
        return phenomenonTime != null ? TimeFormatter.format(new Date(phenomenonTime)) : null;
    }

    /**
     * Takes an ISO 8601 instant, or the start of an interval "start/end"; anything else leaves
     * the time unset.
     */
    public void setPhenomenonTimeString(String phenomenonTime) {
        this.phenomenonTime = parseTime(phenomenonTime);
    }

    @ScriptCallable
    public Long getResultTime() {
        return resultTime;
    }

    public void setResultTime(long resultTime) {
        this.resultTime = resultTime;
    }

    @ScriptCallable
    public String getResultTimeString() {
        return resultTime != null ? TimeFormatter.format(new Date(resultTime)) : null;
    }

    public void setResultTimeString(String resultTime) {
        this.resultTime = parseTime(resultTime);
    }

    @ScriptCallable
    public String getResultQuality() {
        return resultQuality;
    }

    public void setResultQuality(String resultQuality) {
        this.resultQuality = resultQuality;
    }

    public Integer getValidTime() {
        return validTime;
    }

    public void setValidTime(int validTime) {
        this.validTime = validTime;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getParametersString() {
        return parameters;
    }

    @ScriptCallable
    public DataStream getDataStream() {
        return dataStream;
    }

    public void setDataStream(DataStream dataStream) {
        this.dataStream = dataStream;
    }

    public FeatureOfInterest getFeatureOfInterest() {
        return featureOfInterest;
    }

    public void setFeatureOfInterest(FeatureOfInterest featureOfInterest) {
        this.featureOfInterest = featureOfInterest;
    }

    @Override
    public String getPath() {
        return "Observations";
    }

    @Override
    public String toJSON() {
        // Parameters are stored as text and parsed here, so text that is not a JSON object makes
        // JSONObject throw while the body is built. The datastream and feature of interest go in
        // as {"@iot.id": n} links, and an unpushed one is dropped as null.
        return new JSONObject().put("phenomenonTime", getPhenomenonTimeString())
                .put("resultTime", getResultTimeString())
                .put("result", result)
                .put("resultQuality", resultQuality)
                .put("parameters", parameters != null ? new JSONObject(parameters) : null)
                .put("Datastream", SensorThing.link(dataStream))
                .put("FeatureOfInterest", SensorThing.link(featureOfInterest)).toString();
    }

    /**
     * Returns epoch milliseconds for an ISO 8601 date-time with an offset, or null. Only the part
     * before the first slash is read, so an interval "start/end" yields the start. A time ending
     * in +01:00 gives 3600000 ms less than the same clock time ending in Z.
     */
    private static Long parseTime(String time) {
        // Null would throw on split, and empty text is answered early as well.
        if (time == null || time.isEmpty()) {
            return null;
        }
        try {
            // OffsetDateTime.parse needs an offset such as Z or +02:00, so a local time without
            // one fails and ends up null.
            return OffsetDateTime.parse(time.split("/")[0]).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
