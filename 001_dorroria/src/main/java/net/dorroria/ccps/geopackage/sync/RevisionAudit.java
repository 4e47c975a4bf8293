/*
 * Holds one revisions audit row: the revision's UUID, the device id, device, manufacturer, model
 * and product, the user name and the sync date. The getters carry @ScriptCallable and the setters
 * do not. The revision UUID can only be given through the constructor.
 */
package net.dorroria.ccps.geopackage.sync;

import java.util.Date;
import java.util.UUID;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A gpkg_revisions_audits row: who made a revision, on which device and when.
 */
public class RevisionAudit implements CCPSLoadable {

    /**
     * Null when built with the no-argument constructor, and no setter changes it later.
     */
    private UUID revisionUuid;
    private String deviceId;
    private String device;
    private String manufacturer;
    private String model;
    private String product;
    private String username;
    /**
     * The same Date object is stored and returned, so a caller who changes it changes this audit.
     */
    private Date syncDate;

    /**
     * Leaves every field null until the setters fill them.
     */
    public RevisionAudit() {
    }

    /**
     * Only the UUID is set; the device, user and date fields stay null until their setters run.
     */
    public RevisionAudit(UUID revisionUuid) {
        this.revisionUuid = revisionUuid;
    }

    @ScriptCallable
    public UUID getRevisionUuid() {
        return revisionUuid;
    }

    @ScriptCallable
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @ScriptCallable
    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    @ScriptCallable
    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @ScriptCallable
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @ScriptCallable
    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    @ScriptCallable
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @ScriptCallable
    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

}
