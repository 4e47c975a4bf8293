package net.dorroria.map3d.models.tables;

import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.renderer.picking.attributes.Attribute;

public class BatchTable extends AbstractTable {
	/**
	 * Order matters: the references are built from the parsed JSON, so _read must run first.
	 */
	public static BatchTable read(BinaryDataReader reader, long jsonLength, long bodyLength) throws ModelParsingException {
		BatchTable bt = new BatchTable();
		bt._read(reader, jsonLength, bodyLength);
		bt.populateBinaryBodyReferences();
		return bt;
	}

	private BatchTable() {
	}

	/**
	 * Only top-level objects with byteOffset count as binary references. Without JSON the map
	 * stays null.
	 */
	private void populateBinaryBodyReferences() {
		if(json != null) {
			binaryBodyReferences = new HashMap<>();
			JsonValue.JsonIterator iterator = json.iterator();
			JsonValue val;
			while (iterator.hasNext()) {
				val = iterator.next();
				if (val.isObject() && val.has("byteOffset")) {

					binaryBodyReferences.put(val.name(), getBinaryBodyReference(val));
				}
			}
		}
	}

	/**
	 * It translates Features properties from BatchTable Json and Binary File into Map of attributes.
	 * @param featureId
	 *  - id of the feature whose properties are read
	 * @return Map of property (name, value)
	 *  - list of all feature properties defined for particular batchId
	 */
	public Map<String, Attribute> getFeatureAttributes(int featureId) {
		// LinkedHashMap keeps the attributes in JSON order.
		Map<String, Attribute> attributes = new LinkedHashMap<>();
		if(json != null) {
			JsonValue.JsonIterator iterator = json.iterator();
			JsonValue val;
			String attributeName;
			Attribute attribute;
			while (iterator.hasNext()) {
				val = iterator.next();
				attributeName = val.name;
				// The HIERARCHY entry is never returned as an attribute.
				if("HIERARCHY".equals(attributeName)) {
					continue;
				}
				attribute = readValue(val, featureId);
				// Properties with no value for this feature are left out, so the map may be empty.
				if (attribute != null) {
					attributes.put(attributeName, attribute);
				}
			}
		}
		return attributes;
	}
}
