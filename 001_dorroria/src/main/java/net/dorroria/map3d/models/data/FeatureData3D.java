/*
 * Holds one named data value together with a preserved copy of the value it was constructed with,
 * slots for decoded name and value text, and flags for display, editing and enumeration.
 */
package net.dorroria.map3d.models.data;

public class FeatureData3D {
    final String dataName;
    /**
     * Only the constructor sets rawDataValue, so it keeps the original value while setDataValue
     * changes only dataValue.
     */
    String rawDataValue;
    String dataValue;
    /**
     * Both decoded fields start null, and getters return null until code in this package assigns
     * them.
     */
    String dataNameDecoded;
    String dataValueDecoded;
    String mimeType;
    String meaning;
    /**
     * A new instance is displayable and editable but not an enumeration.
     */
    boolean displayable = true;
    boolean editable = true;
    private boolean isEnumeration = false;

    public FeatureData3D(String dataName, String dataValue) {
        this.dataName = dataName;
        this.rawDataValue = dataValue;
        this.dataValue = dataValue;
        this.dataNameDecoded = null;
        this.dataValueDecoded = null;
    }

    public String getDataName() {
        return dataName;
    }

    public String getDataValue() {
        return dataValue;
    }

    public String getRawDataValue() {
        return rawDataValue;
    }

    public void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }

    public String getDataNameDecoded() {
        return dataNameDecoded;
    }

    public String getDataValueDecoded() {
        return dataValueDecoded;
    }

    public String getMeaning() {
        return meaning;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEnumeration() {
        return isEnumeration;
    }

    public void setEnumeration(boolean isEnumeration) {
        this.isEnumeration = isEnumeration;
    }


}
