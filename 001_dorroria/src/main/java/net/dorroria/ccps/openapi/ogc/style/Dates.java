package net.dorroria.ccps.openapi.ogc.style;

import org.json.JSONObject;

/**
 * Holds the date strings of style metadata as plain text. No value is parsed or checked as a date,
 * so any string round-trips unchanged.
 */
public class Dates {

    private String creation;

    private String publication;

    private String revision;

    private String validTill;

    private String recievedOn;

    /**
     * Instantiates a new Dates.
     */
    public Dates() {
    }

    /**
     * Instantiates a new Dates.
     *
     * @param dates the dates
     */
    public Dates(JSONObject dates) {
        // The argument must not be null, because parse reads it without a null check.
        parse(dates);
    }

    /**
     * A key missing from the input becomes an empty string, never null, so after parsing toJSON
     * writes all five keys. The key "recievedOn" must be spelled the same here and in toJSON for a
     * round trip.
     */
    private void parse(JSONObject dates) {
        this.creation = dates.optString("creation");
        this.publication = dates.optString("publication");
        this.revision = dates.optString("revision");
        this.validTill = dates.optString("validTill");
        this.recievedOn = dates.optString("recievedOn");
    }

    /**
     * Gets creation.
     *
     * @return the creation
     */
    public String getCreation() {
        return creation;
    }

    /**
     * Sets creation.
     *
     * @param creation the creation
     */
    public void setCreation(String creation) {
        this.creation = creation;
    }

    /**
     * Gets publication.
     *
     * @return the publication
     */
    public String getPublication() {
        return publication;
    }

    /**
     * Sets publication.
     *
     * @param publication the publication
     */
    public void setPublication(String publication) {
        this.publication = publication;
    }

    /**
     * Gets revision.
     *
     * @return the revision
     */
    public String getRevision() {
        return revision;
    }

    /**
     * Sets revision.
     *
     * @param revision the revision
     */
    public void setRevision(String revision) {
        this.revision = revision;
    }

    /**
     * Gets valid till.
     *
     * @return the valid till
     */
    public String getValidTill() {
        return validTill;
    }

    /**
     * Sets valid till.
     *
     * @param validTill the valid till
     */
    public void setValidTill(String validTill) {
        this.validTill = validTill;
    }

    /**
     * Gets recieved on.
     *
     * @return the recieved on
     */
    public String getRecievedOn() {
        return recievedOn;
    }

    /**
     * Sets recieved on.
     *
     * @param recievedOn the recieved on
     */
    public void setRecievedOn(String recievedOn) {
        this.recievedOn = recievedOn;
    }

    /**
     * To json json object.
     *
     * @return the json object
     */
    public JSONObject toJSON() {
        // A null field, as left by the no-argument constructor or a null setter call, drops its
        // key from the output instead of writing a JSON null.
        JSONObject json = new JSONObject();
        json.put("creation", creation);
        json.put("publication", publication);
        json.put("revision", revision);
        json.put("validTill", validTill);
        json.put("recievedOn", recievedOn);
        return json;
    }
}
