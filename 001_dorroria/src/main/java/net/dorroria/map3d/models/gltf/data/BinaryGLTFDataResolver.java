/*
 * Resolves buffer views, images and shaders of a binary glTF from its single binary body, looking
 * up ids through the KHR_binary_glTF extension where the content carries no direct buffer view.
 * Images without any buffer view are fetched by URI from an optional tile set provider, and only
 * when no provider is set from the parent class's URI fallback. Disposing also releases the binary
 * body.
 */
package net.dorroria.map3d.models.gltf.data;

import java.io.IOException;

import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.core.binary.BinaryDataReader;
import net.dorroria.map3d.models.gltf.BinaryGLTF;
import net.dorroria.map3d.models.gltf.content.AbstractContent;
import net.dorroria.map3d.models.gltf.content.BufferView;
import net.dorroria.map3d.models.gltf.content.Extension;
import net.dorroria.map3d.models.gltf.content.Image;
import net.dorroria.map3d.models.gltf.content.Shader;
import net.dorroria.map3d.models.gltf.content.SimpleDictionaryExtension;

public class BinaryGLTFDataResolver extends URIDataResolver {

	private static final String BGLTF_BUFFER_ID = "binary_glTF";
	private static final String BGLTF_EXTENSION_ID = "KHR_binary_glTF";

	private BinaryGLTF bgltf;
	private Cslt3DTileSetProvider externalDataProvider;

	public BinaryGLTFDataResolver(BinaryGLTF bgltf) {
		this.bgltf = bgltf;
	}

	public BinaryGLTFDataResolver(BinaryGLTF bgltf, Cslt3DTileSetProvider externalDataProvider) {
		this(bgltf);
		this.externalDataProvider = externalDataProvider;
	}

	@Override
	public BinaryData getBufferViewData(BufferView bufferView) throws IOException {
		// A new little-endian reader wraps the whole body on every call; the view's byte offset
		// counts from the start of that body.
		BinaryDataReader reader = BinaryDataReader.create(bgltf.getBody(), BinaryDataReader.Endian.LITTLE);
		return reader.createDataView(bufferView.getByteOffset(), bufferView.getByteLength());
	}

	@Override
	public BinaryData getImageData(Image image) throws IOException {
		// The image's own buffer view id wins; the extension's bufferView entry is consulted only
		// when that is absent.
		BufferView bufferView = getBufferView(image);
		if (bufferView == null) {
			bufferView = getExtensionBufferView(image);
		}
		if (bufferView != null) {
			BinaryData data = getBufferViewData(bufferView);
			// A mime type on the image itself takes precedence over the extension's mimeType
			// entry; if neither is present the data keeps whatever type it already had.
			if (image.getMimeType() != null) {
				data.setMimeType(image.getMimeType());
			} else {
				SimpleDictionaryExtension extMimeType = (SimpleDictionaryExtension)image.getExtension(BGLTF_EXTENSION_ID);
				if (extMimeType != null) {
					Object mimeType = extMimeType.get("mimeType");
					if (mimeType != null) {
						data.setMimeType(mimeType.toString());
					}
				}
			}
			return data;
		} else if (externalDataProvider != null) {
			// With a provider set, its result is returned even when null, so the parent URI
			// fallback is not tried.
			BinaryData data = externalDataProvider.getResource(image.getUri());
			if (data != null) {
				return data;
			}
			return data;
		} else {
			return super.getImageData(image);
		}
	}

	@Override
	public BinaryData getShaderData(Shader shader) throws IOException {
		// Shaders are located only through the extension, never through a direct buffer view
		// field.
		BufferView bufferView = getExtensionBufferView(shader);
		if (bufferView != null) {
			return getBufferViewData(bufferView);
		} else {
			return super.getShaderData(shader);
		}
	}

	private BufferView getBufferView(Image image) {
		if ((image != null) && (image.getBufferView() != null)) {
			return bgltf.getContent().getBufferView(image.getBufferView().toString());
		} else {
			return null;
		}
	}

	private BufferView getExtensionBufferView(AbstractContent content) {
		Extension bgltfExt = content.getExtension(BGLTF_EXTENSION_ID);
		if (bgltfExt != null) {
			// The extension is read as a key-value dictionary, and the id is turned into a string
			// before the content lookup.
			Object bufferViewId = ((SimpleDictionaryExtension)bgltfExt).get("bufferView");
			if (bufferViewId != null) {
				return bgltf.getContent().getBufferView(bufferViewId.toString());
			}
		}
		return null;
	}

	@Override
	public void dispose() {
		super.dispose();
		bgltf.disposeBody();
	}

	public Cslt3DTileSetProvider getExternalDataProvider() {
		return externalDataProvider;
	}

	public void setExternalDataProvider(Cslt3DTileSetProvider externalDataProvider) {
		this.externalDataProvider = externalDataProvider;
	}

	@Override
	public void cacheImagedata(Image image) throws IOException {
		// Without a provider there is nothing to cache and the call does nothing.
		if (externalDataProvider != null) {
			externalDataProvider.cacheResource(image.getUri());
		}
	}
}
