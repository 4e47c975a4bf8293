package net.dorroria.map3d.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import java.io.IOException;

import net.dorroria.map3d.core.ResourceRetriever;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;

public class JavaTextureFactory extends TextureFactory {

	private static final Logger LOG = LoggerFactory.getLogger(JavaTextureFactory.class);

	@Override
	protected Cancellable _loadPixmapFromUrl(String url, final ResourceCallback<Pixmap> callback) {
		if (url.startsWith("asset://")) {
			String assetName = url.substring("asset://".length());
			callback.retrievedResource(new Pixmap(Gdx.files.internal(assetName)));
			return new Cancellable() {
				@Override
				public void cancel() {

				}

				@Override
				public boolean isCancelled() {
					return false;
				}
			};
		}
		return ResourceRetriever.Factory.getInstance().load(url, new ResourceCallback<BinaryData>() {
			@Override
			public void retrievedResource(BinaryData resource) {
				// This assumes the retriever delivers NativeBinaryData.
				byte[] bytes = ((NativeBinaryData) resource).getBytes();

				if (bytes == null || bytes.length == 0) {
					// Empty or missing bytes yield a blank 1×1 RGBA8888 pixmap rather than a
					// failure.
					callback.retrievedResource(new Pixmap(1, 1, Pixmap.Format.RGBA8888));
				} else {
					try {
						callback.retrievedResource(new Pixmap(bytes, 0, bytes.length));
					} catch (Throwable t) {
						LOG.error(t.getMessage(), t);
						// A decode error turns into a failure callback.
						callback.resourceFailed();
					}
				}
			}

			@Override
			public void resourceFailed() {
				callback.resourceFailed();
			}
		});
	}

	@Override
	protected Cancellable _createPixmapFromBinaryData(BinaryData data, int gdx2dPixmapFormat,
			ResourceCallback<Pixmap> callback) throws IOException {

		// An IOException from the stream is passed on to the caller, and the callback is not
		// invoked.
		callback.retrievedResource(new Pixmap(new Gdx2DPixmap(data.asStream(), gdx2dPixmapFormat)));
		return new Cancellable() {
			@Override
			public void cancel() {

			}

			@Override
			public boolean isCancelled() {
				return false;
			}
		};
	}
}
