package net.dorroria.ccps.ogc.sensorthings;

import net.dorroria.ccps.ScriptCallable;

/**
 * Local (SQLite) id and server id shared by the entities other than Thing.
 */
public abstract class AbstractSensorThing implements SensorThing {
    private Integer id;
    private Integer remoteId;

    @ScriptCallable
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getRemoteId() {
        return remoteId;
    }

    @Override
    public void setRemoteId(Integer remoteId) {
        this.remoteId = remoteId;
    }
}
