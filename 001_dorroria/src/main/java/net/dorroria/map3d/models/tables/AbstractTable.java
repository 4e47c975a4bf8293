/*
 * Holds a tile table's JSON section and binary body, and turns one feature's property into a
 * picking attribute. _read fills json and binary from the reader. The subclass must fill
 * binaryBodyReferences before readValue reaches an object-valued property. Array properties are
 * indexed by feature id. Referenced properties are sliced out of the body by getBinaryData, read
 * little-endian and converted to strings.
 */
package net.dorroria.map3d.models.tables;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.map3d.renderer.picking.attributes.Attribute;
import net.dorroria.map3d.renderer.picking.attributes.CompositeAttribute;
import net.dorroria.map3d.renderer.picking.attributes.StringAttribute;

public class AbstractTable {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractTable.class);
    protected JsonValue json;
    /**
     * Stays null when the body length is zero or less, as json does for a JSON length of zero or
     * less.
     */
    protected byte[] binary;
    /**
     * Keyed by property name and matched against the JSON value's name in readValueFromReference.
     */
    protected Map<String, BinaryBodyReference> binaryBodyReferences;

    protected AbstractTable() {
    }

    protected AbstractTable(JsonValue json) {
        this.json = json;
    }

    /**
     * This method reads the table's JSON section and binary body from the reader.
     * @param reader
     * @param jsonLength
     * @param bodyLength
     * @throws ModelParsingException
     */
    protected void _read(BinaryDataReader reader, long jsonLength, long bodyLength) throws ModelParsingException {
        // Any parse failure, even an unchecked one, is wrapped in ModelParsingException.
        if (jsonLength > 0) {
            try {
                if (jsonLength > Integer.MAX_VALUE) {
                    throw new IOException("Table JSON length out of range: " + jsonLength);
                }
                json = new JsonReader().parse(reader.readString((int) jsonLength));
            } catch (Throwable t) {
                throw new ModelParsingException("Error parsing table JSON: " + t.getMessage(), t);
            }
        }
        if (bodyLength > 0) {
            int i = 0;
            try {
                if (bodyLength > Integer.MAX_VALUE) {
                    throw new IOException("Table body length out of range: " + bodyLength);
                }
                // Capping the initial capacity at 8192 avoids allocating a huge declared length
                // before any byte has arrived; the stream grows as bytes are written.
                ByteArrayOutputStream body = new ByteArrayOutputStream((int) Math.min(bodyLength, 8192L));
                for (; i < bodyLength; i++) {
                    body.write(reader.readByte());
                }
                binary = body.toByteArray();
            } catch (IOException e) {
                throw new ModelParsingException("Error reading table body: " + e.getMessage(), e);
            }
        }
    }

    protected Attribute readValue(JsonValue jsonValue, int featureId) {
        if (jsonValue.isArray()) {
            // For example, ["a","b"] with featureId 1 yields "b". An index past the end gives null
            // from libGDX, and so a null attribute.
            JsonValue attrValue = jsonValue.get(featureId);
            return getAttributeFromJsonValue(attrValue);
        } else if (jsonValue.isObject()) {
            return readValueFromReference(jsonValue, null, null, featureId);
        } else {
            return null;
        }
    }

    protected Attribute readValueFromReference(JsonValue jsonValue, String componentType, String type, int featureId) {
        // Names without an entry in binaryBodyReferences yield null.
        if (binaryBodyReferences.containsKey(jsonValue.name)) {
            BinaryBodyReference reference = binaryBodyReferences.get(jsonValue.name);
            try {
                if (reference == null) {
                    return null;
                }
                // Feature n starts n*getByteLength bytes past byteOffset: with offset 16 and a
                // 4-byte value, feature 3 starts at 16 + 3*4 = 28.
                BinaryDataReader reader = getBinaryData(reference.getByteOffset() + featureId*reference.getByteLength(), reference);
                switch (reference.getComponentType()) {
                    case INT:
                        return new StringAttribute(reader.readInt() + "");
                    case DOUBLE:
                        return new StringAttribute(reader.readDouble() + "");
                }
                // Other component types are logged and still decoded as a double.
                LOG.warn("Unknown feature table type : " + reference.getComponentType().toString());
                return new StringAttribute(reader.readDouble()+ "");
            } catch (Exception e) {
                LOG.error("Unable to decode feature table reference.", e);
                return null;
            }
        } else {
            return null;
        }
    }

    public BinaryDataReader getBinaryData(int startPosition, FeatureProperty property) {
        // Arrays.copyOfRange zero-pads an end past the body and throws when the start is past it.
        byte []byteData = Arrays.copyOfRange(getBinary(), startPosition, startPosition + property.getByteLength());
        NativeBinaryData binaryData = new NativeBinaryData(byteData);
        BinaryDataReader binaryReader = BinaryDataReader.create(binaryData, BinaryDataReader.Endian.LITTLE);
        return binaryReader;
    }

    /**
     * The componentType and type strings are resolved by BinaryBodyReference's constructor.
     */
    public static BinaryBodyReference getBinaryBodyReference(JsonValue val) {
        return new BinaryBodyReference(val.name(),
                val.get("byteOffset").asInt(),
                val.get("componentType").asString(),
                val.get("type").asString());
    }

    /**
     * Objects become composites built recursively, one entry per member name. Arrays are dropped
     * with a warning, and any other value becomes its string form.
     */
    private Attribute getAttributeFromJsonValue(JsonValue jsonValue) {
        if (jsonValue == null || jsonValue.isNull()) {
            return null;
        } else if (jsonValue.isObject()) { // make it a composite
            CompositeAttribute composite = new CompositeAttribute();
            JsonValue.JsonIterator iterator = jsonValue.iterator();
            while (iterator.hasNext()) {
                JsonValue attrJson = iterator.next();
                composite.setAttribute(attrJson.name, getAttributeFromJsonValue(attrJson));
            }
            return composite;
        } else if (jsonValue.isArray()) {
            LOG.warn("Array attributes not supported");
            return null;
        } else { // jsonvalue is anything except object/array
            return new StringAttribute(jsonValue.asString());
        }
    }

    public JsonValue getJsonValue() {
        return json;
    }

    public byte[] getBinary() {
        return binary;
    }


}
