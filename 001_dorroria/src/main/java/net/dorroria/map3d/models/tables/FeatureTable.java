/*
 * A feature table read without building binary references. It looks up integer globals such as a
 * batch length by name, and builds a tile's model matrix from its base transform and glTF up axis.
 */
package net.dorroria.map3d.models.tables;

import com.badlogic.gdx.utils.JsonValue;

import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.core.math.Transforms;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.models.ModelParsingException;
import net.dorroria.map3d.models.gltf.GLTFUpAxis;
import net.dorroria.map3d.renderer.picking.attributes.Attribute;

public class FeatureTable extends AbstractTable {
	
	public static FeatureTable read(BinaryDataReader reader, long jsonLength, long bodyLength) throws ModelParsingException {
		FeatureTable ft = new FeatureTable();
		ft._read(reader, jsonLength, bodyLength);

		return ft;
	}


	private FeatureTable() {
	}

	public FeatureTable(JsonValue json) {
		super(json);
	}

	/**
	 * Returns null when the semantic is absent from the JSON.
	 */
	public Integer getGlobalIntegerProperty(String semantic) {
		JsonValue val = json.get(semantic);
		if (val == null) {
			return null;
		}
		return val.asInt();
	}

	protected Attribute readValueFromReference(JsonValue jsonValue, String componentType, int featureId) {
		return super.readValueFromReference(jsonValue, componentType, "SCALAR", featureId);
	}

	/**
	 * Y-up and X-up content gets a conversion to Z-up, which is combined with baseTransform by
	 * mulLeft; any other axis uses the identity.
	 */
	public static Matrix4d calculateModelMatrix(Matrix4d baseTransform, GLTFUpAxis upAxis) {
		Matrix4d baseMatrix;
		if (upAxis == GLTFUpAxis.Y) {
			baseMatrix = new Matrix4d(Transforms.getYUpToZUp());
		} else if (upAxis == GLTFUpAxis.X) {
			baseMatrix = new Matrix4d(Transforms.getXUpToZUp());
		} else {
			baseMatrix = new Matrix4d();
		}
		return baseMatrix.mulLeft(baseTransform);
	}

}
