/*
 * Holds one named attribute of a GeoPackage feature. The value first passed to the constructor is
 * kept as the raw value, while a separate current value can be changed; decoded forms, a meaning,
 * a MIME type and display, edit and enumeration flags are carried alongside. Script-callable
 * getters expose these to scripts.
 */
package net.dorroria.ccps.geopackage.layers;

import net.dorroria.ccps.ScriptCallable;

public class GeoPackageFeatureData {
    final String dataName;
    /**
     * Set only in the constructor, so it still holds the original value after setDataValue changes
     * dataValue; toString prints this raw value.
     */
    String rawDataValue;
    String dataValue;
    String dataNameDecoded;
    String dataValueDecoded;
    String mimeType;
    String meaning;
    /**
     * Both flags start as true; editable has a setter here, while displayable has none in this
     * class.
     */
    boolean displayable = true;
    boolean editable = true;
    private boolean isEnumeration = false;

    public GeoPackageFeatureData(String dataName, String dataValue) {
        this.dataName = dataName;
        this.rawDataValue = dataValue;
        this.dataValue = dataValue;
        this.dataNameDecoded = null;
        this.dataValueDecoded = null;
    }

    @ScriptCallable
    public String getDataName() {
        return dataName;
    }

    @ScriptCallable
    public String getDataValue() {
        return dataValue;
    }

    public String getRawDataValue(){return rawDataValue;}

    @ScriptCallable
    public void setDataValue(String dataValue) { this.dataValue = dataValue; }

    @ScriptCallable
    public String getDataNameDecoded(){
        return dataNameDecoded;
    }

    @ScriptCallable
    public String getDataValueDecoded(){
        return dataValueDecoded;
    }

    @ScriptCallable
    public String getMeaning(){
        return meaning;
    }

    @ScriptCallable
    public boolean isDisplayable() {
        return displayable;
    }

    @ScriptCallable
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @ScriptCallable
    public boolean isEnumeration() {
        return isEnumeration;
    }

    public void setEnumeration(boolean enumeration) {
        isEnumeration = enumeration;
    }

    @Override
    public String toString() {
        return dataName + "=" + rawDataValue;
    }
}
