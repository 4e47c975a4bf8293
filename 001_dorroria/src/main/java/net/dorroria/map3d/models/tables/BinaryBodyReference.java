package net.dorroria.map3d.models.tables;

import net.dorroria.map3d.models.ComponentType;
import net.dorroria.map3d.models.Type;
import net.dorroria.map3d.models.gltf.content.AbstractContentWithId;
import net.dorroria.map3d.models.tiles3d.Tiles3dException;

/**
 * Locates a named property's values in the binary body. Each value is componentNumber components
 * of dataTypeByteLength bytes.
 */
public class BinaryBodyReference extends AbstractContentWithId  implements FeatureProperty {

	// byteOffset to the corresponding property values in the binary body
	private int byteOffset = -1;

	// component type of the property values
	private ComponentType componentType;

	// byte length of the component type data that it stands for, e.g. 4 on integer, 8 on double
	private int dataTypeByteLength;

	// type of the property values
	private Type type;
	// number of components in type, e.g. 3 on VEC3
	private int componentNumber;


	/**
	 * byteOffset stays -1 and both lengths stay 0 until setByteOffset runs, so getByteLength
	 * returns 0.
	 */
	public BinaryBodyReference(String propertyName) {
		super(propertyName);
	}

	/**
	 * Both lengths are derived here from the strings. For example, VEC3 of DOUBLE gives 3
	 * components of 8 bytes.
	 */
	public BinaryBodyReference(String propertyName, int byteOffset, String componentType, String type) {
		this(propertyName);
		this.byteOffset = byteOffset;
		this.type = Type.getTypeFromString(type);
		this.componentType = ComponentType.getTypeFromString(componentType);
		componentNumber = this.type.getNumOfComponents();
		dataTypeByteLength = this.componentType.getNumOfBytes();
	}

	public int getByteOffset() {
		return byteOffset;
	}

	public int getDataTypeByteLength() {
		return dataTypeByteLength;
	}

	@Override
	public int getByteLength() {
		// For example, a SCALAR INT gives 1 × 4 = 4 bytes per feature.
		return dataTypeByteLength * componentNumber;
	}

	/**
	 * Byte offset starts from 0 and counts bytes.
	 * @param byteOffset
	 * @param dataTypeByteLength
	 * @param componentNumber
	 * @throws Tiles3dException
	 *  - Exception will be thrown if byteOffset is negative number
	 */
	public void setByteOffset(int byteOffset, int dataTypeByteLength, int componentNumber) throws Tiles3dException {
		// Only the offset is checked; the two lengths are stored as given.
		if (byteOffset < 0) {
			throw new Tiles3dException("The minimum value of offset is zero");
		}
		this.byteOffset = byteOffset;
		this.dataTypeByteLength = dataTypeByteLength;
		this.componentNumber = componentNumber;
	}

	public Type getType() {
		return type;
	}

	/**
	 * componentNumber is not recomputed here; setByteOffset sets it.
	 */
	public void setType(Type type) {
		this.type = type;
	}

	public ComponentType getComponentType() {
		return componentType;
	}

	/**
	 * dataTypeByteLength is not recomputed here; setByteOffset sets it.
	 */
	public void setComponentType(ComponentType componentType) {
		this.componentType = componentType;
	}

}
