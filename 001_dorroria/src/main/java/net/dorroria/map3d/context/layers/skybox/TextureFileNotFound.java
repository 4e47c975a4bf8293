package net.dorroria.map3d.context.layers.skybox;

/**
 * Checked exception carrying the cube side name, such as "POS_X", for which no texture file
 * matched. The loader catches it per side.
 */
public class TextureFileNotFound extends Exception {

	/** Serial Version ID */
	private static final long serialVersionUID = -2073450375278883566L;

	/** Name of the texture file that was not found */
	private String textureFile;
	
	/**
	 * Exception thrown when the texture file was not found.
	 * 
	 * @param textureFile -- name of the texture file that was not found
	 */
	public TextureFileNotFound(String textureFile) {
		// Build the exception message
		super("Texture file \"" + textureFile + "\" was not found.");
		this.textureFile = textureFile;
	}
	
	/**
	 * Gets the name of the missing texture file.
	 * 
	 * @return textureFileName -- name of the missing texture file
	 */
	public String getMissingTextureFileName() {
		// Return the name of the missing texture file
		return textureFile;
	}
	
}
