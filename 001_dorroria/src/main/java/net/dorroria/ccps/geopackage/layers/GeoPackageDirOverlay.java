/*
 * Draws a directory of GeoPackage layers as a single basemap overlay by delegating each frame to
 * the child layers' own overlays. For each draw it computes the current scale denominator and the
 * visible envelope in EPSG:3857. It then frees child overlays that are out of scale or out of
 * view, and loads the missing ones on demand. Each remaining child is drawn clipped to its bounds.
 * Alpha changes are pushed down to every child overlay that is already loaded, and a newly loaded
 * child picks up the directory's alpha at load time.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;

public class GeoPackageDirOverlay  extends BasemapOverlay implements HasGeoPackageLayer {
	protected GeoPackageDirLayer geoPackageDirLayer;
	/**
	 * These point fields are scratch buffers reused on every draw to avoid per-frame allocation,
	 * so two concurrent draws on one instance would overwrite each other's values.
	 */
	private final Point tlPixelBounds = GraphicsFactory.createPoint();
	private final Point brPixelBounds = GraphicsFactory.createPoint();
	private final PointD tlCrsBounds = new PointD();
	private final PointD brCrsBounds = new PointD();
	private final PointD tlCrs = new PointD();
	private final PointD brCrs = new PointD();
	private final Point tlPixel = GraphicsFactory.createPoint();
	private final Point brPixel = GraphicsFactory.createPoint();


	protected GeoPackageDirOverlay() {
	}


	public GeoPackageDirOverlay(GeoPackageDirLayer geoPackageDirLayer) {
		this.geoPackageDirLayer = geoPackageDirLayer;
	}

	
	@Override
	public RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when, 
			DeferredFeatureResponse deferred, boolean synchronous) {
		// Calculate the current scale denominator from the viewport scale.
		MapViewport mapViewport = canvas.getMapViewport();
		// Converts the viewport scale to a scale denominator, which is then compared with each
		// layer's start scale. For example, a density-adjusted scale of 0.28 gives 0.28 / 0.00028
		// = 1000.
		double scale = mapViewport == null ? 0 : mapViewport.getDensityAdjustedScale() / 0.00028;
		Canvas paintCanvas = canvas.getCanvas();
		
		// Calculate the boundary of the map view window, in both pixel and CRS units
		brPixelBounds.set(paintCanvas.getWidth(), paintCanvas.getHeight());
		// Only the bottom-right pixel point is updated; the top-left point keeps the value it was
		// created with. Pixel y grows downward, so the bottom-right corner supplies the smaller
		// CRS y and the top-left corner the larger one when the envelope is built.
		mapViewport.fromPixels(tlPixelBounds, tlCrsBounds);
		mapViewport.fromPixels(brPixelBounds, brCrsBounds);
		Envelope mapViewEnv = new Envelope(SRS.EPSG3857, tlCrsBounds.x, brCrsBounds.y, brCrsBounds.x, tlCrsBounds.y);

		RenderStatus status = RenderStatus.NOT_DRAWN;

		// Layers are visited in list order, and later layers paint over earlier ones.
		for (GeoPackageLayer geoPackageLayer : geoPackageDirLayer.getLayers()) {
			ManageableOverlay geoPackageOverlay;
			// A layer is skipped when it has a start scale and the current denominator is not at
			// or below it, or when it has bounds that miss the view. For example, with a start
			// scale of 50000 and a current denominator of 100000 the layer is skipped, and its
			// overlay, if loaded, is cleaned up.
			if ((geoPackageLayer.getStartScale() != null && !(scale <= geoPackageLayer.getStartScale()))
					|| (geoPackageLayer.getBounds() != null && !mapViewEnv.intersects(geoPackageLayer.getBounds()))) {
				// Clean up layers that are out of scale or out of view.
				geoPackageOverlay = geoPackageLayer.getOverlay();
				if (geoPackageOverlay != null) {
					geoPackageOverlay.cleanup();
				}
				continue;
			}
			// Child overlays are created lazily on the first draw that needs them. The new overlay
			// is given the directory's alpha, because setAlphaPercent only reached overlays that
			// existed at the time.
			if (geoPackageLayer.getOverlay() == null) {
				GeoPackageManager.getInstance().loadGeoPackageLayers(geoPackageLayer.getGeoPackage(), 
					geoPackageLayer.getGeoPackage().getGeoPackageFile(), geoPackageLayer);
				setOverlayValues(geoPackageLayer.getOverlay());
			}

			geoPackageOverlay = geoPackageLayer.getOverlay();
			// Clips drawing to the layer's bounds in pixels, using (minX,maxY) as top-left and
			// (maxX,minY) as bottom-right, so a child cannot paint outside its own extent.
			if (geoPackageLayer.getBounds() != null) {
				Envelope gpBounds = geoPackageLayer.getBounds();
				tlCrs.x = gpBounds.minX;
				tlCrs.y = gpBounds.maxY;
				brCrs.x = gpBounds.maxX;
				brCrs.y = gpBounds.minY;
				mapViewport.toPixels(tlCrs, tlPixel);
				mapViewport.toPixels(brCrs, brPixel);
				paintCanvas.save();
				paintCanvas.clipRect(tlPixel.getX(), tlPixel.getY(), brPixel.getX(), brPixel.getY());
			}			
			RenderStatus layerStatus = geoPackageOverlay.drawCacheable(canvas, mapViewInvalidator, when, deferred, synchronous);
			// Once any layer reports DRAWN the result stays DRAWN; otherwise the last drawn
			// layer's status wins. For example, DRAWN then NOT_DRAWN yields DRAWN.
			if (!status.equals(RenderStatus.DRAWN)) {
				status = layerStatus;
			}

			// Matches the save above under the same condition, so one layer's clip never carries
			// over to the next layer.
			if (geoPackageLayer.getBounds() != null) {
				paintCanvas.restore();
			}
		}
		
		return status;
	}

	
	private void setOverlayValues(ManageableOverlay gpkgOverlay) {
		if (gpkgOverlay != null) {
			gpkgOverlay.setAlphaPercent(this.getAlphaPercent());
		} 
	}

	
	@Override
	@ScriptCallable
	public void setAlphaPercent(Integer alphaPercent) {
		super.setAlphaPercent(alphaPercent);
		// Only loaded child overlays are updated here; unloaded ones receive the value when
		// drawCacheable loads them.
		for (GeoPackageLayer geoPackageLayer : geoPackageDirLayer.getLayers()) {
			if (geoPackageLayer.getOverlay() != null) {
				setOverlayValues(geoPackageLayer.getOverlay());
			}
		}
	}

	
	@Override
	public Envelope getBounds() {
		// Returns a fixed square extent in EPSG:3857 units rather than the union of the child
		// layers' bounds.
		return new Envelope(SRS.EPSG3857, -20037508.3427892, -20037508.3427892, 20037508.3427892, 20037508.3427892);
	}


	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		 return "GEOPACKAGE";
	}


	@Override
	@ScriptCallable
	public String getLayerName() {
		return geoPackageDirLayer.getIdentifier();
	}


	@Override
	@ScriptCallable
	public String getOverlayTitle() {
		return geoPackageDirLayer.getTitle();
	}

	
	@Override
	public boolean enableLayerWithId(String basemapId) {
		return false;
	}


	@Override
	@ScriptCallable
	public List<SRS> getSupportedSrsList() {
		// The LinkedHashSet drops duplicates and keeps first-seen order. For example, children in
		// 3857, 4326, 3857 give [3857, 4326].
		Set<SRS> srsSet = new LinkedHashSet<SRS>();
		for (GeoPackageLayer gpkgLayer : geoPackageDirLayer.getLayers()) {
			srsSet.add(gpkgLayer.getSRS());
		}
		return new ArrayList<SRS>(srsSet);
	}


	@Override
	public GeoPackageLayer getGeoPackageLayer() {
		return geoPackageDirLayer;
	}
}
