/*
 * Maps sensor-model codes in both directions: integer code to text and text to constant. The codes
 * cover observation and encoding types and task status values. Each constant holds a numeric code,
 * from 1 through 13 in declared order, and a text value, such as a media type, a reference link or
 * a status label. The two static lookups walk all constants and return the first match, or null
 * when nothing matches.
 */
package net.dorroria.ccps.ogc.sensorthings;

public enum ValueCode {
    //Format
    GEO_JSON(1, "application/vnd.geo+json"),
    OM_CATEGORY_OBS(2, "http://www.opengis.net/def/observationType/OGC-OM/2.0/OM_CategoryObservation"),
    OM_COUNT_OBS(3, "http://www.opengis.net/def/observationType/OGC-OM/2.0/OM_CountObservation"),
    OM_MEASUREMENT(4, "http://www.opengis.net/def/observationType/OGC-OM/2.0/OM_Measurement"),
    OM_OBSERVATION(5, "http://www.opengis.net/def/observationType/OGC-OM/2.0/OM_Observation"),
    OM_TRUTH_OBS(6, "http://www.opengis.net/def/observationType/OGC-OM/2.0/OM_TruthObservation"),
    PDF(7, "application/pdf"),
    SENSOR_ML(8, "http://www.opengis.net/doc/IS/SensorML/2.0"),

    //Status Values
    NOT_STARTED(9, "Not Started"),
    IN_PROGRESS(10, "In Progress"),
    DONE(11, "Done"),
    BLOCKED(12, "Blocked"),
    ERROR(13, "Error");

    private Integer code;
    private String value;

    ValueCode(Integer code, String value) {
        this.code = code;
        this.value = value;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Overloads the built-in valueOf(String) and searches by number. Code is an Integer, so equals
     * compares the boxed value, not identity. For example, 4 returns OM_MEASUREMENT, while 0 or 14
     * returns null.
     */
    public static ValueCode valueOf(int code) {
        for (ValueCode vc : ValueCode.values()) {
            if (vc.getCode().equals(code)) {
                return vc;
            }
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "done" finds nothing while "Done" returns DONE.
     * Null input also returns null, because equals(null) is false for every value.
     */
    public static ValueCode valueCodeOf(String value) {
        for (ValueCode vc : ValueCode.values()) {
            if (vc.getValue().equals(value)) {
                return vc;
            }
        }
        return null;
    }
}
