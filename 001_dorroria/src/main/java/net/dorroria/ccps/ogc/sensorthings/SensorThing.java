package net.dorroria.ccps.ogc.sensorthings;

import org.json.JSONObject;

/**
 * An entity a SensorThings service stores: its entity set, its server id and the JSON posted for
 * it. Thing is a map feature as well, so this is an interface rather than a base class.
 */
public interface SensorThing {

    /**
     * @return the @iot.id on the server, or null while the entity is not pushed
     */
    Integer getRemoteId();

    void setRemoteId(Integer remoteId);

    /**
     * @return the entity set name, e.g. "Things"
     */
    String getPath();

    /**
     * @return the JSON body posted for this entity
     */
    String toJSON();

    /**
     * @return {"@iot.id": remoteId} to link a pushed entity from another one, or null
     */
    static JSONObject link(SensorThing entity) {
        if (entity == null || entity.getRemoteId() == null) {
            return null;
        }
        return new JSONObject().put("@iot.id", entity.getRemoteId());
    }
}
