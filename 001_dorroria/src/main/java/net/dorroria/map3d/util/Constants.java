/*
 * Queries the GL context once for how many texture image units a fragment shader may use, then
 * returns the cached count.
 */
package net.dorroria.map3d.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;

public class Constants {
	private static int maxTextureUnits = -1;
	
	public static int getMaxTextureUnits() {
		if (maxTextureUnits < 0) {
			IntBuffer buffer = BufferUtils.newIntBuffer(16);
			Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_IMAGE_UNITS, buffer);
			maxTextureUnits = buffer.get(0);
		}
		return maxTextureUnits;
	}
}
