/*
 * Defines the part every observation shares (an id, device, timestamp, type, meaning, sensor
 * procedure and location) and turns it into and out of JSON. fromJSON reads the "type" name and
 * has the matching ObservationType create an empty subclass. It lets that subclass read its own
 * value fields and then sets the shared fields itself, so these always come from the top-level
 * keys. Subclasses extend asJSON by adding to the object the base returns. Both date formats are
 * shared statics, and the methods here lock on them when used, since SimpleDateFormat is not
 * thread-safe.
 */
package net.dorroria.observations;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Observation implements ConvertibleToJSON, PopulatableFromJSON {

    /**
     * An enumeration of the known types of observations.
     */
    public enum ObservationType {
        BLOB {
            @Override
            protected Observation create() {
                return new ObsBlob();
            }
        },
        BAG {
            @Override
            protected Observation create() {
                return new ObsBag();
            }
        },
        COUNT {
            @Override
            protected Observation create() {
                return new ObsCount();
            }
        },
        NUMERIC {
            @Override
            protected Observation create() {
                return new ObsNumeric();
            }
        },
        RELATED {
            @Override
            protected Observation create() {
                return new ObsRelated();
            }
        },
        TEXT {
            @Override
            protected Observation create() {
                return new ObsText();
            }
        },
        ;

        /**
         * Gives fromJSON an empty instance to populate for the constant's type.
         */
        protected abstract Observation create();
    }

    /**
     * Written and parsed in UTC with a literal 'Z', so times keep whole seconds only.
     */
    public static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * -1 is the value when no id is set, and fromJSON also uses it when "id" is absent.
     */
    private long id = -1;
    private String deviceUuid;
    private Date timestamp;

    private ObservationType type;

    private String meaning;
    private String sensorProc;
    private Geometry sensorLocation;

    /**
     * Uses the default time zone and a 12-hour clock with an AM/PM marker.
     */
    private static final DateFormat DATE_DISPLAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

    @ScriptCallable
    public String getMeaningDisplayString() {
        final String meaningDisplay = I18N.getString("OBS_MEANING_" + getMeaning());
        return meaningDisplay != null ? meaningDisplay : getMeaning();
    }

    @ScriptCallable
    public String getValueDisplayString() {
        return getValueString();
    }

    @ScriptCallable
    public String getTimeDisplayString() {
        // The timestamp must be non-null here and in getRelativeTimeDisplayString.
        synchronized (DATE_DISPLAY_FORMAT) {
            return DATE_DISPLAY_FORMAT.format(timestamp);
        }
    }

    public String getRelativeTimeDisplayString() {
        return StringUtils.generateDurationString(timestamp.getTime());
    }

    public abstract String getValueString();


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }


    public ObservationType getType() {
        return type;
    }

    @ScriptCallable
    public String getTypeString() {
        // type must be non-null here.
        return type.toString();
    }

    public void setType(ObservationType type) {
        this.type = type;
    }


    @ScriptCallable
    public String getMeaning() {
        return meaning;
    }

    @ScriptCallable
    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public String getSensorProc() {
        return sensorProc;
    }

    @ScriptCallable
    public void setSensorProc(String sensorProc) {
        this.sensorProc = sensorProc;
    }

    @ScriptCallable
    public Geometry getSensorLocation() {
        return sensorLocation;
    }

    public void setSensorLocation(Geometry sensorLocation) {
        this.sensorLocation = sensorLocation;
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        final JSONObject result = new JSONObject()
                .put("id", id)
                .put("type", type.name())
                .put("meaning", meaning)
                .put("sensorProc", sensorProc);
        // putOpt skips deviceUuid when it is null.
        result.putOpt("deviceUuid", deviceUuid);
        // A missing timestamp is set to the current time on the object itself. So the first call
        // to asJSON, or to toString, fixes the time.
        if (timestamp == null) {
            timestamp = new Date();
        }
        synchronized (ISO_DATE_FORMAT) {
            result.put("time", ISO_DATE_FORMAT.format(timestamp));
        }

        if (sensorLocation != null) {
            result.put("sensorLocation", sensorLocation.asJSON());
        }

        return result;
    }

    public static Observation fromJSON(final JSONObject obj) throws JSONException {
        final ObservationType type;
        try {
            // An unknown or missing type name is rethrown as a JSONException.
            type = ObservationType.valueOf(obj.getString("type"));
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        }
        final Observation obs = type.create();
        // The subclass reads its fields first, and the shared fields set below override anything
        // it stored in them.
        obs.populateFromJSON(obj);
        obs.id = obj.optLong("id", -1);
        obs.type = type;
        // optString gives an empty string, not null, when "deviceUuid" is absent. "meaning" and
        // "sensorProc" are required and throw if missing.
        obs.deviceUuid = obj.optString("deviceUuid");
        obs.meaning = obj.getString("meaning");

        obs.sensorProc = obj.getString("sensorProc");

        if (obj.has("sensorLocation")) {
            obs.sensorLocation = Geometry.fromJSON(obj.getJSONObject("sensorLocation"));
        }

        try {
            final String tstamp = obj.optString("time");
            synchronized (ISO_DATE_FORMAT) {
                // An absent or empty "time" leaves the timestamp null, and a malformed one becomes
                // a JSONException.
                obs.timestamp = tstamp == null || "".equals(tstamp) ? null : ISO_DATE_FORMAT.parse(tstamp);
            }
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }

        return obs;
    }

    @Override
    public String toString() {
        // Falls back to the default Object text when serialization fails.
        try {
            return asJSON().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

}
