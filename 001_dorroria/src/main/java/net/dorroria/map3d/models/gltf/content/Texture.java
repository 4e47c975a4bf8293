/*
 * Holds one texture's settings as read from a glTF model: integer format, internal format, target
 * and type codes, plus the sampler and source image it refers to. Values are filled in through
 * package-private setters and read through public getters.
 */
package net.dorroria.map3d.models.gltf.content;

public class Texture extends AbstractContentWithId {

	private int format;
	private int internalFormat;
	private Sampler sampler;
	private Image source;
	private int target;
	private int type;

	Texture(String id) {
		super(id);
	}

	public int getFormat() {
		return format;
	}

	void setFormat(int format) {
		this.format = format;
	}

	public int getInternalFormat() {
		return internalFormat;
	}

	void setInternalFormat(int internalFormat) {
		this.internalFormat = internalFormat;
	}

	public Sampler getSampler() {
		return sampler;
	}

	void setSampler(Sampler sampler) {
		this.sampler = sampler;
	}

	public Image getSource() {
		return source;
	}

	void setSource(Image source) {
		this.source = source;
	}

	public int getTarget() {
		return target;
	}

	void setTarget(int target) {
		this.target = target;
	}

	public int getType() {
		return type;
	}

	void setType(int type) {
		this.type = type;
	}

}
