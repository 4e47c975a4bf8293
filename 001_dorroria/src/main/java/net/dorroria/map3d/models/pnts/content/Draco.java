package net.dorroria.map3d.models.pnts.content;

import com.badlogic.gdx.utils.JsonValue;

/**
 * Holds a Draco-compressed buffer together with the feature table and batch table JSON that
 * describe its attributes.
 */
public class Draco {
	private byte[] dracoBuffer ;
	private JsonValue ftDracoProperties ;
	private JsonValue btDracoProperties ;
	
	public Draco(byte[] dracoBuffer, JsonValue dracoProperties, JsonValue btDracoProperties) {
		this.dracoBuffer = dracoBuffer ;
		this.ftDracoProperties = dracoProperties ;
		this.btDracoProperties = btDracoProperties ;
	}
	
	public byte[] getDracoBuffer() {
		return this.dracoBuffer ;
	}
	
	/**
	 * @return The JSON object about compressed point cloud data attributes in feature table
	 */
	public JsonValue getFTDracoProperties() {
		return this.ftDracoProperties ;
	}
	
	/**
	 * @return The JSON object about compressed point cloud data attributes in batch table
	 */
	public JsonValue getBTDracoProperties() {
		return this.btDracoProperties ;
	}

	/**
	 * Always true, so quantized attributes are left for the shader to dequantize.
	 */
	public boolean getDequantizeInShader() {
		return true ;
	}
}
