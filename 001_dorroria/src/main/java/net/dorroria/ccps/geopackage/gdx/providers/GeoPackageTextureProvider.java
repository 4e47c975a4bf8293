/*
 * Draws a GeoPackage group's enabled feature overlays onto an off-screen bitmap for each tile, on
 * a background work queue. It then hands the bitmap to the inherited addTextureToQueue. The
 * constructor subscribes to changes. Group enable toggles set the inherited layer's enabled state.
 * Enable and alpha changes on view overlays, walked recursively through their children, and on
 * source feature overlays dispose the layer's tiles. Only GeoPackageFeatureOverlay instances are
 * drawn.
 */
package net.dorroria.ccps.geopackage.gdx.providers;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;

import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.listener.AlphaListener;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class GeoPackageTextureProvider extends OverlayTextureProvider {

	private GeoPackageGroup group;

	public GeoPackageTextureProvider(GeoPackageGroup group) {
		// Passes null to the parent because this class walks the group's overlays itself in
		// getTexture.
		super(null);
		this.group = group;
		EnableListener enableListenerGroup = new EnableListener() {

			@Override
			public void onChange(boolean enabled) {
				// layer is inherited and must be set before any of these listeners fire.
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
		// View overlays get the listeners on themselves and on all nested children.
		for (Overlay overlay : group.getOverlays()) {
			if (overlay instanceof GeoPackageViewOverlay) {
				GeoPackageViewOverlay view = (GeoPackageViewOverlay) overlay;
				addViewListeners(view, enableListenerLayer, alphaChangeListener);
			}
		}
		// Source overlays are handled separately, and only feature overlays among them are
		// subscribed.
		for (Overlay sourceOverlay : group.getSourceOverlays()) {
			if (sourceOverlay instanceof GeoPackageFeatureOverlay) {
				GeoPackageFeatureOverlay overlay = (GeoPackageFeatureOverlay) sourceOverlay;
				overlay.addEnableListener(enableListenerLayer);
				overlay.addAlphaListener(alphaChangeListener);
			}
		}
	}

	/**
	 * Every child gets both listeners, and a child that is itself a view recurses into its own
	 * children. A null children list ends the walk at that level.
	 */
	private void addViewListeners(GeoPackageViewOverlay view, EnableListener enableListener, AlphaListener alphaChangeListener) {
		view.addEnableListener(enableListener);
		view.addAlphaListener(alphaChangeListener);

		if (view.getChildren() != null) {
			for (ManageableOverlay child : view.getChildren()) {
				child.addEnableListener(enableListener);
				child.addAlphaListener(alphaChangeListener);
				if (child instanceof GeoPackageViewOverlay) {
					GeoPackageViewOverlay childView = (GeoPackageViewOverlay) child;
					addViewListeners(childView, enableListener, alphaChangeListener);
				}
			}
		}
	}

	@Override
	public Cancellable getTexture(final ImageTile tile, final ResourceCallback<Texture> callback) {
		Cancellable cancellable = WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
			@Override
			public void performWork() {
				// When the group is disabled, no bitmap is created and null is passed to
				// addTextureToQueue.
				if (group.isEnabled()) {
					Bitmap bitmap = GraphicsFactory.createBitmap(tile.getWidth(), tile.getHeight());
					MapViewCanvas canvas = getMapView(tile, bitmap);
					// All overlays draw onto one canvas in list order, so later overlays paint
					// over earlier ones.
					for (Overlay overlay : group.getOverlays()) {
						renderOverlay(tile, overlay, canvas);
					}
					addTextureToQueue(bitmap, callback);
				} else {
					addTextureToQueue(null, callback);
				}
			}
		});
		return cancellable;
	}

	@Override
	protected void renderOverlay(ImageTile tile, Overlay overlay, MapViewCanvas canvas) {
		if (overlay instanceof ManageableOverlay) {
			// A fresh response per overlay collects the labels and points deferred by
			// drawCacheable.
			DeferredFeatureResponse deferred = new DeferredFeatureResponse(new ArrayList(), new ArrayList());
			ManageableOverlay manageableOverlay = (ManageableOverlay) overlay;
			if (manageableOverlay.isEnabled()) {
				if (manageableOverlay instanceof GeoPackageFeatureOverlay) {
					// Locks on the overlay so concurrent background tile jobs do not draw the same
					// overlay at once.
					synchronized (manageableOverlay) {
						manageableOverlay.drawCacheable(canvas, getInvalidator(tile), System.currentTimeMillis(), deferred, true);
						if (deferred != null && !deferred.getLabels().isEmpty()) {
							FeatureRenderer renderer = new FeatureRenderer();
							// Deferred labels and then points are drawn after the overlay's main
							// pass, so they sit on top of it.
							renderer.renderDeferredLabels(canvas.getMapViewport(), canvas.getCanvas(), 0, deferred.getLabels());
						}
						if (deferred != null && !deferred.getPoints().isEmpty()) {
							FeatureRenderer renderer = new FeatureRenderer();
							renderer.renderDeferredPoints(canvas.getMapViewport(), canvas.getCanvas(), 0, deferred.getPoints());
						}
					}
				}
			}
		}
	}
}
