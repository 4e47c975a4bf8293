/*
 * Turns a point-cloud feature table and batch table into a PntsContent. The constructor copies the
 * JSON and binary of both tables. parsePntsContent then creates a fresh content, stores the
 * feature binary and runs the section parsers in a fixed order, each writing into that content and
 * into the shared has* flags. The Draco extension is read before positions, colors, normals and
 * batch ids, so an attribute that Draco declares sets its flag and the matching uncompressed
 * lookup is skipped. Failures inside that sequence surface as ModelParsingException, and the flags
 * reach the content only when every step succeeds.
 */
package net.dorroria.map3d.models.pnts.content;

import com.badlogic.gdx.utils.JsonValue;

import java.util.Arrays;

import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.tables.BatchTable;
import net.dorroria.map3d.models.tables.BinaryBodyReference;
import net.dorroria.map3d.models.tables.FeatureTable;
import net.dorroria.map3d.models.tiles3d.Tiles3dException;

public class PntsJSONContentParser {
    /**
     * Parse state shared by the section parsers. content is replaced on every parsePntsContent
     * call, but the has* flags are never reset, so a second call on the same instance starts with
     * the flags the first call left.
     */
    private JsonValue featureJsonValue;
    private JsonValue batchJsonValue;
    private byte[] featureBinary;
    private byte[] batchBinary;
    private PntsContent content;
    private int pointsLength;
    private boolean hasPositions = false;
    private boolean hasColors = false;
    private boolean hasNormals = false;
    private boolean hasBatchIds = false;
    private boolean hasRTCCenter = false;

    /**
     * Both tables must be non-null because their getters are called directly; the batch JSON and
     * binary inside may still be null, and later steps check for that.
     */
    public PntsJSONContentParser(FeatureTable feature, BatchTable batch){
        featureJsonValue = feature.getJsonValue();
        featureBinary = feature.getBinary();
        batchJsonValue = batch.getJsonValue();
        batchBinary = batch.getBinary();
    }

    public PntsContent parsePntsContent() throws ModelParsingException {
        content = new PntsContent();

            content.setFTBinary(featureBinary);

            // POINTS_LENGTH is mandatory and is checked first. parseExtension must run before the
            // four attribute parsers because it sets the flags they test.
            try {
                parsePointsLength();
                parseRTCCenter();
                parseExtension();
                if (!hasPositions) {
                    parsePositions();
                }
                if (!hasColors) {
                    parseColors();
                }
                if (!hasNormals) {
                    parseNormals();
                }
                if (!hasBatchIds) {
                    parseBatchIds();
                }
            } catch(Throwable t){
                throw new ModelParsingException(t.getMessage(),t);
            }
        content.setValidProperties(hasColors, hasNormals, hasBatchIds, hasRTCCenter);

        return content;
    }


    /**
     * The feature table supplies the compressed bytes: a Draco object is built only when the
     * feature table carries the extension, and batch-table Draco properties are passed along only
     * in that case.
     */
    private void parseExtension() throws Tiles3dException{
        byte[] dracoBuffer = null;
        JsonValue ftDracoPropertiesJson = null;
        JsonValue btDracoPropertiesJson = null;
        if(featureJsonValue.get("extensions")!=null){
            JsonValue ftExtensionsJson = featureJsonValue.get("extensions");
            if(ftExtensionsJson.get("3DTILES_draco_point_compression") != null){
                JsonValue ftDracoJson = ftExtensionsJson.get("3DTILES_draco_point_compression");
                if(ftDracoJson.get("properties")==null||ftDracoJson.get("byteOffset")==null || ftDracoJson.get("byteLength")==null){
                    throw new Tiles3dException("Draco properties, draco byteOffset, and draco byteLength must be defined");
                }
                ftDracoPropertiesJson = ftDracoJson.get("properties");
                int dracoByteOffset = ftDracoJson.getInt("byteOffset");
                int dracoByteLength = ftDracoJson.getInt("byteLength");

                // Only RGB or RGBA count as Draco colors here; any other color key leaves
                // hasColors false, so parseColors still runs.
                hasPositions = ftDracoPropertiesJson.has("POSITION");
                hasColors = ftDracoPropertiesJson.has("RGB") || ftDracoPropertiesJson.has("RGBA");
                hasNormals = ftDracoPropertiesJson.has("NORMAL");
                hasBatchIds = ftDracoPropertiesJson.has("BATCH_ID");

                // The bound is written as offset > length - byteLength so no int sum can overflow.
                // Example: a 100-byte binary with offset 40 and length 60 passes, since 40 > 40 is
                // false, and copies bytes 40 to 99; offset 41 fails.
                if (dracoByteOffset < 0 || dracoByteLength < 0
                        || dracoByteOffset > featureBinary.length - dracoByteLength) {
                    throw new Tiles3dException("Draco byteOffset and byteLength must lie within the feature table binary");
                }

                dracoBuffer = Arrays.copyOfRange(featureBinary, dracoByteOffset, dracoByteOffset + dracoByteLength);
            }
        }

        if(batchJsonValue!=null&&batchJsonValue.get("extensions")!=null){
            JsonValue btExtensionsJson = batchJsonValue.get("extensions");
            if(btExtensionsJson.get("3DTILES_draco_point_compression") != null){
                JsonValue btDracoJson = btExtensionsJson.get("3DTILES_draco_point_compression");
                if(btDracoJson.get("properties")!=null){
                    btDracoPropertiesJson = btDracoJson.get("properties");

                }
            }
        }

        if(dracoBuffer != null) {
            Draco draco = new Draco(dracoBuffer, ftDracoPropertiesJson, btDracoPropertiesJson);
            content.setDraco(draco);
        }

    }

    /**
     * POINTS_LENGTH may be an inline number or a byteOffset object, as handled by
     * parseGlobalPropertyScalar; the scalar is stored in the content either way.
     */
    private void parsePointsLength() throws ModelParsingException, Tiles3dException {

        if (featureJsonValue.get("POINTS_LENGTH") == null) {
            throw new Tiles3dException("POINTS_LENGTH feature must be defined in the table");
        }

        GlobalPropertyScalar pointsLengthGPS = parseGlobalPropertyScalar("POINTS_LENGTH");
        content.setGlobalPropertyScalar(pointsLengthGPS);
        pointsLength = pointsLengthGPS.getValue() != 0 ? pointsLengthGPS.getValue(): 0;

    }

    /**
     * This feature is defined either in the form
     * "RTC_CENTER" : [x, y, z]
     * Or
     * "RTC_CENTER" : {
     *   "byteOffset": 24
     * }
     */
    private void parseRTCCenter() throws Tiles3dException{
        // Both forms go through parseGlobalPropertyCartesian: an array becomes a 3-component
        // vector and an object keeps its byte offset.
        if(featureJsonValue.get("RTC_CENTER")!=null) {
            content.setGlobalPropertyCartesian(parseGlobalPropertyCartesian("RTC_CENTER", 3));
            hasRTCCenter = true;
        }
    }

    /**
     * This feature is defined either in the form
     * "POSITION" : {
     *   "byteOffset": 0
     * }
     * Or
     * "POSITION_QUANTIZED" : {
     *   "byteOffset": 1200
     * }
     * In the later case there are two other features that must be defined
     * "QUANTIZED_VOLUME_SCALE": [x, y, z]
     * "QUANTIZED_VOLUME_OFFSET": [x, y, z]
     */
    private void parsePositions() throws Tiles3dException{
        // POSITION wins when both forms exist. It is described as 3 components with data type
        // length 4, against 2 for the quantized form.
        if(featureJsonValue.get("POSITION")!=null){
            int dataTypeLength = 4;
            content.setBinaryBodyReference((parseBinaryBodyReference("POSITION", dataTypeLength, 3)));
            hasPositions = true;
        } else if(featureJsonValue.get("POSITION_QUANTIZED")!=null){
            // Both quantization entries are checked before anything is stored, so a missing one
            // leaves no partial position reference behind.
            if(featureJsonValue.get("QUANTIZED_VOLUME_SCALE")==null){
                throw new Tiles3dException("QUANTIZED_VOLUME_SCALE must be defined for position quantized");
            }
            if(featureJsonValue.get("QUANTIZED_VOLUME_OFFSET")==null){
                throw new Tiles3dException("QUANTIZED_VOLUME_OFFSET must also be defined for position quantized");
            }
            int dataTypeLength = 2;
            content.setBinaryBodyReference((parseBinaryBodyReference("POSITION_QUANTIZED", dataTypeLength, 3)));
            hasPositions = true;
            content.setGlobalPropertyCartesian(parseGlobalPropertyCartesian("QUANTIZED_VOLUME_SCALE", 3));
            content.setGlobalPropertyCartesian(parseGlobalPropertyCartesian("QUANTIZED_VOLUME_OFFSET", 3));
        } else {
            // Reached only when Draco did not declare POSITION, so a point cloud with no position
            // source of any kind fails.
            throw new Tiles3dException("Neither POSITION nor POSITION_QUANTIZED is defined");
        }
    }

    /**
     * This feature is defined in one of the forms
     * "RGBA" : {
     *   "byteOffset": 1200
     * },
     * Or
     * "RGB" : {
     *   "byteOffset": 32
     * },
     * Or
     * "RGB565" : {
     *   "byteOffset": 1200
     * },
     * Or is not defined. It can also be defined in the form below
     * "CONSTANT_RGBA": [x, y, z, w]
     */
    private void parseColors() throws Tiles3dException{
        // The binary color forms are tried in the order RGBA, RGB, RGB565, and only the first one
        // present is referenced.
        if(featureJsonValue.get("RGBA")!=null){
            int dataTypeLength = 1;
            content.setBinaryBodyReference((parseBinaryBodyReference("RGBA", dataTypeLength, 4)));
            hasColors = true;
        } else if(featureJsonValue.get("RGB")!=null){
            int dataTypeLength = 1;
            content.setBinaryBodyReference((parseBinaryBodyReference("RGB", dataTypeLength, 3)));
            hasColors = true;
        } else if(featureJsonValue.get("RGB565")!=null){
            int dataTypeLength = 2;
            content.setBinaryBodyReference((parseBinaryBodyReference("RGB565", dataTypeLength, 1)));
            hasColors = true;
        }

        // Read on its own, apart from the binary forms, and it never sets hasColors.
        if(featureJsonValue.get("CONSTANT_RGBA")!=null){
            content.setGlobalPropertyCartesian(parseGlobalPropertyCartesian("CONSTANT_RGBA", 4));
        }
    }

    /**
     * Can be defined in either of the two forms below or not defined
     * "NORMAL" : {
     *   "byteOffset": 7200
     * }
     * Or
     * "NORMAL_OCT16P" : {
     *   "byteOffset": 3600
     * }
     */
    private void parseNormals() throws Tiles3dException{
        // NORMAL takes precedence, and NORMAL_OCT16P is described as 2 components with data type
        // length 1. Having neither is allowed and leaves hasNormals false.
        if(featureJsonValue.get("NORMAL")!=null){
            int dataTypeLength = 4;
            content.setBinaryBodyReference((parseBinaryBodyReference("NORMAL", dataTypeLength, 3)));
            hasNormals = true;
        } else if(featureJsonValue.get("NORMAL_OCT16P")!=null){
            int dataTypeLength = 1;
            content.setBinaryBodyReference((parseBinaryBodyReference("NORMAL_OCT16P", dataTypeLength, 2)));
            hasNormals = true;
        }
    }

    /**
     * This feature can be defined in the below form.
     * When it is defined, BATCH_LENGTH must be defined too
     * "BATCH_ID" : {
     *   "byteOffset": 0
     * }
     */
    private void parseBatchIds() throws Tiles3dException {
        // The reference and flag are set before BATCH_LENGTH is checked; the exception still
        // aborts the whole parse, so no content in that state is returned.
        if(featureJsonValue.get("BATCH_ID")!=null) {
            int dataTypeLength = 2;
            content.setBinaryBodyReference((parseBinaryBodyReference("BATCH_ID", dataTypeLength, 1)));
            hasBatchIds = true;
            if(featureJsonValue.get("BATCH_LENGTH")==null){
                throw new Tiles3dException("BATCH_LENGTH must be defined when BATCH_ID is defined");
            }

            // Within this class the batch table is attached to the content only here, and only
            // when its binary exists.
            if(batchBinary != null){
                content.setBatchTable(batchJsonValue, batchBinary);
            }


        }

    }

    /**
     * Returns early when batch ids are present or no batch binary exists; otherwise it derives
     * properties from the batch table and hands them to the content.
     */
    private void paseStyleableProperties() throws Tiles3dException {
                if(hasBatchIds){
            //Changing styles based on batchId not supported at the moment.
            return;
        }

        if(batchBinary==null){
            return;
        }
        JsonValue styleableProperties = getBinaryProperties(pointsLength, batchJsonValue, batchBinary);
        content.setStyleableProperties(styleableProperties);
    }

    private JsonValue getBinaryProperties(int pointsLength, JsonValue batchJsonValue, byte[] batchBinary) throws Tiles3dException{

        JsonValue returnJson = null;

        // Entries without children or without a byteOffset are skipped; for the rest,
        // componentType, type and the batch binary are all required.
        for (JsonValue elementJson : batchJsonValue) {
            if (!(elementJson.child() == null || elementJson.get("byteOffset") == null)) {

                int byteOffset=  elementJson.getInt("byteOffset");

                if (elementJson.get("componentType")==null || elementJson.get("type")==null || batchBinary == null) {
                    throw new Tiles3dException("componentType, type and batch table binary are required");
                }
            }
        }

        return returnJson;
    }


    /**
     * Callers confirm the named entry exists. Its byteOffset must be present, or JsonValue.getInt
     * throws. The offset is stored with the data type length and component count the caller chose.
     */
    private BinaryBodyReference parseBinaryBodyReference(String name, int dataType, int componentNumber) throws Tiles3dException{
        JsonValue bbrJson = featureJsonValue.get(name);
        BinaryBodyReference bbr = new BinaryBodyReference(name);
        bbr.setByteOffset(bbrJson.getInt("byteOffset"), dataType, componentNumber);
        return bbr;
    }

    private GlobalPropertyCartesian parseGlobalPropertyCartesian(String name, int itemNumber) throws Tiles3dException{
        JsonValue gpcJson = featureJsonValue.get(name);
        float[] gpcFloatArray;
        double[] gpcDoubleArray;
        GlobalPropertyCartesian gpc = new GlobalPropertyCartesian(name, itemNumber);
        // An array holds the values inline and becomes a Vector3d or Vector4d depending on
        // itemNumber; any other shape is read as an object with a byteOffset. The 3-or-4 check
        // applies only to the inline form. Inline values pass through float before widening to
        // double, so 1234567.89 is held as 1234567.875.
        if(gpcJson.isArray()){
            if(itemNumber == 3){
                gpcFloatArray = gpcJson.asFloatArray();
                gpcDoubleArray = new double[gpcFloatArray.length];
                for(int i = 0; i< gpcFloatArray.length; i++) {
                    gpcDoubleArray[i] = gpcFloatArray[i];
                }
                Vector3d rtcCenterVector = new Vector3d(gpcDoubleArray);
                gpc.setContent(rtcCenterVector);
            } else if(itemNumber == 4){
                gpcFloatArray = gpcJson.asFloatArray();
                gpcDoubleArray = new double[gpcFloatArray.length];
                for(int i = 0; i< gpcFloatArray.length; i++) {
                    gpcDoubleArray[i] = gpcFloatArray[i];
                }
                Vector4d rtcCenterVector = new Vector4d(gpcDoubleArray);
                gpc.setContent(rtcCenterVector);
            } else{
                throw new Tiles3dException("The item number must be either 3 or 4");
            }
        } else{
            gpc.setByteOffset(gpcJson.getInt("byteOffset"));
        }
        return gpc;
    }

    private GlobalPropertyScalar parseGlobalPropertyScalar(String name) throws Tiles3dException{
        JsonValue gpsJson = featureJsonValue.get(name);
        GlobalPropertyScalar gps = new GlobalPropertyScalar(name);
        // An inline number is read with asInt, so 3.7 becomes 3. An object contributes its
        // byteOffset instead, and any other shape fails.
        if(gpsJson.isNumber()){
            gps.setValue(gpsJson.asInt());
        } else if (gpsJson.get("byteOffset")!=null) {
            gps.setByteOffset(gpsJson.getInt("byteOffset"));
        } else{
            throw new Tiles3dException("Either value or byteOffset must be defined");
        }
        return gps;
    }
}
