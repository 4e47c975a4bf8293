package net.dorroria.map3d.context.layers.skybox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;

/**
 * Resolves the six face images of a skybox under textures/Skybox/<name>, using
 * textures/Skybox/default/default.png for any face that has no file.
 */
public class SkyboxTextureLoader {

	/** Logger */
	private static final Logger LOG = LoggerFactory.getLogger(SkyboxTextureLoader.class);
	
	/**
	 * The side of the cube map.
	 */
	private enum CubeSide {
		/**
		 * Declaration order fixes each face's array index and must match the row order of
		 * TEXTURE_NAME_ALIASES in loadTextures.
		 */
		POS_X("POS_X"),
		NEG_X("NEG_X"),
		POS_Y("POS_Y"),
		NEG_Y("NEG_Y"),
		POS_Z("POS_Z"),
		NEG_Z("NEG_Z");
		
		private String name;
		
		private CubeSide(String name){
			this.name = name;
		}
		
		/** 
		 * Gets the String representation of the cube side
		 * 
		 * @return name - string representing the cube side (e.g. "POS_X")
		 */
		private String getName() { return name; }
		
	}
	
	/**
	 * Loads the pixmaps from the textures that were found/set
	 * 
	 * @param skyboxLocation - string representing the name of the skybox
	 * 
	 * @return pixmap array for the textures assigned to the cube map sides
	 */
	protected static Pixmap[] loadPixmaps(String skyboxLocation) {
		// Initialize
		String[] SKYBOX_TEXTURE_STRINGS = new String[CubeSide.values().length];
		Pixmap[] SKYBOX_TEXTURES = new Pixmap[CubeSide.values().length];
		String folderName = "textures/Skybox/" + skyboxLocation;
		
		// Try to load the textures from the folder assigned
		try {
			// Missing faces come back as null entries. If a NullPointerException escapes instead,
			// the array stays all null and every face gets the default image.
			SKYBOX_TEXTURE_STRINGS = SkyboxTextureLoader.loadTextures(folderName, skyboxLocation);
		// If the File name cannot be found
		} catch (NullPointerException ex) {
			// Log that the skybox specified can not be found
			LOG.warn("[SkyboxTextureLoader] Unable to find skybox \"" + skyboxLocation + "\". Using \"default\" skybox instead.");
		// Fill in default textures for any missing sides in every case
		} finally {
			// For each of the cube maps
			for (int i = 0; i < SKYBOX_TEXTURE_STRINGS.length; i++) {
				// If the file is not found
				if (SKYBOX_TEXTURE_STRINGS[i] == null) {
					// Use the default texture
					SKYBOX_TEXTURE_STRINGS[i] = new String(Gdx.files.internal("textures/Skybox/default/default.png").toString());
				}
				// Log the pixmap (texture) that was added for the side of the cube map
				LOG.info("[SkyboxTextureLoader] Loaded \"" + CubeSide.values()[i].getName() + "\" texture: " + SKYBOX_TEXTURE_STRINGS[i]);
			}
		}
		// Load the pixmaps from their location
		for (int i = 0; i < SKYBOX_TEXTURE_STRINGS.length; i++) {
			// Every entry is non-null here because the finally block filled the gaps. The
			// FileHandle string form is read back as an internal path.
			SKYBOX_TEXTURES[i] = new Pixmap(Gdx.files.internal(SKYBOX_TEXTURE_STRINGS[i]));
		}
		// Return the Pixmap array
		return SKYBOX_TEXTURES;
	}
	
	/**
	 * Looks up the texture file for each cube side in the given folder by its known name aliases
	 * 
	 * @param folderName
	 * @param skyboxLocation
	 * 
	 * @return filePaths - path of the texture for each cube side, or null where none was found
	 */
	private static String[] loadTextures(String folderName, String skyboxLocation) {
		// Define the alternate strings for each of the sides (in order of x+, x-, y+, y-, z+, and z-)
		final String[][] TEXTURE_NAME_ALIASES = {
			{"1", "posx", "+x", "front"	},
			{"2", "negx", "-x", "back"	},
			{"3", "posy", "+y", "right"	},
			{"4", "negy", "-y", "left"	},
			{"5", "posz", "+z", "up"	},
			{"6", "negz", "-z", "down"	}
		};

		// Declare the known extensions that the file can hold
		final String[] TEXTURE_EXTENSION_ALIASES = {".png", ".jpg", ".jpeg"};
		
		// Initiate variables for looking through the file for the skyboxes
		String[] filePaths = new String[CubeSide.values().length];
		// A face's handle stays null until a candidate exists; the alias loop stops at the first
		// hit.
		FileHandle[] files = new FileHandle[CubeSide.values().length];
		FileHandle tempFile;
		int i, j, k;
		
		// For each of the cube sides
		for (i = 0; i < TEXTURE_NAME_ALIASES.length; i++) {
			// Try to find the textures for each side
			try {
				// So long as the texture is not found
				for( j = 0; j < TEXTURE_NAME_ALIASES[i].length && files[i] == null; j++) {
					
					// Aliases are tried in order, each with .png, .jpg, then .jpeg, so "1.jpg"
					// wins over "posx.png".
					for(k = 0; k < TEXTURE_EXTENSION_ALIASES.length; k++ ){
						// Try to load the texture
						tempFile = Gdx.files.internal(folderName + "/" + TEXTURE_NAME_ALIASES[i][j] + TEXTURE_EXTENSION_ALIASES[k]);
					
						// If the texture loads
						if(tempFile.exists() && !tempFile.isDirectory()) {
							files[i] = tempFile;
							break;
						}
						else {
							// Logged for every miss: a face found only as "front.png" first logs
							// nine errors, three extensions for each of the three earlier aliases.
							LOG.error("Can't Fix Texture At : " + tempFile.path());
						}
					}
				} 
				
				// If the texture is not found
				if(files[i] == null){
					// Caught at the end of this same iteration only to log a warning. The face
					// keeps a null path and the next face is still searched.
					throw new TextureFileNotFound(CubeSide.values()[i].getName());
				}
			// Catch the exception
			} catch (TextureFileNotFound ex) {
				// Log the missing texture and that the default texture is being used
				LOG.warn("[SkyboxTextureLoader] Missing texture \"" + ex.getMissingTextureFileName() 
						+ "\" from skybox \"" + skyboxLocation + "\". Using default texture instead.");
			}
		}
		
		// Change the file handles to strings so the Pixmaps may be found
		for(i=0; i<filePaths.length; i++) {
			if(files[i] != null){
				filePaths[i] = files[i].toString();
			}
		}
		
		// Return the file path
		return filePaths;
	}
}
