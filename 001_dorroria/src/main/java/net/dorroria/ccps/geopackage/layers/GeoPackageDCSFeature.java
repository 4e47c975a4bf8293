package net.dorroria.ccps.geopackage.layers;

/**
 * One encrypted DCS feature row: the encrypted payload and the id of its data encryption key.
 */
public class GeoPackageDCSFeature {

    private byte[] data;
    private int dekId;

    public GeoPackageDCSFeature() {
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDekId(int dekId) {
        this.dekId = dekId;
    }

}
