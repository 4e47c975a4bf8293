/*
 * Holds the parsed result of a point-cloud feature table and its batch table: references into the
 * feature-table binary, scalar and cartesian global properties, an optional Draco payload, the raw
 * binaries and four presence flags. Each keyed collection is a map created by the first matching
 * set call and keyed by the stored object's id, so each lookup expects that set call to have run
 * first. A parser fills one instance and calls setValidProperties last, so the public flags read
 * false until then.
 */
package net.dorroria.map3d.models.pnts.content;

import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.map3d.models.gltf.content.AbstractContent;
import net.dorroria.map3d.models.tables.BinaryBodyReference;

public class PntsContent extends AbstractContent {
    /**
     * Keyed by BinaryBodyReference id; storing a second reference with the same id replaces the
     * first, and the same holds for both global-property maps.
     */
    private Map<String, BinaryBodyReference> binaryBodyReferences;
    private Map<String, GlobalPropertyScalar> globalPropertyScalars;
    private Map<String, GlobalPropertyCartesian> globalPropertyCartesians;
    private Draco draco;
    private JsonValue batchJsonValue;
    private byte[] featureBinary;
    private byte[] batchBinary;
    /**
     * Written together by setValidProperties; they start false, so a content that has not been
     * finished reports no optional attributes.
     */
    public boolean hasColors = false;
    public boolean hasNormals = false;
    public boolean hasBatchIds = false;
    public boolean hasRTCCenter = false;

    public void setFTBinary(byte[] binary) {
        this.featureBinary = binary;
    }

    public byte[] getFTBinary() {
        return featureBinary;
    }

    public void setBinaryBodyReference(BinaryBodyReference bbr) {
        if (this.binaryBodyReferences == null) {
            this.binaryBodyReferences = new HashMap<>();
        }
        binaryBodyReferences.put(bbr.getId(), bbr);
        return;
    }

    public BinaryBodyReference getBinaryBodyReference(String propertyId) {
        return binaryBodyReferences.get(propertyId);
    }

    public void setGlobalPropertyCartesian(GlobalPropertyCartesian gpc) {
        if (this.globalPropertyCartesians == null) {
            this.globalPropertyCartesians = new HashMap<>();
        }
        globalPropertyCartesians.put(gpc.getId(), gpc);
        return;
    }

    public GlobalPropertyCartesian getGlobalPropertyCartesian(String propertyId) {
        return globalPropertyCartesians.get(propertyId);
    }

    public void setGlobalPropertyScalar(GlobalPropertyScalar gps) {
        if (this.globalPropertyScalars == null) {
            this.globalPropertyScalars = new HashMap<>();
        }
        this.globalPropertyScalars.put(gps.getId(), gps);
        return;
    }


    public GlobalPropertyScalar getGlobalPropertyScalar(String propertyId) {
        return globalPropertyScalars.get(propertyId);
    }


    /**
     * Stores the batch-table JSON and its binary as one pair; either argument may be null and is
     * kept as given.
     */
    public void setBatchTable (JsonValue batchJsonValue, byte[] BTBinary){
        this.batchJsonValue = batchJsonValue;
        this.batchBinary= BTBinary;
    }

    public JsonValue getBatchJsonValue() {
        return batchJsonValue;
    }

    public byte[] getBatchBinary() {
        return batchBinary;
    }


    public void setDraco(Draco draco) {
        this.draco = draco;
    }

    public Draco getDraco() {
        return draco;
    }

    public void setStyleableProperties(JsonValue styleableProperties) {
        return;
    }

    public void setValidProperties(boolean hasColors, boolean hasNormals, boolean hasBatchIds, boolean hasRTCCenter){
        this.hasColors = hasColors;
        this.hasNormals = hasNormals;
        this.hasBatchIds = hasBatchIds;
        this.hasRTCCenter = hasRTCCenter;
        return;
    }

}
