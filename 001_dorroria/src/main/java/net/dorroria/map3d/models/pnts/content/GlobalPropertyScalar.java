/*
 * Holds a global scalar property as an int. Both the value and the byte offset start at -1 until
 * they are set. setByteOffset rejects negative offsets, while setValue accepts any int, -1
 * included. The byte length is always 4.
 */
package net.dorroria.map3d.models.pnts.content;

import net.dorroria.map3d.models.gltf.content.AbstractContentWithId;
import net.dorroria.map3d.models.tables.FeatureProperty;
import net.dorroria.map3d.models.tiles3d.Tiles3dException;

public class GlobalPropertyScalar extends AbstractContentWithId implements FeatureProperty{

	private int value ;
	private int byteOffset = -1 ;
	
	public GlobalPropertyScalar(String propertySemantic) throws Tiles3dException {
		super(propertySemantic);
		this.value = -1 ;
	}
	
	public void setValue(int value) {
		this.value = value ;
	}
	
	public int getValue() {
		return this.value ;
	}
	
	public int getByteOffset() {
		return this.byteOffset;
	}
	
	public void setByteOffset(int offset) throws Tiles3dException {
		if (offset < 0) {
			throw new Tiles3dException("The minimum value of offset is zero");
		}
		this.byteOffset = offset;
	}

	@Override
	public int getByteLength() {
		return 4 ;
	}
	
}
