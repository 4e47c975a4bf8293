/*
 * Holds a global feature-table property whose value is a vector with 3 or 4 components, plus where
 * it sits in the binary data. The constructor picks a Vector3d or Vector4d from the component
 * count and rejects any other count. The byte offset stays at -1 until setByteOffset receives a
 * non-negative value.
 */
package net.dorroria.map3d.models.pnts.content;

import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.models.gltf.content.AbstractContentWithId;
import net.dorroria.map3d.models.tables.FeatureProperty;
import net.dorroria.map3d.models.tiles3d.Tiles3dException;

public class GlobalPropertyCartesian extends AbstractContentWithId implements FeatureProperty{

	private Object contentVector; // 3:vec3 4:vec4
	private int byteOffset = -1;
	private int itemNumber ; // 3 or 4
	
	public GlobalPropertyCartesian(String propertySemantic, int onlyLengths) throws Tiles3dException {
		super(propertySemantic);
		itemNumber = onlyLengths;
		if(onlyLengths == 3)
			this.contentVector = new Vector3d();
		else if(onlyLengths == 4)
			this.contentVector = new Vector4d();
		else
			throw new Tiles3dException("The item number must be either 3 or 4") ;
	}
	public int getByteOffset() {
		return this.byteOffset;
	}

	@Override
	public int getByteLength() {
		// Three components take 4 bytes each and four take 1 byte each: a count of 3 gives 3 * 4 =
		// 12 bytes and a count of 4 gives 4 * 1 = 4 bytes.
		return itemNumber == 3 ? itemNumber * 4 : itemNumber * 1 ;
	}
	
	public void setByteOffset(int offset) throws Tiles3dException {
		if (offset < 0) {
			throw new Tiles3dException("The minimum value of offset is zero");
		}
		this.byteOffset = offset;
	}

	public void setContent(Object content) throws Tiles3dException {
		// Only the type is checked, so a Vector4d is accepted even when itemNumber is 3.
		if(!(content instanceof Vector3d || content instanceof Vector4d)) {
			throw new Tiles3dException("The content format must be either Vector3d or Vector4d");
		}
		this.contentVector = content;
	}

	public Object getContent() {
		return this.contentVector;
	}

	/**
	 * @return the itemNumber
	 */
	public int getItemNumber() {
		return itemNumber;
	}
}
