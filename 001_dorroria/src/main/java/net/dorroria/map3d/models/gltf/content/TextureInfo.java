/*
 * Mutable reference from a material to a texture, holding the texture index, texture coordinate
 * set and scale, each as a nullable Integer so that absent values stay null.
 */
package net.dorroria.map3d.models.gltf.content;

public class TextureInfo {

	private Integer index;
	private Integer texCoord;
	private Integer scale;

	public TextureInfo() {
		// Intentionally empty
	}

	public TextureInfo(Integer index, Integer texCoord) {
		this.index = index;
		this.texCoord = texCoord;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Integer getTexCoord() {
		return texCoord;
	}

	public void setTexCoord(Integer texCoord) {
		this.texCoord = texCoord;
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}

}
