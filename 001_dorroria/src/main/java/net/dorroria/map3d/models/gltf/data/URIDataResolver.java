/*
 * Base resolver that loads only shader source, from file: URIs mapped onto internal files; buffer
 * views and images resolve to null, and dispose and caching do nothing, so subclasses override
 * what they serve.
 */
package net.dorroria.map3d.models.gltf.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;

import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.gltf.content.BufferView;
import net.dorroria.map3d.models.gltf.content.Image;
import net.dorroria.map3d.models.gltf.content.Shader;

public class URIDataResolver implements DataResolver {

	private static final Logger LOG = LoggerFactory.getLogger(URIDataResolver.class);

	@Override
	public BinaryData getBufferViewData(BufferView bufferView) throws IOException {
		return null;
	}

	@Override
	public BinaryData getImageData(Image image) throws IOException {
		return null;
	}

	@Override
	public BinaryData getShaderData(Shader shader) throws IOException {
		try {
			String uri = shader.getUri();
			String[] arr = new String[2];
			arr = uri.split(":");
			String schema = arr[0];
			uri = arr[1];
			// Only file: URIs are resolved, as paths to internal files
			if(!schema.equalsIgnoreCase("file")) {
				return null;
			}else{
				uri = uri.substring("//".length());
				if(uri.startsWith("localhost"))
					uri = uri.substring("localhost".length());
				else if(uri.startsWith("/") )
					uri = uri.substring(1);
			}

			FileHandle shaderFile = Gdx.files.internal(uri);

			if(!shaderFile.exists()) {
				LOG.warn("Shader file does not exist: " + uri.toString());
				return null;
			}

			// The file is read as text and re-encoded to bytes.
			return new NativeBinaryData(shaderFile.readString().getBytes());
		} catch (Exception e) {
			LOG.warn("Error parsing URI for shader: " + shader, e);
			return null;
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public void cacheImagedata(Image image) throws IOException {
	}
}
