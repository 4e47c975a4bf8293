/*
 * Renders 2D map overlays into tile-sized bitmaps and hands them back as textures. getTexture
 * queues a background job that creates a bitmap for the tile and wraps it in a MapViewCanvas whose
 * viewport is fitted to the tile's native rectangle. The job draws every enabled, 2D-capable
 * manageable overlay with its deferred labels and points, then queues a foreground job that
 * delivers the texture and recycles the bitmap. The layer field is shared with the enable
 * listener, which reads it whenever an overlay is toggled.
 */
package net.dorroria.ccps.geopackage.gdx.providers;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;
import net.dorroria.map3d.resources.TextureProvider;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class OverlayTextureProvider implements TextureProvider {

    /**
     * May be null; then no listeners are registered and tiles are delivered with nothing drawn on
     * them.
     */
    private List<Overlay> overlays;

    public OverlayTextureProvider(List<Overlay> overlays) {
        this.overlays = overlays;
        if (overlays != null) {
            // One listener instance serves all overlays and reads layer when it fires, not at
            // construction, so a layer set later through setLayer is the one affected. Tiles are
            // disposed before the enabled state changes so none drawn under the old state stay
            // cached.
            EnableListener enableListener = new EnableListener() {
                @Override
                public void onChange(boolean enabled) {
                    layer.disposeTiles();
                    layer.setEnabled(enabled);
                }
            };
            for (Overlay overlay : overlays) {
                // Only manageable overlays expose enable events; other overlays never trigger tile
                // disposal.
                if (overlay instanceof ManageableOverlay) {
                    ManageableOverlay manageableOverlay = (ManageableOverlay)overlay;
                    manageableOverlay.addEnableListener(enableListener);
                }
            }
        }
    }

    @Override
    public Cancellable getTexture(final ImageTile tile, final ResourceCallback<Texture> callback) {
        // Rendering runs on the background queue, so this method returns before any drawing
        // starts.
        WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork() {
                // Create image for tile
                Bitmap bitmap = GraphicsFactory.createBitmap(tile.getWidth(), tile.getHeight());

                // Wrap bitmap in a MapViewCanvas and render overlays to it
                MapViewCanvas mapViewCanvas = getMapView(tile, bitmap);
                // With a null list the blank bitmap is still delivered.
                if (overlays != null) {
                    for (Overlay overlay : overlays) {
                        // Overlays draw onto the same canvas in list order, so later overlays are
                        // drawn after earlier ones.
                        renderOverlay(tile, overlay, mapViewCanvas);
                    }
                }

                // Delivery is queued only after every overlay has been drawn into the bitmap.
                addTextureToQueue(bitmap, callback);
            }
        });
        return null;
    }

    protected void addTextureToQueue(final Bitmap bitmap, final ResourceCallback<Texture> callback) {
        WorkQueue.Factory.getForegroundWorkQueue().addWorkToQueue(new Worker() {
            @Override
            public void performWork() {
                // The texture is taken from the bitmap before it is recycled. A null bitmap yields
                // a null resource followed by resourceFailed.
                callback.retrievedResource(bitmap != null ? bitmap.getTexture() : null);
                if (bitmap != null) {
                    bitmap.recycle();
                } else {
                    callback.resourceFailed();
                }
            }
        });
    }

    protected void renderOverlay(ImageTile tile, Overlay overlay, MapViewCanvas mapViewCanvas) {
        if (overlay instanceof ManageableOverlay) {
            // A fresh response per overlay collects the labels and points that drawCacheable
            // defers instead of drawing directly.
            DeferredFeatureResponse deferredFeatureReponse = new DeferredFeatureResponse(new ArrayList<>(), new ArrayList<>());
            ManageableOverlay manageableOverlay = (ManageableOverlay)overlay;
            // Disabled overlays and those without 2D support add nothing to the tile.
            if (manageableOverlay.isEnabled() && manageableOverlay.supports2D()) {
                // Locks the overlay so two tile jobs in this method never draw the same overlay at
                // the same time.
                synchronized (manageableOverlay) {
                    manageableOverlay.drawCacheable(mapViewCanvas, getInvalidator(tile), System.currentTimeMillis(),
                            deferredFeatureReponse, true);

                    // Draw labels
                    if (deferredFeatureReponse != null && !deferredFeatureReponse.getLabels().isEmpty()) {
                        // Labels and then points are drawn after the overlay's own features, so
                        // they end up on top of them.
                        FeatureRenderer featureRenderer = new FeatureRenderer();
                        featureRenderer.renderDeferredLabels(mapViewCanvas.getMapViewport(), mapViewCanvas
                                .getCanvas(), 0, deferredFeatureReponse.getLabels());
                    }

                    // Draw points
                    if (deferredFeatureReponse != null && !deferredFeatureReponse.getPoints().isEmpty()) {
                        FeatureRenderer featureRenderer = new FeatureRenderer();
                        featureRenderer.renderDeferredPoints(mapViewCanvas.getMapViewport(), mapViewCanvas
                                .getCanvas(), 0, deferredFeatureReponse.getPoints());
                    }
                }
            }
        }
    }

    protected MapViewInvalidator getInvalidator(ImageTile tile) {
        // Builds a new tile-sized non-GUI map view on each call, separate from the one that backs
        // the viewport.
        return PanelFactory.getNonGuiMapView(tile.getWidth(), tile.getHeight());
    }

    TiledMapLayer layer;

    public TiledMapLayer getLayer() {
        return layer;
    }

    public void setLayer(TiledMapLayer layer) {
        this.layer = layer;
    }

    // Construct an appropriate canvas to render to
    MapViewCanvas getMapView(ImageTile tile, Bitmap bitmap) {
        // The canvas targets the tile bitmap, so anything drawn through this MapViewCanvas fills
        // the returned texture.
        MapViewCanvas mapViewCanvas = new MapViewCanvas();
        mapViewCanvas.setCanvas(createCanvas(bitmap));
        mapViewCanvas.setMapViewport(getMapViewport(tile));
        return mapViewCanvas;
    }



    private MapViewport getMapViewport(ImageTile tile) {
        // Create viewport with best bounds and scale for tile to be rendered
        MapView nonGuiViewport = PanelFactory.getNonGuiMapView(tile.getWidth(), tile.getHeight());
        // Wraps the non-GUI map view; both are configured identically below.
        MapViewportD mapViewport = new MapViewportD(nonGuiViewport);
        // The projection comes from the tile's EPSG code, and its bounds become the viewport
        // bounds.
        SRS srs = SRS.valueOf(tile.getTilingSystem().getProjection().getEpsgCode());
        Envelope srsBounds = srs.getProjectionInfo().getBounds();
        GeodeticRectangle nativeRectangle = tile.getNativeRectangle();
        Envelope tileBounds = new Envelope(srs, nativeRectangle.getWest(), nativeRectangle.getSouth(), nativeRectangle.getEast(),
                nativeRectangle.getNorth());
        // The viewport centres on the tile rectangle's centroid.
        PointD geometry = new PointD(tileBounds.getCentroid().getX(), tileBounds.getCentroid().getY());
        // getScale returns ground width over physical tile width. Multiplying by 0.00028 turns
        // that into ground units per pixel. For a 25600 m wide, 256 px tile this gives 357142.86 ×
        // 0.00028 = 100.
        double scaleDenominator = getScale(tile, srs) * 0.00028000000000000000;
        // Holds only this one value.
        double[] preferedScales = getPreferredScales(scaleDenominator);
        mapViewport.setSrs(srs);
        mapViewport.setPreferredMapScales(preferedScales);
        mapViewport.setScale(scaleDenominator);
        mapViewport.setBounds(srsBounds);
        mapViewport.setCenter(geometry);

        // The map view's own viewport gets the same SRS, scales, bounds and center, so the two
        // agree.
        nonGuiViewport.getViewport().setSrs(srs);
        nonGuiViewport.getViewport().setPreferredMapScales(preferedScales);
        nonGuiViewport.getViewport().setScale(scaleDenominator);
        nonGuiViewport.getViewport().setBounds(srsBounds);
        nonGuiViewport.getViewport().setCenter(geometry);
        return mapViewport;
    }

    private double getScale(ImageTile tile, SRS srs) {
        double tcmsMetricWidth = tile.getNativeRectangle().getWidth();
        double widthRatio = tile.getWidth();
        // EPSG:4326 widths are in degrees, so they are converted to metres at 111319.49 m per
        // degree. Other projections are taken as already metric.
        double widthInPixels = tcmsMetricWidth * (SRS.EPSG4326.equals(srs) ? 111319.49079327355 : 1);
        // Pixels divided by dpi gives inches, and 0.0254 converts those to metres of display
        // width.
        return widthInPixels / ((widthRatio / getDpi()) * 0.025400000000000000);
    }

    private double getDpi() {
        // At this dpi one pixel is 0.0254 / 90.714 = 0.00028 m, the factor applied in
        // getMapViewport.
        return 90.7142857142857;
    }

    private double[] getPreferredScales(double scaleDenominator) {
        double[] preferedScales = new double[1];
        preferedScales[0] = scaleDenominator;
        return preferedScales;
    }

    private Canvas createCanvas(Bitmap bitmap) {
        Canvas canvas = GraphicsFactory.createCanvas();
        canvas.setBitmap(bitmap);
        return canvas;
    }
}
