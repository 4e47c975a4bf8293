/*
 * Parses an instanced-model tile from a binary reader into an Instanced3DModel. readModel reads
 * the header, which sets section lengths and the external-glTF flag as fields, then the feature
 * table and batch table, then either an embedded binary glTF or one fetched by name through the
 * tile-set provider. populateInstanceTransforms then turns the feature table's per-instance
 * position, scale, rotation and batch id entries into one 4x4 matrix and one batch id per
 * instance. Each per-instance value is read by a bounds-checked seek from the start of the feature
 * table binary, so reads can happen in any order.
 */
package net.dorroria.map3d.models.i3dm;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.core.math.Transforms;
import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.gltf.BinaryGLTFReader;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.map3d.models.tables.BatchTable;
import net.dorroria.map3d.models.tables.FeatureTable;
import net.dorroria.map3d.models.tiles3d.Tiles3dReader;

/**
 * Instance fields carry state between the steps of readModel: readHeader fills the lengths and
 * flag that the table and glTF steps consume, and handleGlobalSemantics fills the global values
 * that the per-instance loop uses.
 */
public class Instanced3DModelReader extends Tiles3dReader {

    private BinaryDataReader reader;
    /**
     * Used to resolve an external glTF by name and passed on to the glTF reader in both glTF
     * paths.
     */
    private Cslt3DTileSetProvider provider;
    private Instanced3DModel model;

    private long batchLength;
    /**
     * Header lengths are unsigned 32-bit values kept in longs, so a length above Integer.MAX_VALUE
     * stays positive.
     */
    private long featureTableJSONByteLength;
    private long featureTableBinaryByteLength;
    private long batchTableJSONByteLength;
    private long batchTableBinaryByteLength;

    /**
     * Set when the header's last field is 0; the rest of the payload is then a glTF name instead
     * of embedded glTF bytes.
     */
    private boolean isExternalGLTF;

    private int instanceLength;
    /**
     * Stays null when RTC_CENTER is absent, and positions are then used without an offset.
     */
    private Vector3d rtcCenter;
    private Vector3d quantizedVolumeOffset;
    private Vector3d quantizedVolumeScale;
    boolean eastNorthUp;
    /**
     * Passed to Transforms when EAST_NORTH_UP is set; this class never changes it from zero.
     */
    private Vector3d scratchHeadingPitchAndRoll = new Vector3d(0, 0, 0);

    protected Instanced3DModelReader(BinaryDataReader reader, Cslt3DTileSetProvider provider) {
        super(reader);
        this.reader = reader;
        this.provider = provider;
    }

    @Override
    protected Instanced3DModel readModel() throws ModelParsingException {
        // Read Instanced 3D Model
        model = new Instanced3DModel();
        // Recorded before any reads, so it is the length of the whole payload rather than of one
        // section.
        model.size = reader.getRemainingLength();

        // The order matters: the tables need the lengths from readHeader, the glTF starts where
        // the batch table ends in the shared reader, and the transforms need the parsed feature
        // table.
        try {
            readHeader();
            readFeatureTable();
            readBatchTable();
            if (isExternalGLTF) {
                readExternalGLTF();
            } else {
                readBinaryGLTF();
            }
            populateInstanceTransforms();

        } catch (IOException e) {
            // Wraps I/O failures, including the range checks in seekTo and arrayValue, so callers
            // only handle ModelParsingException, with the cause kept.
            throw new ModelParsingException(e.getMessage(), e);
        }
        return model;
    }

    private void populateInstanceTransforms() throws IOException {
        // With no feature table, or with INSTANCES_LENGTH of 0, the transform and batch id lists
        // are never set on the model.
        if (model.getFeatureTable() != null) {
            List<Matrix4d> instanceTransformations = new ArrayList<>();
            List<Float> instanceBatchIds = new ArrayList<>();

            JsonValue json = model.getFeatureTable().getJsonValue();
            handleGlobalSemantics(json);

            if (instanceLength > 0) {
                /**
                 * For each instance - process the transformation parameters &
                 * add the result to instanceTransformations
                 */
                byte[] featureTableBinary = model.getFeatureTable().getBinary();
                // A separate reader over only the feature table binary means each byteOffset
                // counts from byte 0 of that section, not from the tile start.
                BinaryDataReader dataReader = BinaryDataReader.create(new NativeBinaryData(featureTableBinary, 0, featureTableBinary.length),
                        BinaryDataReader.Endian.LITTLE);

                for (int i = 0; i < instanceLength; i++) {

                    Vector3d instancePosition = getInstancePosition(json, dataReader, i);
                    Vector3d instanceScale = getInstanceScale(json, dataReader, i);
                    Quaternion instanceRotation = getInstanceRotation(json, dataReader, i);
                    int instanceBatchId = getInstanceBatchId(json, dataReader, i);

                    // A -1 result means BATCH_ID is absent, and the instance index is used
                    // instead, so instance 3 without BATCH_ID gets batch id 3.0.
                    if (instanceBatchId != -1) {
                        instanceBatchIds.add((float) instanceBatchId);
                    } else {
                        instanceBatchIds.add((float) i);
                    }

                    // With EAST_NORTH_UP set, this rotation replaces the one from the normals, and
                    // it is computed from the position before RTC_CENTER is added.
                    if (eastNorthUp) {
                        instanceRotation = Transforms.headingPitchRollQuaternion(instancePosition,
                                scratchHeadingPitchAndRoll);
                    }
                    if (rtcCenter != null) {
                        // Changes instancePosition in place; that is a new vector from
                        // getInstancePosition, so no pooled value is touched.
                        instancePosition.add(rtcCenter);
                    }

                    instanceTransformations.add(new Matrix4d(instancePosition, instanceRotation, instanceScale));
                }
                model.setInstanceTransformations(instanceTransformations);
                model.setInstanceBatchIds(instanceBatchIds);
            }
        }
    }

    private void handleGlobalSemantics(JsonValue json) {
        // Defaults to 0 when the key is absent, which skips the per-instance loop.
        instanceLength = json.getInt("INSTANCES_LENGTH", 0);

        JsonValue rtcCenterJson = json.get("RTC_CENTER");
        if (rtcCenterJson != null) {
            rtcCenter = new Vector3d(rtcCenterJson.asDoubleArray());
        }
        JsonValue quantizedVolumeOffsetJson = json.get("QUANTIZED_VOLUME_OFFSET");
        if (quantizedVolumeOffsetJson != null) {
            quantizedVolumeOffset = new Vector3d(quantizedVolumeOffsetJson.asDoubleArray());
        }
        JsonValue quantizedVolumeScaleJson = json.get("QUANTIZED_VOLUME_SCALE");
        if (quantizedVolumeScaleJson != null) {
            quantizedVolumeScale = new Vector3d(quantizedVolumeScaleJson.asDoubleArray());
        }
        // Keys missing from the JSON leave the matching fields as they were.
        eastNorthUp = json.getBoolean("EAST_NORTH_UP", false);
    }

    /**
     * POSITION takes precedence over POSITION_QUANTIZED; if neither is present the freshly
     * constructed vector is returned as it is.
     */
    private Vector3d getInstancePosition(JsonValue json, BinaryDataReader reader, int instanceIndex) throws IOException {
        Vector3d instancePosition = new Vector3d();
        Vector3d positionVector;

        JsonValue positionJson = json.get("POSITION");
        if (positionJson != null) {
            int byteOffset = positionJson.getInt("byteOffset");
            // Three floats make a 12-byte stride, so with byteOffset 0, instance 2 is read at
            // bytes 24 to 36.
            long offset = byteOffset + instanceIndex * 12L;
            seekTo(reader, offset, 12);
            Vector3d positionVector1 = Vector3d.getPooledInstance();
            positionVector1.x = reader.readFloat();
            positionVector1.y = reader.readFloat();
            positionVector1.z = reader.readFloat();
            positionVector = positionVector1;
            // The pooled vector's values are copied into a new vector, so the caller owns the
            // result.
            instancePosition.set(positionVector);
        }
        if (positionJson == null) {
            JsonValue positionQuantizedJson = json.get("POSITION_QUANTIZED");
            if (positionQuantizedJson != null) {
                int byteOffset = positionQuantizedJson.getInt("byteOffset");
                // three shorts per instance
                long offset = byteOffset + instanceIndex * 6L;
                seekTo(reader, offset, 6);
                Vector3d positionQuantized = Vector3d.getPooledInstance();
                positionQuantized.x = reader.readShort();
                positionQuantized.y = reader.readShort();
                positionQuantized.z = reader.readShort();
                positionVector = positionQuantized.scl(quantizedVolumeScale).scl(65535.0).add(quantizedVolumeOffset);
                instancePosition.set(positionVector);
            }
        }

        return instancePosition;
    }

    private Vector3d getInstanceScale(JsonValue json, BinaryDataReader reader, int instanceIndex) throws IOException {
        // Starts from (1,1,1), and SCALE and SCALE_NON_UNIFORM each multiply into it; with SCALE 2
        // and non-uniform (1,3,1) the result is (2,6,2).
        Vector3d instanceScale = Vector3d.getPooledInstance().set(1, 1, 1);
        float scale;
        Vector3d scaleVector;

        JsonValue scaleJson = json.get("SCALE");
        if (scaleJson != null) {
            // A byteOffset means a float per instance in the binary at a 4-byte stride; without
            // one the JSON value is read as an array indexed by instance.
            if (scaleJson.has("byteOffset")) {
                int byteOffset = scaleJson.getInt("byteOffset");
                long offset = byteOffset + instanceIndex * 4L;
                seekTo(reader, offset, 4);
                scale = reader.readFloat();
                instanceScale.scl(scale);
            } else {
                instanceScale.scl(arrayValue(scaleJson.asDoubleArray(), instanceIndex));
            }
        }

        JsonValue scaleNonUniformJson = json.get("SCALE_NON_UNIFORM");
        if (scaleNonUniformJson != null) {
            if (scaleNonUniformJson.has("byteOffset")) {
                int byteOffset = scaleNonUniformJson.getInt("byteOffset");
                long offset = byteOffset + instanceIndex * 12L;
                seekTo(reader, offset, 12);
                Vector3d scaleVector1 = Vector3d.getPooledInstance();
                scaleVector1.x = reader.readFloat();
                scaleVector1.y = reader.readFloat();
                scaleVector1.z = reader.readFloat();
                scaleVector = scaleVector1;
                instanceScale.scl(scaleVector);
            } else {
                instanceScale.scl(arrayValue(scaleNonUniformJson.asDoubleArray(), instanceIndex));
            }
        }

        return instanceScale;
    }

    /**
     * The returned quaternion stays at its default unless both NORMAL_UP and NORMAL_RIGHT are
     * present.
     */
    private Quaternion getInstanceRotation(JsonValue json, BinaryDataReader reader, int instanceIndex) throws IOException {
        Vector3d instanceNormalUp = null;
        Vector3d instanceNormalRight = null;
        Vector3d instanceNormalForward = null;
        Matrix3d instanceRotationMatrix;
        Quaternion instanceRotation = new Quaternion();
        Vector3d normalVector;

        JsonValue normalUpJson = json.get("NORMAL_UP");
        if (normalUpJson != null) {
            int byteOffset = normalUpJson.getInt("byteOffset");
            long offset = byteOffset + instanceIndex * 12L;
            seekTo(reader, offset, 12);
            Vector3d normalVector1 = Vector3d.getPooledInstance();
            normalVector1.x = reader.readFloat();
            normalVector1.y = reader.readFloat();
            normalVector1.z = reader.readFloat();
            normalVector = normalVector1;
            instanceNormalUp = normalVector;
        }

        JsonValue normalRightJson = json.get("NORMAL_RIGHT");
        if (normalRightJson != null) {
            int byteOffset = normalRightJson.getInt("byteOffset");
            long offset = byteOffset + instanceIndex * 12L;
            seekTo(reader, offset, 12);
            Vector3d normalVector1 = Vector3d.getPooledInstance();
            normalVector1.x = reader.readFloat();
            normalVector1.y = reader.readFloat();
            normalVector1.z = reader.readFloat();
            normalVector = normalVector1;
            instanceNormalRight = normalVector;
        }

        if (instanceNormalUp != null && instanceNormalRight != null) {
            // Forward is right × up, normalized, and the matrix columns are right, up and forward
            // in that order, which gives the instance's local axes.
            instanceNormalForward = Vector3d.cross(instanceNormalRight, instanceNormalUp);
            instanceNormalForward.normalize();
            instanceRotationMatrix = new Matrix3d();
            instanceRotationMatrix.setColumn(instanceNormalRight, 0);
            instanceRotationMatrix.setColumn(instanceNormalUp, 1);
            instanceRotationMatrix.setColumn(instanceNormalForward, 2);
            instanceRotation.setFromMatrix(true, instanceRotationMatrix);
        }

        if (normalUpJson == null) {
            JsonValue normalUpOctJson = json.get("NORMAL_UP_OCT32P");
            if (normalUpOctJson != null && normalUpJson == null) {
                int byteOffset = normalUpOctJson.getInt("byteOffset");
                long offset = byteOffset + instanceIndex * 4L;
                seekTo(reader, offset, 4);
                reader.readShort();
                reader.readShort();
            }
            JsonValue normalRightOctJson = json.get("NORMAL_RIGHT_OCT32P");
            if (normalRightOctJson != null && normalRightJson == null) {
                int byteOffset = normalRightOctJson.getInt("byteOffset");
                long offset = byteOffset + instanceIndex * 4L;
                seekTo(reader, offset, 4);
                reader.readShort();
                reader.readShort();
            }
        }

        return instanceRotation;
    }

    /**
     * Reads a 4-byte int per instance, so with byteOffset 8, instance 5 is read at bytes 28 to 32;
     * -1 signals that the key is absent.
     */
    private int getInstanceBatchId(JsonValue json, BinaryDataReader reader, int instanceIndex) throws IOException {
        JsonValue batchIdJson = json.get("BATCH_ID");
        if (batchIdJson != null) {
            int byteOffset = batchIdJson.getInt("byteOffset");
            long offset = byteOffset + instanceIndex * 4L;
            seekTo(reader, offset, 4);
            return reader.readInt();
        }
        return -1;
    }

    /**
     * Rewinds first so every offset is absolute within the section, then rejects any read that
     * would pass the end. With POSITION at byteOffset 0 and a 119-byte binary, instance 9 needs
     * bytes 108 to 120 and throws.
     */
    private static void seekTo(BinaryDataReader reader, long offset, int size) throws IOException {
        reader.reset();
        if (offset < 0 || offset + size > reader.getRemainingLength()) {
            throw new IOException("Feature table offset out of range: " + offset);
        }
        // The cast to int cannot lose bits here, since the check above keeps offset no greater
        // than the remaining length.
        reader.skip((int) offset);
    }

    /**
     * Throws IOException rather than an array index error, so readModel reports it as a parsing
     * failure.
     */
    private static double arrayValue(double[] values, int index) throws IOException {
        if (index < 0 || index >= values.length) {
            throw new IOException("Feature table index out of range: " + index);
        }
        return values[index];
    }

    @Override
    protected void readHeader() throws IOException {
        // The magic bytes are skipped without being checked.
        reader.skip(4); // skip magic

        model.setVersion(reader.readUint32());
        // Read only to advance the reader past the field.
        reader.readUint32(); // byteLength - not used
        featureTableJSONByteLength = reader.readUint32(); // long
        featureTableBinaryByteLength = reader.readUint32(); // long
        batchTableJSONByteLength = reader.readUint32(); // long
        batchTableBinaryByteLength = reader.readUint32(); // long
        // The header has eight 4-byte fields, magic included, so the reader ends 32 bytes in, at
        // the feature table JSON.
        if (reader.readUint32() == 0L) {
            isExternalGLTF = true;
        }
    }

    @Override
    protected void readFeatureTable() throws ModelParsingException {
        FeatureTable ft;
        // With no JSON section, a table is built from a one-key JSON literal and nothing is read
        // from the stream, so the reader stays at the batch table.
        if (featureTableJSONByteLength == 0L) {
            JsonValue json = new JsonReader().parse("{BATCH_LENGTH : " + batchLength + "}");
            ft = new FeatureTable(json);
        } else {
            ft = FeatureTable.read(reader, featureTableJSONByteLength, featureTableBinaryByteLength);
        }
        model.setFeatureTable(ft);
    }

    @Override
    protected void readBatchTable() throws ModelParsingException {
        // Reads the JSON and binary lengths from the header, leaving the reader at the start of
        // the glTF section.
        BatchTable bt = BatchTable.read(reader, batchTableJSONByteLength, batchTableBinaryByteLength);
        model.setBatchTable(bt);
    }

    private void readBinaryGLTF() throws ModelParsingException {
        // Reads from the shared reader's current position, right after the batch table.
        model.setBgltf(new BinaryGLTFReader(reader).readModel(provider));
    }

    private void readExternalGLTF() throws ModelParsingException, IOException {
        // All remaining bytes are read as the resource name; trim removes any padding spaces
        // around it.
        String externalGLTF = reader.readString((int) reader.getRemainingLength()).trim();

        BinaryData resource = provider.getResource(externalGLTF);
        // The fetched resource is parsed as little-endian, whatever endianness the tile reader
        // uses.
        BinaryDataReader externalReader = BinaryDataReader.create(resource, BinaryDataReader.Endian.LITTLE);
        model.setBgltf(new BinaryGLTFReader(externalReader).readModel(provider));
    }
}
