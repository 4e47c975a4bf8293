/*
 * Contract for turning glTF buffer views, images and shaders into binary data, with a hook to
 * cache image data ahead of use; implementations are disposable and release their resources on
 * dispose.
 */
package net.dorroria.map3d.models.gltf.data;

import java.io.IOException;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.models.gltf.content.BufferView;
import net.dorroria.map3d.models.gltf.content.Image;
import net.dorroria.map3d.models.gltf.content.Shader;

public interface DataResolver extends Disposable {

	public BinaryData getBufferViewData(BufferView bufferView) throws IOException;
	public BinaryData getImageData(Image image) throws IOException;
	public void cacheImagedata(Image image) throws IOException;
	public BinaryData getShaderData(Shader shader) throws IOException;

}
