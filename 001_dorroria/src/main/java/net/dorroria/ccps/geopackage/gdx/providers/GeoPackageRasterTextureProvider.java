/*
 * Loads GeoPackage raster tile bytes on a background work queue, then builds the libGDX texture in
 * a second job on the foreground queue. Listeners wire the group and overlay to the TiledMapLayer
 * given by setLayer. Group enable changes set the layer's enabled state, while overlay enable and
 * alpha changes dispose the layer's tiles.
 */
package net.dorroria.ccps.geopackage.gdx.providers;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.listener.AlphaListener;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;
import net.dorroria.map3d.resources.TextureProvider;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class GeoPackageRasterTextureProvider implements TextureProvider {

	private GeoPackageGroup group;
	private GeoPackageTileOverlay overlay;
	private TiledMapLayer layer;

	public GeoPackageRasterTextureProvider(GeoPackageGroup group, GeoPackageTileOverlay overlay) {
		this.group = group;
		this.overlay = overlay;

		// The listeners read the layer field only when they fire. setLayer may therefore run after
		// construction, but it must run before the first change.
		EnableListener enableListenerGroup = new EnableListener() {

			@Override
			public void onChange(boolean enabled) {
				layer.setEnabled(enabled);
			}
		};

		EnableListener enableListenerLayer = new EnableListener() {

			@Override
			public void onChange(boolean enabled) {
				layer.disposeTiles();
			}
		};

		AlphaListener alphaChangeListener = new AlphaListener() {

			@Override
			public void onChange(double alpha) {
				layer.disposeTiles();
			}
		};

		group.addEnableListener(enableListenerGroup);
		overlay.addEnableListener(enableListenerLayer);
		overlay.addAlphaListener(alphaChangeListener);
	}

	public TiledMapLayer getLayer() {
		return layer;
	}

	public void setLayer(TiledMapLayer layer) {
		this.layer = layer;
	}

	@Override
	public Cancellable getTexture(final ImageTile tile, final ResourceCallback<Texture> callback) {
		Cancellable cancelleable = WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
			@Override
			public void performWork() {

				byte[] bytes = null;
				// If either the group or the overlay is disabled, bytes stays null and the
				// callback gets resourceFailed instead of a texture.
				if (group.isEnabled() && overlay.isEnabled()) {
					// Tiles are fetched by the image tile's zoom level, column and row from the
					// overlay's tile layer.
					bytes = GeoPackageManager.getInstance().getBytes(overlay.getGeoPackageTileLayer(), tile.getZoomLevel(), tile.getCol(), tile.getRow());
				}
				addTextureToQueue(bytes, callback);
			}
		});
		return cancelleable;
	}

	protected void addTextureToQueue(final byte[] bytes, final ResourceCallback<Texture> callback) {
		// Texture construction is deferred to the foreground queue rather than done in the
		// background worker.
		WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
			@Override
			public void performWork() {
				if (bytes == null) {
					callback.resourceFailed();
				} else {
					// libGDX Pixmap decodes the encoded image from offset 0 over the full array
					// length.
					callback.retrievedResource(new Texture(new Pixmap(bytes, 0, bytes.length)));
				}
			}
		});
	}

}
