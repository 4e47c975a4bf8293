/*
 * Mutable holder for a set of metadata values: confidentiality information, a creation date, two
 * Key values, a data description, a producer, the raw JSON source, and data and tile information.
 * Nothing is parsed or validated here. Whatever code builds an instance fills it field by field
 * through the setters after the no-argument constructor, and each getter returns the stored
 * reference as it is. The one script-callable member exposes the raw source JSON as text.
 */
package net.dorroria.ccps.openapi.ogc.dcs.jwt;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.nato.stanag4774.ConfidentialityInformation;
import net.dorroria.ccps.openapi.ogc.dcs.DataDescription;
import net.dorroria.ccps.openapi.ogc.dcs.DataInformation;
import net.dorroria.ccps.openapi.ogc.dcs.DataProducer;
import net.dorroria.ccps.openapi.ogc.dcs.Key;
import net.dorroria.ccps.openapi.ogc.dcs.TileInformation;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

public class JWTMetadata implements CCPSLoadable {
    private ConfidentialityInformation confidentialityInformation;
    /**
     * Kept as the plain string it was given; this class does no date parsing or format check.
     */
    private String creationDate;
    private Key encryptedKeyInfo;
    private Key keyInfo;
    private DataDescription dataDescription;
    private DataProducer producer;
    /**
     * Raw JSON the metadata came from, stored by reference; getSourceString renders it as text on
     * each call.
     */
    private JSONObject source;

    private DataInformation dataInformation;
    private TileInformation tileInformation;

    /**
     * Leaves every field null, so callers must tolerate null from any getter until the matching
     * setter has run.
     */
    public JWTMetadata() {
    }

    public ConfidentialityInformation getConfidentialityInformation() {
        return confidentialityInformation;
    }

    public void setConfidentialityInformation(ConfidentialityInformation confidentialityInformation) {
        this.confidentialityInformation = confidentialityInformation;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public Key getEncryptedKeyInfo() {
        return encryptedKeyInfo;
    }

    public void setEncryptedKeyInfo(Key encryptedKeyInfo) {
        this.encryptedKeyInfo = encryptedKeyInfo;
    }

    public Key getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(Key keyInfo) {
        this.keyInfo = keyInfo;
    }

    public DataDescription getDataDescription() {
        return dataDescription;
    }

    public void setDataDescription(DataDescription dataDescription) {
        this.dataDescription = dataDescription;
    }

    public DataProducer getProducer() {
        return producer;
    }

    public void setProducer(DataProducer producer) {
        this.producer = producer;
    }

    public JSONObject getSource() {
        return source;
    }

    public void setSource(JSONObject source) {
        this.source = source;
    }

    /**
     * Marked ScriptCallable so scripts can read the source as a string. Returns null when no
     * source is set, otherwise the compact JSONObject.toString() form, e.g. {"a":1}.
     */
    @ScriptCallable
    public String getSourceString() {
        if (source != null) {
            return source.toString();
        }
        return null;
    }

    public DataInformation getDataInformation() {
        return dataInformation;
    }

    public void setDataInformation(DataInformation dataInformation) {
        this.dataInformation = dataInformation;
    }

    public TileInformation getTileInformation() {
        return tileInformation;
    }

    public void setTileInformation(TileInformation tileInformation) {
        this.tileInformation = tileInformation;
    }
}
