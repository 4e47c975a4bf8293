/*
 * Draws tiles from a WMTS service onto the map and manages how they are fetched. On each draw
 * where the view or layer list changed, it picks the tile matrix that fits the viewport scale and
 * SRS and lists the tiles covering the view, centre first. Tiles not yet ready are fetched by
 * ImageTileFetcher tasks on a lazily created pool, or run synchronously on request. A fetcher
 * reads the shared persistent cache, downloads a raster bitmap or decodes and styles a vector tile
 * into a bitmap, then publishes the tile into readyImageTiles and asks for a redraw.
 * readyImageTiles is guarded by its own lock and shared by fetch threads, drawing, pruning and hit
 * testing; cleanup shuts the pool down, and later results are then dropped. The same object also
 * handles style and format selection, style upload and delete, 3D layer creation and feature
 * lookup.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.cache.Cache;
import net.dorroria.ccps.cache.PersistentSerializableObjectCache;
import net.dorroria.ccps.geopackage.GeoPackageImageTile;
import net.dorroria.ccps.geopackage.gdx.tesselators.GeoPackageElevationTessellator;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileOverlay;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.VectorStyleParser;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.BackgroundLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.CircleLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.layer.SymbolLayer;
import net.dorroria.ccps.geopackage.vectortiles.VectorTile;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileUtil;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.NoGuiMapView;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.FeatureImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.FormatOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.StyleableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.BitmapWithFeatures;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.TileFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.listener.AlphaListener;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet.TileMatrix;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.DeviceCapabilities;
import net.dorroria.ccps.script.StyleFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.StringUtils;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.imagery.tilematrix.wmts.BingImageTileProvider;
import net.dorroria.map3d.context.imagery.tilematrix.wmts.WmtsImageTileProvider;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.WebMercatorTilingSystem;

/**
 * A Class that can render a WMTS Tilematrix layer.
 */
public class WMTSOverlay
        extends BasemapOverlay
        implements CCPSLoadable,
        IdentifiableOverlay,
        StyleableOverlay,
        FormatOverlay {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Random per-source-layer styles, used only while no vectorStylePackage is active.
     * populateStyles adds an entry the first time a layer name is seen, so a layer keeps the same
     * colours across tiles.
     */
    protected Map<String, Style> layerStyles = new HashMap<>();
    /**
     * Feature styles keyed by the string built in mapFeatureStyle (zoom, endpoint, style, layer,
     * feature layer and feature id); refreshStyles empties it.
     */
    protected Map<String, Style> cachedFeatureStyles = new HashMap<>();
    /**
     * Parsed style package in use. When null, vector features are drawn with globalStyle and
     * layerStyles; when set, renderBitmapFeatures draws in the package's layer order with its
     * expressions.
     */
    protected VectorStylePackage vectorStylePackage;
    /**
     * Parsed packages keyed by style identifier and filled by getVectorStylePackage;
     * updateStylePackage removes an entry to force a new download.
     */
    protected Map<String, VectorStylePackage> styles = new HashMap<>();
    /**
     * One paint shared by all tile bitmaps drawn in drawCacheable; its alpha follows the overlay
     * alpha through setAlphaPercent.
     */
    protected final Paint paint;
    /**
     * Zero offset passed to every FeatureRenderer.drawFeature call.
     */
    public static final Point POINT00 = GraphicsFactory.createPoint(0, 0);
    protected Style globalStyle;
    /**
     * Tile URLs that contain this servlet name are treated as raster even when the selected format
     * is a vector type (see isVectorTileFormat).
     */
    private static final String WES_VECTOR_TILE_PROXY_SERVLET = "VTWMTSProxyServlet";

    private static final int ZOOM_SCALE_ALLOWANCE = 3;
    /**
     * 2^3 = 8. setCurrentImageTiles gives up when the wanted scale denominator is below one eighth
     * of the chosen matrix's, meaning more than three zoom levels finer than any available tiles.
     */
    protected static final int SCALE_ALLOWANCE = (int) Math.pow(2.0, ZOOM_SCALE_ALLOWANCE);
    /**
     * Created on first use by getThreadPoolExecutor and set back to null by cleanup. Fetchers test
     * it before requeueing or publishing, so work that finishes after cleanup is discarded.
     */
    private CCPSThreadPoolExecutor threadPoolExecutor;
    protected WMTSCapabilities capabilities;
    /**
     * Layers being drawn. setCapabilities and enableLayerWithId fill it, and most accessors read
     * only its first element.
     */
    protected final LinkedList<WMTSLayer> layers;
    /**
     * Identifiers passed to enableLayerWithId. While non-empty, setCapabilities keeps only the
     * matching layers, in this order.
     */
    protected final LinkedList<String> enabledLayerIds;
    protected MapViewInvalidator mapViewInvalidator;
    protected MapViewport mapViewport;
    /**
     * Index of the chosen matrix within the current tile matrix set. It becomes -1 when even the
     * first matrix is finer than the wanted scale.
     */
    protected int currentZoomLevel = 0;
    /**
     * Matrix set chosen by the last setCurrentImageTiles, or null when no layer produced one;
     * drawCacheable and renderBitmap read its CRS to reproject tile bounds.
     */
    protected TileMatrixSet currentTMS = null;
    /**
     * With lastScale and lastCenter below, a snapshot of the last viewport used by
     * hasMapViewChanged. Setting lastCenter to null elsewhere forces the next draw to recompute
     * tiles.
     */
    private int lastWidth;
    private double lastScale;
    protected PointD lastCenter;
    /**
     * Tiles covering the current view. Keys are the layer-prefixed quadtree id when one exists,
     * otherwise the full tile id. Insertion order runs from the centre ring outwards.
     */
    protected final HashMap<String, ImageTile> currentImageTiles;
    /**
     * Tiles that already have an image, keyed like currentImageTiles so pruning can compare keys.
     * Every access synchronizes on this map, because fetch threads write to it while drawing reads
     * it.
     */
    protected final TreeMap<String, ImageTile> readyImageTiles;
    /**
     * Current tiles minus the ready ones; these are the tiles queued for fetching on each
     * recompute.
     */
    protected final HashSet<ImageTile> requiredImageTiles;
    /**
     * Scratch points and rectangle reused on every draw and tile computation to avoid allocation.
     * They are overwritten in place, so their values are valid only within one call.
     */
    protected final PointD tlCrs = new PointD();
    protected final PointD brCrs = new PointD();
    protected final Point tlPixel = GraphicsFactory.createPoint();
    protected final Point brPixel = GraphicsFactory.createPoint();
    protected final Rect dstRect = GraphicsFactory.createRect();
    protected final Point tlPixelBounds = GraphicsFactory.createPoint();

    protected final Point brPixelBounds = GraphicsFactory.createPoint();


    protected final PointD tlCrsBounds = new PointD();
    protected final PointD brCrsBounds = new PointD();

    /**
     * Shared builder used by getQuadTreeId, addCurrentImageTile and populateQuadTreeCoveringTiles.
     * Each clears it before or after use, so it must not hold partial content across one of those
     * calls.
     */
    protected final StringBuilder sb = new StringBuilder();
    /**
     * The 3D layer and its provider, built once by get3DMapLayers or adopted from the caller.
     */
    private TiledMapLayer layer3D;
    private WmtsImageTileProvider tileProvider;

    protected WMTSStyle currentStyle = new WMTSStyle("default", "Default");
    /**
     * Format handed to getVectorStylePackage by setCurrentStyle. That method may still switch to
     * SLD or JSON based on the style identifier.
     */
    protected String currentStyleFormat = MimeType.json.getContentType();

    /**
     * Passed to VectorTileUtil.decodeBytes when vector tiles are decoded.
     */
    protected boolean isGzipped = false;
    /**
     * Result of the last setCurrentImageTiles. It persists across draws with an unchanged view, so
     * ready tiles keep being painted without recomputing the tile set.
     */
    protected boolean hadDataAvailable;

    public WMTSOverlay() {
        // Bitmap filtering smooths tiles that are stretched to their pixel rectangle; dithering
        // and anti-aliasing are off for tile blits.
        paint = GraphicsFactory.createPaint();

        paint.setDither(false);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);

        layers = new LinkedList<>();
        enabledLayerIds = new LinkedList<>();
        // The linked collections keep the centre-out order from addCurrentImageTiles, so fetches
        // are queued for central tiles first. The ready map is sorted by key instead.
        currentImageTiles = new LinkedHashMap<>();
        readyImageTiles = new TreeMap<>();
        requiredImageTiles = new LinkedHashSet<>();
        // Fallback style for vector features when no style package is loaded.
        globalStyle = StyleFactory.createStyle("#FF00FF", 1.0, 3.0, "#BBBBFF", 1.0);

    }

    @Override
    public void cleanup() {
        // The outer null test skips locking when already cleaned up. The inner test under the lock
        // stops two threads from shutting down the same pool, and the lock also keeps
        // drawCacheable from submitting while shutdown runs.
        super.cleanup();

        if (threadPoolExecutor != null) {
            synchronized (this) {
                if (threadPoolExecutor != null) {
                    threadPoolExecutor.shutdown();
                    threadPoolExecutor = null;
                    synchronized (readyImageTiles) {
                        readyImageTiles.clear();
                    }
                    requiredImageTiles.clear();
                    currentImageTiles.clear();
                    // Resetting the view snapshot and lastLayers makes the next draw count as a
                    // change, so tiles are recomputed if the overlay is drawn again.
                    lastWidth = 0;
                    lastScale = 0;
                    lastCenter = null;
                    lastLayers.clear();
                }
            }
        }
    }

    /**
     * Lazily builds the fetch pool with double-checked locking on this. The pool's name reads the
     * capabilities URL, so capabilities must be set before the first fetch.
     */
    protected ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            synchronized (this) {
                if (threadPoolExecutor == null) {
                    // Thread count, unbounded work queue and zero keep-alive time. Excess tasks
                    // wait in the queue rather than being rejected; rejection happens only after
                    // shutdown.
                    int threads = getMaxFetchThreads();
                    threadPoolExecutor = new CCPSThreadPoolExecutor("WMTS (" + getWMTSFetchName() + ") Fetch Thread",
                            threads, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        return threadPoolExecutor;
    }

    protected String getWMTSFetchName() {
        return capabilities.getCapabilitiesUrl();
    }

    protected int getMaxFetchThreads() {
        // Read from the MAX_WMTS_TILE_THREADS property, defaulting to 4.
        int threads = PropertyManager.integerValueForKey("MAX_WMTS_TILE_THREADS", 4);
        return threads;
    }

    /**
     * Fetches capabilities on a separate thread so the constructor returns at once. Until that
     * finishes, layers is empty and drawCacheable returns NOT_DRAWN; afterwards invalidateMap
     * requests a redraw, which does nothing if the overlay has never been drawn.
     */
    public WMTSOverlay(final String capabilitiesUrl) {
        this();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setCapabilities(WMTSCapabilitiesFetcher.fetchCapabilities(capabilitiesUrl));
                    invalidateMap();
                } catch (Exception e) {
                    LOG.errorShowAlert(WMTSOverlay.class, "Error occured fetching WMTSCapabilities:", e);
                }
            }
        }).start();
    }

    public WMTSOverlay(WMTSCapabilities capabilities) {
        this();
        setCapabilities(capabilities);
    }

    /**
     * Installs capabilities and chooses which of their layers to draw. Without enabled ids, every
     * layer is appended and the first style of the first layer is selected. With enabled ids,
     * layers is rebuilt from the matches in id order, and each match's first style is selected.
     * Each selection goes through setCurrentStyle, which may download a style document and clears
     * the ready tiles.
     */
    public final void setCapabilities(WMTSCapabilities capabilities) {
        this.capabilities = capabilities;
        if (capabilities != null) {
            if (enabledLayerIds.isEmpty()) {
                layers.addAll(capabilities.getLayers());
                // A style is selected only when the first layer declares at least one.
                if (!layers.isEmpty() && !layers.iterator().next().getStyles().isEmpty()) {
                    setCurrentStyle(layers.iterator().next().getStyles().iterator().next().getIdentifier());

                }

            } else {
                // Rebuilt rather than appended, so layers dropped from the new capabilities
                // disappear. This branch expects every matching layer to declare at least one
                // style.
                layers.clear();
                // Look for layers that match the enabled layer IDs
                for (String layerId : enabledLayerIds) {
                    for (WMTSLayer layer : capabilities.getLayers()) {
                        if (layerId.equals(layer.getIdentifier())) {
                            layers.add(layer);
                            setCurrentStyle(layer.getStyles().iterator().next().getIdentifier());
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for each frame. When the view changed and overlaps the overlay bounds, it
     * recomputes the covering tiles and queues fetchers for those not yet ready. It then paints
     * every ready tile into its pixel rectangle and adds deferred labels and points to the
     * caller's response. Returns DRAWN when at least one ready tile had an image.
     */
    @Override
    public RenderStatus drawCacheable(final MapViewCanvas canvas,
                                      final MapViewInvalidator mapViewInvalidator,
                                      final long when,
                                      DeferredFeatureResponse deferred,
                                      final boolean synchronous) {
        if (!hasLayers()) {
            // No layers
            return RenderStatus.NOT_DRAWN;
        }

        Canvas paintCanvas = canvas.getCanvas();
        // Stored so fetch threads can request a redraw through invalidateMap, and so later helpers
        // use the same viewport.
        this.mapViewInvalidator = mapViewInvalidator;
        this.mapViewport = canvas.getMapViewport();

        // hasMapViewChanged runs first and records the new view even when the view misses the
        // bounds. In that case the previous hadDataAvailable and ready tiles are still drawn
        // below.
        if (hasMapViewChanged(this.mapViewport) && intersectsBounds(this.mapViewport)) {
            //All the possible tiles are now saved in
            //   currentImageTiles;
            hadDataAvailable = setCurrentImageTiles(this.mapViewport, paintCanvas.getWidth(), paintCanvas.getHeight());

            // Cleared even when no data is available, so an earlier required set is never
            // resubmitted.
            requiredImageTiles.clear();
            if (hadDataAvailable) {

                // Tiles already ready, as judged by ImageTile equality, are subtracted, so only
                // missing tiles are fetched.
                requiredImageTiles.addAll(currentImageTiles.values());
                synchronized (readyImageTiles) {
                    requiredImageTiles.removeAll(readyImageTiles.values());
                }

                // Shares the lock used by cleanup and getThreadPoolExecutor, so the pool cannot be
                // shut down halfway through submission.
                synchronized (this) {
                    try {
                        ThreadPoolExecutor theExecutor = getThreadPoolExecutor();

                        // invokeAll blocks until each fetcher's first attempt returns, so the
                        // ready map is filled before painting below. A fetch that fails once is
                        // resubmitted to the pool and may still be pending when painting starts.
                        if (synchronous) {
                            List<Callable<Void>> threads = new ArrayList<>();
                            for (ImageTile imageTile : requiredImageTiles) {
                                Callable<Void> fetcher = getImageTileCallableFetcher(imageTile);
                                threads.add(fetcher);
                            }
                            try {
                                theExecutor.invokeAll(threads);
                            } catch (InterruptedException e) {
                                LOG.warn(WMTSOverlay.class, "Failed to execute synchronous WMTS render call.", e);
                                RenderStatus status = RenderStatus.NOT_DRAWN;
                                return status;
                            }
                        } else {
                            // Queued fetches for an earlier view that have not started are
                            // dropped. Fetches already running continue and may still publish
                            // their tiles.
                            theExecutor.getQueue().clear();
                            for (ImageTile imageTile : requiredImageTiles) {
                                Runnable fetcher = getImageTileFetcher(imageTile);
                                theExecutor.execute(fetcher);
                            }
                        }
                    } catch (RejectedExecutionException e) {
                        LOG.warn(WMTSOverlay.class,
                                "Failed to execute image tile fetcher, layer must be removed (Executor is shutdown).", e);
                        return RenderStatus.NOT_DRAWN;
                    }
                }
            }
        }

        RenderStatus renderStatus = RenderStatus.NOT_DRAWN;
        // Painting runs on every draw while data is available, not only when the view changed, so
        // newly published tiles appear on the redraw that fetchers request.
        if (hadDataAvailable) {
            synchronized (readyImageTiles) {
                // Called inside the lock because pruning removes entries from readyImageTiles.
                pruneReadyImageTiles();

                List<DeferredFeature> deferredLabels = new ArrayList<>();
                List<DeferredFeature> deferredPoints = new ArrayList<>();
                MapViewport viewport = canvas.getMapViewport();
                MapView mapView = viewport.getMapView();
                // The ready map is sorted by key, so tiles are painted in key order rather than
                // centre-out order.
                for (ImageTile imageTile : readyImageTiles.values()) {

                    if (imageTile.getImage() != null) {
                        renderStatus = RenderStatus.DRAWN;
                        Envelope bounds;
                        // Tile bounds are in the matrix set's CRS. When the map uses another SRS,
                        // the converted shape's envelope is used, so the drawn rectangle can be
                        // slightly larger than the tile.
                        if (!currentTMS.getSupportedCrs().equals(mapViewport.getSrs())) {
                            bounds = Converter.convert(imageTile.getBounds(),
                                    currentTMS.getSupportedCrs(),
                                    mapViewport.getSrs()).getEnvelope();
                        } else {
                            // same projection
                            bounds = (imageTile.getBounds());
                        }
                        // The top-left is (minX, maxY) because CRS y grows upward while pixel y
                        // grows downward.
                        this.tlCrs.x = bounds.minX;
                        this.tlCrs.y = bounds.maxY;
                        this.brCrs.x = bounds.maxX;
                        this.brCrs.y = bounds.minY;

                        mapViewport.toPixels(this.tlCrs, this.tlPixel);
                        mapViewport.toPixels(this.brCrs, this.brPixel);
                        this.dstRect.set(this.tlPixel.getX(), this.tlPixel.getY(),
                                this.brPixel.getX(), this.brPixel.getY());
                        // A null source rectangle draws the whole bitmap, stretched into dstRect.
                        paintCanvas.drawBitmap(imageTile.getImage(), null,
                                this.dstRect, paint);

                        drawFeatures(paintCanvas, deferredLabels, deferredPoints, viewport, mapView, imageTile);
                    } else {
                        // A ready tile can lack an image when unavailable() published it offline
                        // with no placeholder. That is expected offline, so the error is logged
                        // only when online.
                        if (NetworkStatus.getInstance().isOnline()) {
                            LOG.error(WMTSOverlay.class, "Expected image was not found");
                        }
                    }
                }

                // Appends to the caller's deferred lists, creating them when absent, so several
                // overlays can feed one response.
                if (!deferredPoints.isEmpty()) {
                    if (deferred.getPoints() == null) {
                        deferred.setPoints(deferredPoints);
                    } else {
                        deferred.getPoints().addAll(deferredPoints);
                    }
                }
                if (!deferredLabels.isEmpty()) {
                    if (deferred.getLabels() == null) {
                        deferred.setLabels(deferredLabels);
                    } else {
                        deferred.getLabels().addAll(deferredLabels);
                    }
                }
            }
        }
        return renderStatus;
    }

    /**
     * Draws the deferred features held by feature tiles against the whole view envelope and
     * collects the labels and points that drawFeature hands back. Other tile types are ignored.
     */
    protected void drawFeatures(Canvas paintCanvas, List<DeferredFeature> deferredLabels,
                                List<DeferredFeature> deferredPoints, MapViewport viewport,
                                MapView mapView, ImageTile imageTile) {
        if (imageTile instanceof FeatureImageTile) {
            FeatureImageTile featureTile = (FeatureImageTile) imageTile;
            if (featureTile.getDefferedFeatures() != null) {
                DeferredFeatureResponse deferredFeaturesResponse = featureTile.getDefferedFeatures();
                if (deferredFeaturesResponse.getFeatures() != null) {
                    for (DisplayableFeature feature : deferredFeaturesResponse.getFeaturesList()) {
                        DeferredFeatureResponse defferedResponse =
                                new FeatureRenderer().drawFeature(mapView, viewport, paintCanvas, feature, 0,
                                        POINT00, null, getAlpha(feature),
                                        false, getViewEnvelope(viewport), true, false);

                        if (defferedResponse != null) {
                            if (defferedResponse.getLabels() != null
                                    && !defferedResponse.getLabels().isEmpty()) {
                                deferredLabels.addAll(defferedResponse.getLabels());
                            }
                            if (defferedResponse.getPoints() != null
                                    && !defferedResponse.getPoints().isEmpty()) {
                                deferredPoints.addAll(defferedResponse.getPoints());
                            }
                        }
                    }
                }
            }
        }
    }

    protected void renderDeferredFeatures(MapViewCanvas canvas) {

    }

    /**
     * Converts the two screen corners into the SRS of the overlay bounds and tests overlap. Min
     * and max are taken per axis because the top-left pixel maps to the smallest x but the largest
     * y. For example, ul = (100, 50) and lr = (200, 10) give the envelope (100, 10, 200, 50).
     */
    protected boolean intersectsBounds(MapViewport mapViewport) {
        MapView mv = mapViewport.getMapView();
        PointD ul = new PointD();
        PointD lr = new PointD();
        mapViewport.fromPixels(0, 0, ul);
        mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);
        Envelope featureBounds = getBounds();
        PointD newUl = Converter.convert(mapViewport.getSrs(), featureBounds.getSrs(), ul);
        PointD newLr = Converter.convert(mapViewport.getSrs(), featureBounds.getSrs(), lr);
        double minX = Math.min(newUl.x, newLr.x);
        double minY = Math.min(newUl.y, newLr.y);
        double maxX = Math.max(newUl.x, newLr.x);
        double maxY = Math.max(newUl.y, newLr.y);
        Envelope viewEnvelope = new Envelope(featureBounds.getSrs(), minX, minY, maxX, maxY);
        return viewEnvelope.intersects(featureBounds);
    }

    /**
     * Same corner conversion as intersectsBounds, but the envelope stays in the viewport's own
     * SRS.
     */
    protected Envelope getViewEnvelope(MapViewport mapViewport) {
        MapView mv = mapViewport.getMapView();
        PointD ul = new PointD();
        PointD lr = new PointD();
        mapViewport.fromPixels(0, 0, ul);
        mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);
        double minX = Math.min(ul.x, lr.x);
        double minY = Math.min(ul.y, lr.y);
        double maxX = Math.max(ul.x, lr.x);
        double maxY = Math.max(ul.y, lr.y);
        return new Envelope(mapViewport.getSrs(), minX, minY, maxX, maxY);
    }

    protected boolean hasLayers() {
        return !layers.isEmpty();
    }

    /**
     * One ImageTileFetcher class serves both the Runnable path (execute) and the Callable path
     * (invokeAll).
     */
    protected Runnable getImageTileFetcher(ImageTile imageTile) {
        return new ImageTileFetcher(imageTile);
    }

    protected Callable<Void> getImageTileCallableFetcher(ImageTile imageTile) {
        return new ImageTileFetcher(imageTile);
    }

    /**
     * Scratch sets reused across pruning calls; accessed only while the readyImageTiles lock is
     * held.
     */
    private final HashSet<String> tilesToPrune = new HashSet<>();
    private final HashSet<String> coveringTiles = new HashSet<>(4);

    /**
     * Removes any ready tiles that are not required any longer.
     */
    protected void pruneReadyImageTiles() {
        // With no current tiles there is nothing to compare against, so the ready map is left
        // unchanged.
        if (currentImageTiles.isEmpty()) {
            return;
        }
        Set<String> currentImageTileIds = currentImageTiles.keySet();
        boolean useQuadTreePruning = currentImageTiles.values().iterator().next().getQuadTreeId() != null;
        useQuadTreePruning = false;

        Set<String> readyImageTileIds = readyImageTiles.keySet();
        tilesToPrune.clear();
        Iterator<String> readyImageTileIdsIter = readyImageTileIds.iterator();
        if (!useQuadTreePruning) {
            // Removing through the key-set iterator removes the entry from the TreeMap itself.
            // Afterwards every ready key is also a current key, so tiles from earlier views stop
            // being drawn.
            while (readyImageTileIdsIter.hasNext()) {
                String quadTreeId = readyImageTileIdsIter.next();
                if (!currentImageTileIds.contains(quadTreeId)) {
                    readyImageTileIdsIter.remove();
                }
            }
        } else {
            int preferredLength = currentImageTileIds.iterator().next().length();
            while (readyImageTileIdsIter.hasNext()) {
                String quadTreeId = readyImageTileIdsIter.next();
                if ((readyImageTiles.get(quadTreeId) instanceof GeoPackageImageTile) &&
                        ((GeoPackageImageTile) readyImageTiles.get(quadTreeId)).getZoomLevel() != getCurrentZoomLevel()) {
                    readyImageTileIdsIter.remove();
                } else {
                    if (!currentImageTileIds.contains(quadTreeId)) {
                        if (quadTreeId.length() != preferredLength) {
                            tilesToPrune.add(quadTreeId);
                        } else {
                            readyImageTileIdsIter.remove();
                        }
                    }
                }
            }

            if (tilesToPrune.isEmpty()) {
                return;
            }

            for (String readyQuadTreeId : tilesToPrune) {
                boolean tileRequired = false;
                if (readyQuadTreeId.length() < preferredLength) {
                    coveringTiles.clear();
                    int lenDiff = preferredLength - readyQuadTreeId.length();
                    populateQuadTreeCoveringTiles(Math.min(lenDiff, 5), readyQuadTreeId);
                    coveringTiles.removeAll(readyImageTileIds);
                    coveringTiles.retainAll(currentImageTileIds);
                    if (!coveringTiles.isEmpty()) {
                        tileRequired = true;
                    }
                } else {
                    String coveringTile = readyQuadTreeId.substring(0, preferredLength);
                    if (!readyImageTileIds.contains(coveringTile)) {
                        if (currentImageTileIds.contains(coveringTile)) {
                            tileRequired = true;
                        }
                    }
                }
                if (!tileRequired) {
                    readyImageTiles.remove(readyQuadTreeId);
                }
            }
        }

    }

    private void populateQuadTreeCoveringTiles(int len, String base) {
        for (int i = 0; i < 4; i++) {
            StringUtils.clear(sb);
            sb.append(base);
            coveringTiles.add(sb.append(i).toString());
            if (len > 1) {
                populateQuadTreeCoveringTiles(len - 1, sb.toString());
            }
        }
    }

    /**
     * Controls whether downloaded raster tiles go into the persistent cache; vector-rendered
     * bitmaps are never stored there.
     */
    protected boolean shouldCache() {
        return true;
    }

    /**
     * Copy of layers taken when the view last stayed the same, so a layer switch without panning
     * still counts as a change.
     */
    private final LinkedList<WMTSLayer> lastLayers = new LinkedList<>();
    /**
     * One cache for every WMTSOverlay, created in getCacheInstance. Keys are full tile ids, which
     * start with the capabilities URL and layer id, so overlays do not collide.
     */
    private static Cache<ImageTile> CACHE_INSTANCE = null;

    /**
     * Reports whether tiles must be recomputed. Only width, scale and centre are compared. Since
     * equals returns false for null, a lastCenter of null always reports a change. Clearing
     * lastLayers on a view change makes the next call with the same view see a layer mismatch and
     * report a change once more before the snapshot settles.
     */
    protected boolean hasMapViewChanged(MapViewport mapViewport) {
        final int width = mapViewport.getMapView().getWidth();
        final double scale = mapViewport.getScale();
        final PointD center = mapViewport.getCenter();
        if (width == lastWidth && scale == lastScale && center.equals(lastCenter)) {
            // The MapView is showing the exact same thing, but layers may have changed
            if (!layers.equals(lastLayers)) {
                lastLayers.clear();
                lastLayers.addAll(layers);
                return true;
            }
            return false;
        }
        // The MapView changed
        lastWidth = width;
        lastScale = scale;
        lastCenter = center;
        lastLayers.clear();

        // Do not flush the cache just because the view changed

        return true;
    }

    /**
     * Empties the persistent cache shared by all overlays, not just this one, and forces a
     * recompute on the next draw. Already ready tiles stay drawn until pruned.
     */
    @ScriptCallable
    public void clearCache() {
        lastCenter = null;
        requiredImageTiles.clear();
        currentImageTiles.clear();
        getCacheInstance().clear();
    }

    /**
     * Fetches one tile, either from the cache, as a downloaded raster or as a rendered vector
     * tile, and publishes it into readyImageTiles. The same instance is resubmitted on failure, so
     * retries keeps counting across attempts.
     */
    protected class ImageTileFetcher
            implements Runnable, Callable<Void> {

        /**
         * With the pre-increment test, ++retries < 2 holds only on the first failure, so a tile
         * gets at most two attempts before unavailable() is called.
         */
        private static final int MAX_RETRIES = 2;
        private final Cache<ImageTile> cache = getCacheInstance();
        private int retries;

        protected final ImageTile imageTile;

        public ImageTileFetcher(final ImageTile imageTile) {
            this.imageTile = imageTile;
            retries = 0;
        }

        @Override
        public void run() {

            // Looked up by the full tile id, which includes format and matrix, so a format change
            // never reuses a tile of another format.
            ImageTile cacheImageTile = cache.get(imageTile.getId());

            // A cached tile is published without being stored again; the one-argument
            // updateImageTile passes shouldCache false.
            if (cacheImageTile != null && cacheImageTile.getImage() != null) {
                // Cached image
                updateImageTile(cacheImageTile.getImage());
            } else if (NetworkStatus.getInstance().isOnline()) {
                // Fetch the image
                try {
                    HashMap<String, String> headers = new HashMap<>();
                    // The key is present with a null value before the request. Whatever value it
                    // holds after the download is turned into the cache expiry; a null value gives
                    // Long.MAX_VALUE.
                    headers.put("cache-control", null);


                    // Vector path: decode, assign random styles when no package is loaded, and
                    // render the tile into its own bitmap. If decoding or rendering returns null,
                    // the tile is not published and no retry is queued.
                    if (isVectorTileFormat(getCurrentFormat(), imageTile)) {
                        VectorTile vectorTile = getVectorTile(imageTile);
                        if (vectorTile != null) {
                            populateStyles(vectorTile);
                            BitmapWithFeatures bitmapWithFeatures = renderVectorTile(imageTile, vectorTile);

                            if (bitmapWithFeatures != null) {
                                // shouldCache is false for vector bitmaps, so they are rebuilt
                                // from the service each time they are needed.
                                updateImageTile(bitmapWithFeatures.getBitmap(), false, System.currentTimeMillis()
                                        + parseMaxAgeFromCacheControlHeader(headers.get("cache-control")));
                            }
                        }
                    } else {
                        //Raster Tiles
                        Bitmap newImage = BitmapDownloader.download(
                                fixUrlParameters(imageTile.getImageUrl(), imageTile), headers);
                        if (newImage != null) {
                            updateImageTile(
                                    newImage, shouldCache(),
                                    System.currentTimeMillis() + parseMaxAgeFromCacheControlHeader(headers.get("cache-control"))
                            );
                        } else {
                            // Throwing sends a null download into the retry path below instead of
                            // publishing an empty tile.
                            throw new IOException("Image shouldn't be null");
                        }
                    }
                } catch (Exception e) {
                    if (++retries < MAX_RETRIES) {
                        // Resubmission is guarded by the overlay lock and the null test, so
                        // nothing is queued on a pool that cleanup has shut down; in that case the
                        // tile is dropped.
                        synchronized (WMTSOverlay.this) {
                            if (threadPoolExecutor != null) {
                                threadPoolExecutor.execute(this);
                            }
                        }
                    } else {
                        unavailable();
                    }
                }
            } else {
                unavailable();
            }
        }

        /**
         * Turns a Cache-Control value into milliseconds. For "public, max-age=3600", the piece
         * "max-age=3600" yields "3600" after the eight-character prefix, giving 3,600,000. A
         * missing header, no max-age or a non-numeric value yields Long.MAX_VALUE.
         */
        private long parseMaxAgeFromCacheControlHeader(String cacheControlString) {
            if (cacheControlString != null) {
                for (String piece : cacheControlString.split(",")) {
                    piece = piece.trim().toLowerCase(Locale.getDefault());
                    if (piece.startsWith("max-age=")) {
                        String number = piece.substring(8);
                        try {
                            return 1000 * Long.parseLong(number);
                        } catch (NumberFormatException e) {
                            LOG.error(WMTSOverlay.class, "Unable to parse Cache-Control header: " + piece, e);
                            return Long.MAX_VALUE;
                        }
                    }
                }
            }
            return Long.MAX_VALUE;
        }

        /**
         * When online with no placeholder image, the failure is only logged and the tile stays out
         * of the ready map, so the next recompute requests it again. Otherwise the placeholder,
         * which may be null offline, is published, and that tile is not requested again while it
         * stays ready.
         */
        private void unavailable() {
            Bitmap unavailableImage = getUnavailableImage();
            if (unavailableImage == null && NetworkStatus.getInstance().isOnline()) {
                LOG.error(WMTSOverlay.class, "Failed to retrieve tile " + imageTile);
            } else {
                updateImageTile(unavailableImage);
            }

        }

        protected void updateImageTile(Bitmap image) {
            updateImageTile(image, false, -1L);
        }

        /**
         * Sets the image before publishing, so drawing never sees a ready tile without its final
         * image. The key matches the one used in currentImageTiles, which pruning relies on.
         * Publishing is skipped once the pool is gone, but the redraw request and the cache write
         * still happen.
         */
        protected void updateImageTile(Bitmap image, boolean shouldCache, long expiry) {
            imageTile.setImage(image);
            synchronized (readyImageTiles) {
                synchronized (WMTSOverlay.class) {
                    if (threadPoolExecutor != null) {
                        readyImageTiles.put(imageTile.getQuadTreeId() != null ? imageTile.getQuadTreeId() :
                                imageTile.getId(), imageTile);
                    }
                }
            }
            invalidateMap();
            if(shouldCache) {
                // The expiry date is the absolute time passed in; callers add the parsed max-age
                // to the current time.
                cache.put(imageTile.getId(), imageTile, new Date(expiry));
            }
        }

        /**
         * Lets invokeAll run the same logic as execute.
         */
        @Override
        public Void call() throws Exception {
            run();
            return null;
        }
    }

    /**
     * A no-op until the first drawCacheable has stored an invalidator.
     */
    void invalidateMap() {
        if (mapViewInvalidator != null) {
            mapViewInvalidator.invalidateMap();
        }
    }

    /**
     * Decides between vector and raster handling. URLs through the proxy servlet are always
     * raster. Otherwise, any of the MVT or GeoJSON content types, in either spelling and any case,
     * counts as vector. A null format never matches, so it yields raster.
     */
    public static boolean isVectorTileFormat(String format, ImageTile imageTile) {
        if (imageTile != null && imageTile.getImageUrl() != null &&
                imageTile.getImageUrl().contains(WES_VECTOR_TILE_PROXY_SERVLET)) {
            return false;
        }

        boolean vectorTileFormat = (MimeType.mvt.getContentType().equalsIgnoreCase(format) ||
                MimeType.mvt.getAltContentType().equalsIgnoreCase(format) ||
                MimeType.geojson.getContentType().equalsIgnoreCase(format) ||
                MimeType.geojson.getAltContentType().equalsIgnoreCase(format));

        return vectorTileFormat;
    }

    /**
     * Only used while no style package is loaded; each unseen layer name in the tile gets a random
     * style once.
     */
    private void populateStyles(VectorTile vectorTile) {

        if (vectorStylePackage == null) {

            for (String layer : vectorTile.getLayerNames()) {
                if (!layerStyles.containsKey(layer)) {
                    layerStyles.put(layer, getRandomStyle());
                }
            }
        }


    }

    /**
     * Downloads and parses the style document for currentStyle on the first layer, caches the
     * first package in styles and returns it. On any failure, or when the document parses to
     * nothing, it returns null and the vector tiles fall back to default styling.
     */
    protected VectorStylePackage getVectorStylePackage(String format) {

        WMTSLayer layer = layers.get(0);

        // An identifier of four or more underscore-separated parts decides the parse format by its
        // last part. For example, "roads_dark_v2_SLD" gives SLD and "roads_dark_v2_mb" gives JSON,
        // while "dark" keeps the format passed in.
        String[] components = currentStyle.getIdentifier().split("_");
        if (components.length >= 4) {
            String formatID = components[components.length - 1];
            if (formatID != null && formatID.equalsIgnoreCase("SLD")) {
                format = MimeType.sld.getContentType();
            } else {
                format = MimeType.json.getContentType();
            }
        }
        if (layer.getStyleTemplateStrings() != null && !layer.getStyleTemplateStrings().isEmpty()) {

            try {
                String getStyleURL = null;
                // The MapBox style template is tried first; the SLD template is used only if
                // building the first one throws. The parse format chosen above does not depend on
                // which template was used.
                try {
                    getStyleURL =
                            layer.getReplacedStyleTemplate("application/vnd.geoserver.mbstyle+json",
                                    "", URLEncoder.encode(currentStyle.getIdentifier(), "UTF-8"));
                } catch (Exception e) {
                    getStyleURL =
                            layer.getReplacedStyleTemplate("application/vnd.ogc.sld+xml",
                                    "", URLEncoder.encode(currentStyle.getIdentifier(), "UTF-8"));
                }
                byte[] styleDocument = net.dorroria.ccps.http.FileDownloader.downloadFileToByteArrayFromUrl(getStyleURL, new HashMap<String, String>());
                // The bytes become a string through the platform default charset.
                List<VectorStylePackage> stylePackages = VectorStyleParser.parse(format, new String(styleDocument));
                if (stylePackages == null || stylePackages.isEmpty()) {
                    return null;
                } else {
                    styles.put(currentStyle.getIdentifier(), stylePackages.get(0));
                    return stylePackages.get(0);
                }
            } catch (Exception e) {
                LOG.error(WMTSOverlay.class, "Unable to retrieve style for the layer " + getLayerName()
                        + " and style " + getStyle());
                return null;
            }
        } else {

            // Without templates, the capabilities GetStyle URL gets the query appended directly,
            // so that URL must already end in a separator such as "?" or "&". Layer name and style
            // identifier are not URL-encoded on this path.
            String getStyleURL = capabilities.getGetStyleUrl();
            if (getStyleURL != null) {
                getStyleURL += "request=GetStyles&service=WMTS&layer=" + getLayerName() + "&style="
                        + currentStyle.getIdentifier() +
                        "&format=MapBox";
                try {
                    byte[] styleDocument = net.dorroria.ccps.http.FileDownloader.downloadFileToByteArrayFromUrl(getStyleURL, new HashMap<String, String>());
                    List<VectorStylePackage> stylePackages = VectorStyleParser.parse(format, new String(styleDocument));
                    if (stylePackages == null || stylePackages.isEmpty()) {
                        return null;
                    } else {
                        styles.put(currentStyle.getIdentifier(), stylePackages.get(0));
                        return stylePackages.get(0);
                    }
                } catch (Exception e) {
                    LOG.error(WMTSOverlay.class, "Unable to retrieve style for the layer " + getLayerName()
                            + " and style " + getStyle());
                    return null;
                }
            }

        }
        return null;
    }

    /**
     * Picks stroke and fill from 256^3 = 16,777,216 values, each printed as six upper-case hex
     * digits; for example 255 becomes "#0000FF". Width and opacity are fixed.
     */
    protected Style getRandomStyle() {
        Random random = new Random();
        int nextInt = random.nextInt(256 * 256 * 256);
        String stroke = String.format("#%06x", nextInt).toUpperCase();
        random = new Random();
        nextInt = random.nextInt(256 * 256 * 256);
        String fill = String.format("#%06x", nextInt).toUpperCase();
        return StyleFactory.createStyle(stroke, 1.0, 1.0, fill, 1.0);
    }

    //THIS CALL TAKES VECTOR FEATURES LOADED SOMEWHERE AND USES GEOPACKAGE RENDERING STEPS TO PRODUCE
    //A BITMAP.
    protected TileFeatureResponse renderBitmap(int zoomLevel, VectorTile vectorTile, MapViewCanvas canvas,
                                               Envelope tileBounds, int maxZoomLevel) {
        // Features come back grouped by source layer. With a style package, no default or
        // per-layer style is supplied, because styling comes from the package in
        // renderBitmapFeatures.
        LinkedHashMap<String, List<GeoPackageVectorTileFeature>> featuresMap = null;
        featuresMap = vectorTile.getFeatures(tileBounds, vectorStylePackage == null ? globalStyle : null,
                currentTMS.getSupportedCrs(), canvas.getMapViewport().getSrs(), vectorStylePackage == null ?
                        layerStyles : null, vectorStylePackage != null, null);

        List<GeoPackageVectorTileFeature> features = getFeatures(featuresMap);

        // Run after the features are read, so a package change made here affects drawing below but
        // not how featuresMap was built.
        updateStylePackage(vectorTile);
        addFeatureInformation(features);

        if (vectorStylePackage != null) {
            addAttributes(features, vectorTile, false);
        }
        Canvas paintCanvas = canvas.getCanvas();
        MapViewport viewport = canvas.getMapViewport();
        MapView mapView = viewport.getMapView();
        double scaleDenominator = mapViewport.adjustedScale();
        boolean defaultRendering = false;
        Map<String, List<DisplayableFeature>> deferredFeatures = new HashMap<>();
        List<DisplayableFeature> tileFeatures = new ArrayList<>();

        // The result carries no labels or points, only the deferred features per source layer,
        // plus every feature that got a style for hit testing.
        if (featuresMap != null && !featuresMap.isEmpty()) {
            renderBitmapFeatures(zoomLevel, tileBounds, featuresMap, paintCanvas, viewport, mapView, scaleDenominator, defaultRendering, deferredFeatures, tileFeatures, maxZoomLevel);
        }
        return new TileFeatureResponse(new DeferredFeatureResponse(null, null, deferredFeatures), tileFeatures);
    }

    /**
     * Draws one tile's features onto the tile canvas. With a package, it walks each style layer in
     * package order, applies visibility, the scale or zoom test and filter expressions, and styles
     * each feature. Symbol and circle layers are deferred; other layers are drawn now and deferred
     * only when drawing returns labels or points. Without a package, every feature is drawn with
     * the style it already carries.
     */
    protected void renderBitmapFeatures(int zoomLevel, Envelope tileBounds, LinkedHashMap<String, List<GeoPackageVectorTileFeature>> featuresMap, Canvas paintCanvas, MapViewport viewport, MapView mapView, double scaleDenominator, boolean defaultRendering, Map<String, List<DisplayableFeature>> deferredFeatures, List<DisplayableFeature> tileFeatures, int maxZoomLevel) {

        if (vectorStylePackage != null) {
            // Draw features in layer order
            for (Map.Entry<String, List<VectorStyle>> layer : vectorStylePackage.getLayers().entrySet()) {
                List<VectorStyle> layerStyles = layer.getValue();
                if (layerStyles != null) {
                    for (VectorStyle layerStyle : layerStyles) {

                        // A visible background layer does not draw into the tile. It sets the
                        // displayed map panel's background colour from its fill.
                        if (layerStyle instanceof BackgroundLayer &&
                                layerStyle.isVisible() && (layerStyle.isValidScale(scaleDenominator) ||
                                layerStyle.isValidZoom(zoomLevel))) {
                            try {
                                net.dorroria.ccps.obj.panel.map.overlay.feature.Style style = layerStyle.toStyle(zoomLevel,
                                        null, vectorStylePackage, viewport, false);
                                if (MapPanel.getDisplayedMapPanel() != null) {
                                    MapPanel.getDisplayedMapPanel().setBackgroundColor(Color.getHexColorString
                                            (Color.parseColor(style.getFillColor())));
                                }
                            } catch (MapBoxStyleException e) {
                                LOG.error(WMTSOverlay.class, "Unable to determine background style", e);
                            }
                        }

                        List<GeoPackageVectorTileFeature> layerFeatures = featuresMap.get(layerStyle.getSourceLayer());
                        if (layerFeatures != null && !layerFeatures.isEmpty()) {
                            // A style layer applies when visible and either its scale range or its
                            // zoom range allows it; defaultRendering bypasses both tests.
                            if (defaultRendering || (layerStyle.isVisible()
                                    && (layerStyle.isValidScale(scaleDenominator) ||
                                    layerStyle.isValidZoom(zoomLevel)))) {
                                for (GeoPackageVectorTileFeature feature : layerFeatures) {
                                    try {
                                        if (defaultRendering ||
                                                layerStyle.getExpression() == null ||
                                                (boolean) layerStyle.getExpression().evaluate(zoomLevel, feature)) {
                                            Style style = layerStyle.toStyle(zoomLevel, feature, vectorStylePackage,
                                                    viewport, false);
                                            if (style == null && defaultRendering) {
                                                style = new Style("#FF0000",
                                                        1.0, 3.0, "#BBBBFF", 1.0);
                                            }
                                            if (style != null) {
                                                // A feature already styled by an earlier style layer
                                                // is cloned, so each style layer that matches one
                                                // source feature gets its own copy instead of
                                                // overwriting the earlier style.
                                                if(feature.getStyle()!=null) {
                                                    feature = feature.clone();
                                                }
                                                feature.setStyle(style);
                                                tileFeatures.add(feature);
                                                // Symbol and circle features are not drawn into the
                                                // bitmap. They are deferred whole so they can be
                                                // placed later with the deferred labels.
                                                if (!(layerStyle instanceof SymbolLayer) && !(layerStyle instanceof CircleLayer)) {
                                                    DeferredFeatureResponse defferedResponse =
                                                            new FeatureRenderer().drawFeature(mapView, viewport, paintCanvas, feature, 0,
                                                                    POINT00, null, getAlpha(feature),
                                                                    false, tileBounds, false, false);

                                                    if (defferedResponse != null) {
                                                        boolean addDeferredFeature = false;
                                                        if (defferedResponse.getLabels() != null
                                                                && !defferedResponse.getLabels().isEmpty()) {
                                                            addDeferredFeature = true;
                                                        }
                                                        if (defferedResponse.getPoints() != null
                                                                && !defferedResponse.getPoints().isEmpty()) {
                                                            addDeferredFeature = true;
                                                        }
                                                        if (addDeferredFeature) {
                                                            if (!deferredFeatures.containsKey(layerStyle.getSourceLayer())) {
                                                                deferredFeatures.put(layerStyle.getSourceLayer(),
                                                                        new ArrayList<DisplayableFeature>());
                                                            }
                                                            deferredFeatures.get(layerStyle.getSourceLayer()).add(feature);
                                                        }
                                                    }
                                                } else {
                                                    if (!deferredFeatures.containsKey(layerStyle.getSourceLayer())) {
                                                        deferredFeatures.put(layerStyle.getSourceLayer(),
                                                                new ArrayList<DisplayableFeature>());
                                                    }
                                                    deferredFeatures.get(layerStyle.getSourceLayer()).add(feature);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        LOG.error(GeoPackageVectorTileOverlay.class, e.getMessage(), e);
                                    }
                                }
                                // Thins the deferred list for this source layer by marker spacing
                                // after each style layer's features are added.
                                checkFeatureSpacing(deferredFeatures, layerStyle, viewport);
                            }
                        }
                    }
                }
            }
        } else {
            // Without a package, features carry globalStyle or their layerStyles entry from
            // getFeatures, and are drawn in featuresMap order.
            for (Map.Entry<String, List<GeoPackageVectorTileFeature>> featureEntry : featuresMap.entrySet()) {
                for (GeoPackageVectorTileFeature feature : featureEntry.getValue()) {
                    tileFeatures.add(feature);
                    DeferredFeatureResponse defferedResponse =
                            new FeatureRenderer().drawFeature(mapView, viewport, paintCanvas, feature, 0,
                                    POINT00, null, getAlpha(feature),
                                    false, tileBounds, true, false);

                    if (defferedResponse != null) {
                        boolean addDeferredFeature = false;
                        if (defferedResponse.getLabels() != null
                                && !defferedResponse.getLabels().isEmpty()) {
                            addDeferredFeature = true;
                        }
                        if (defferedResponse.getPoints() != null
                                && !defferedResponse.getPoints().isEmpty()) {
                            addDeferredFeature = true;
                        }
                        if (addDeferredFeature) {
                            if (!deferredFeatures.containsKey(featureEntry.getKey())) {
                                deferredFeatures.put(featureEntry.getKey(),
                                        new ArrayList<DisplayableFeature>());
                            }
                            deferredFeatures.get(featureEntry.getKey()).add(feature);
                        }
                    }
                }

            }
        }
    }

    /**
     * Thins the deferred features of one source layer by marker spacing, in screen pixels. Spacing
     * is squared so it can be compared with squared distances without a square root. For example,
     * spacing "20" gives 400, and centroids (0, 0) and (12, 15) are 144 + 225 = 369 apart, so the
     * second is dropped. Features without spacing are kept with no point and never block others.
     */
    private void checkFeatureSpacing(Map<String, List<DisplayableFeature>> deferredFeatures, VectorStyle layerStyle, MapViewport viewport) {
        if (deferredFeatures.get(layerStyle.getSourceLayer()) != null) {
            List<DisplayableFeature> features = deferredFeatures.get(layerStyle.getSourceLayer());
            Map<DisplayableFeature, net.dorroria.ccps.obj.panel.map.geometry.Point> validFeatures = new HashMap<>();
            for (DisplayableFeature f : features) {
                if(f.getStyle().getMarkerSpacing() == null) {
                    validFeatures.put(f, null);
                    continue;
                }
                net.dorroria.ccps.obj.panel.map.geometry.Point centroid = f.getBufferedGeometry().getGeometry().getCentroid();
                net.dorroria.ccps.obj.panel.map.geometry.Point pixelCentroid = Converter.convertPoint(centroid, SRS.SCREEN_PIXELS, viewport.getMapView().getViewport());
                // An unparseable spacing leaves 0, so the feature is kept with its centroid and
                // can then block later features that have a spacing.
                Double symbolSpacing = 0.0;
                try {
                    symbolSpacing = Double.parseDouble(f.getStyle().getMarkerSpacing());
                    symbolSpacing = Math.pow(symbolSpacing, 2);
                } catch (Exception e) {
                    //do nothing
                }
                if (symbolSpacing > 0.0) {
                    boolean tooClose = false;
                    for (net.dorroria.ccps.obj.panel.map.geometry.Point p: validFeatures.values()) {
                        if(p == null) {
                            continue;
                        }
                        double distance = Math.pow((pixelCentroid.getX() - p.getX()), 2) + Math.pow((pixelCentroid.getY() - p.getY()), 2);
                        if(distance < symbolSpacing) {
                            tooClose = true;
                            break;
                        }
                    }
                    if(!tooClose) {
                        validFeatures.put(f, pixelCentroid);
                    }
                } else {
                    validFeatures.put(f, pixelCentroid);
                }
            }
            // The kept features come from a HashMap, so the list's original order is not
            // preserved. The first feature always survives, so a non-empty list never becomes
            // empty.
            if (validFeatures.size() > 0) {
                deferredFeatures.get(layerStyle.getSourceLayer()).clear();
                deferredFeatures.get(layerStyle.getSourceLayer()).addAll(validFeatures.keySet());
            }
        }
    }


    /**
     * Flattens the per-layer lists in map order; returns null only when the map is null.
     */
    public List<GeoPackageVectorTileFeature> getFeatures(LinkedHashMap<String, List<GeoPackageVectorTileFeature>> featuresMap) {
        if (featuresMap == null) {
            return null;
        }
        List<GeoPackageVectorTileFeature> features = new ArrayList<>();
        for (List<GeoPackageVectorTileFeature> featureList : featuresMap.values()) {
            features.addAll(featureList);
        }
        return features;
    }

    /**
     * Hook for subclasses to attach extra information to decoded features; does nothing here.
     */
    protected void addFeatureInformation(List<GeoPackageVectorTileFeature> features) {
        // Show nothing by default
    }

    private List<String> getLayerOrder() {
        if (vectorStylePackage != null) {
            List<String> order = new ArrayList<>();
            for (String layer : vectorStylePackage.getLayerOrder()) {
                order.add(layer);
            }
            return order;
        }
        return null;
    }

    /**
     * Keeps vectorStylePackage in step with the tile. When no package is set, it adopts the cached
     * package for the current style. When a package is set but contains neither this overlay's
     * layer name nor any layer name in the tile, the cached package is dropped and the current
     * style is selected again. That downloads it anew, clears the ready tiles and refreshes the
     * overlays.
     */
    public void updateStylePackage(VectorTile vectorTile) {
        if (vectorStylePackage == null && styles.containsKey(currentStyle.getIdentifier())) {
            vectorStylePackage = styles.get(currentStyle.getIdentifier());
            if (vectorStylePackage != null) {
                return;
            }
        }
        if (vectorStylePackage != null && !vectorStylePackage.getLayers().containsKey(getLayerName())) {
            if (!vectorTile.getLayerNames().isEmpty()) {
                // The vector tile was rendered with a layer name that is
                // different than this layer's layer name. Ensure that the layer
                // name in the vectorTile is also in the style package.
                for (String layer : vectorTile.getLayerNames()) {
                    if (vectorStylePackage.containsLayer(layer)) {
                        return;
                    }
                }
                styles.remove(currentStyle.getIdentifier());
                setCurrentStyle(getCurrentStyle());
                return;
            }
        }
    }

    /**
     * Applies mapFeatureStyle to each feature, logging failures so one bad feature does not stop
     * the others.
     */
    protected void mapStyles(int zoomLevel, VectorStylePackage vectorStylePackage, List<GeoPackageVectorTileFeature> features,
                             MapViewport viewport) {
        for (GeoPackageVectorTileFeature feature : features) {
            try {
                mapFeatureStyle(zoomLevel, feature, vectorStylePackage, viewport);
            } catch (Exception e) {
                LOG.error(GeoPackageVectorTileOverlay.class, e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a feature's style from every visible style layer for its source layer whose
     * expression accepts it. The first match sets the style and later matches are added as
     * sub-styles. The result is stored in cachedFeatureStyles under a key combining zoom,
     * endpoint, style, layer names and feature id.
     */
    private void mapFeatureStyle(int zoomLevel, GeoPackageVectorTileFeature feature,
                                 VectorStylePackage vectorStylePackage, MapViewport viewport) throws MapBoxStyleException {
        String standardKey = zoomLevel + "-" + getServiceEndpoint() + getCurrentStyle() + "-" + getLayerName() + "-" +
                feature.getLayerName() + "-" + feature.getId();
        if (cachedFeatureStyles.containsKey(standardKey)) {
        }
        if (vectorStylePackage.containsLayer(feature.getLayerName())) {
            for (VectorStyle layerStyle : vectorStylePackage.getLayerStyles(feature.getLayerName())) {
                // Ensure the style is visible at the current zoom level
                if (layerStyle.isVisible() && layerStyle.isValidZoom(zoomLevel)) {
                    // Filter the feature style by the style expression
                    if (layerStyle.getExpression() == null ||
                            (boolean) layerStyle.getExpression().evaluate(zoomLevel, feature)) {

                        Style style = layerStyle.toStyle(zoomLevel, feature, vectorStylePackage, viewport, false);

                        if (feature.getStyle() != null) {
                            feature.getStyle().addSubStyle(style);
                        } else {
                            feature.setStyle(style);
                        }
                    }
                    cachedFeatureStyles.put(standardKey, feature.getStyle());
                }
            }
        }
    }

    /**
     * Builds an off-screen viewport for rendering one tile: a view the size of the tile, in the
     * matrix set's CRS, at the matrix's scale, centred on the tile. The view's own viewport is set
     * the same way, so code converting through view.getViewport(), such as checkFeatureSpacing,
     * sees the same transform.
     */
    public MapViewport getMapViewport(TileMatrixSet tms, TileMatrixSet.TileMatrix tm, Envelope tileBounds) {
        MapView view = getMapView(tm);
        if (view != null) {
            MapViewportD viewport = new MapViewportD(view);

            viewport.setSrs(tms.getSupportedCrs());
            viewport.setPreferredMapScales(getPreferredMapScales(tms));
            viewport.setScale(getScale(tm));
            viewport.setBounds(tm.getBounds(tms.getSupportedCrs()));

            viewport.setCenter(new PointD(tileBounds.getCentroid().getX(), tileBounds.getCentroid().getY()));

            view.getViewport().setSrs(tms.getSupportedCrs());
            view.getViewport().setPreferredMapScales(getPreferredMapScales(tms));
            view.getViewport().setScale(getScale(tm));
            view.getViewport().setBounds(tm.getBounds(tms.getSupportedCrs()));

            viewport.setCenter(new PointD(tileBounds.getCentroid().getX(), tileBounds.getCentroid().getY()));

            return viewport;
        }

        return null;
    }

    /**
     * Wraps the tile bitmap in a canvas paired with the tile viewport; returns null when no tile
     * matrix was given.
     */
    public MapViewCanvas getCanvas(TileMatrixSet tms, TileMatrixSet.TileMatrix tm, Envelope tileBounds, Bitmap bitmap) {
        MapViewCanvas canvas = new MapViewCanvas();
        MapViewport viewport = getMapViewport(tms, tm, tileBounds);
        if (viewport != null) {
            canvas.setCanvas(createCanvas(tm, bitmap));
            canvas.setMapViewport(viewport);
            return canvas;
        }

        return null;
    }

    private Canvas createCanvas(TileMatrixSet.TileMatrix tm, Bitmap bitmap) {
        final Canvas canvas = GraphicsFactory.createCanvas();
        canvas.setBitmap(bitmap);
        return canvas;
    }

    /**
     * WMTS defines scale denominators for a 0.28 mm pixel, so multiplying by 0.00028 gives CRS
     * units per pixel. For example, 559,082,264 × 0.00028 ≈ 156,543 metres per pixel.
     */
    private double getScale(TileMatrixSet.TileMatrix tm) {
        return tm.getScaleDenominatorX() * 0.00028;
    }

    /**
     * Matches the tile's matrix id against the set's matrices ignoring case; returns null when
     * none matches.
     */
    protected TileMatrix getTileMatrix(TileMatrixSet tms, ImageTile imageTile) {
        for (TileMatrix tm : tms.getTileMatrices()) {
            if (tm.getIdentifier().equalsIgnoreCase(imageTile.getTileMatrixId())) {
                return tm;
            }
        }

        return null;
    }

    /**
     * The same 0.28 mm conversion for every matrix, in the set's order, giving the viewport its
     * list of zoom steps.
     */
    private double[] getPreferredMapScales(TileMatrixSet tms) {
        List<TileMatrix> tileMatrixs = tms.getTileMatrices();
        double[] scales = new double[tileMatrixs.size()];
        for (int i = 0; i < tileMatrixs.size(); i++) {
            scales[i] = tileMatrixs.get(i).getScaleDenominatorX() * 0.00028;
        }
        return scales;
    }

    private MapView getMapView(TileMatrix tm) {
        if (tm != null) {
            return new NoGuiMapView(tm.getTileWidth(), tm.getTileHeight());
        }

        return null;
    }

    /**
     * Renders a decoded vector tile into a new bitmap of the matrix's tile size, using a viewport
     * centred on the tile, and returns the bitmap with the tile's feature response. Returns null
     * when no viewport can be built.
     */
    public BitmapWithFeatures renderVectorTile(ImageTile imageTile, VectorTile vectorTile) throws IOException {
        TileMatrixSet tms = getTileMatrixSet(imageTile.getTileMatrixSetId());
        TileMatrixSet.TileMatrix tm = getTileMatrix(tms, imageTile);
        Bitmap bitmap = GraphicsFactory.createBitmap(tm.getTileWidth(), tm.getTileHeight());
        Envelope tileBounds = tm.getBounds(imageTile.getRow(), imageTile.getCol());
        tileBounds.setSrs(tms.getSupportedCrs());
        MapViewCanvas canvas = getCanvas(tms, tm, tileBounds, bitmap);
        if (canvas != null) {
            // The index of the last matrix; for example, 20 matrices give 19.
            int maxZoomLevel = tms.getTileMatrices().size() - 1;
            TileFeatureResponse tileResponse = renderBitmap(getZoomLevel(imageTile.getTileMatrixId()), vectorTile,
                    canvas, tileBounds, maxZoomLevel);

            if (bitmap != null) {
                return new BitmapWithFeatures(bitmap, tileResponse);
            } else {
                throw new IOException("Image shouldn't be null");
            }
        }

        return null;
    }

    /**
     * Takes the part after the last colon as the zoom level. For example, "EPSG:3857:12" gives 12
     * and "5" gives 5, while "z12" or a null id gives -1.
     */
    protected int getZoomLevel(String tileMatrixId) {
        try {
            String[] components = tileMatrixId.split(":");
            return Integer.valueOf(components[components.length - 1]);
        }catch(Exception e) {
            return -1;
        }
    }

    /**
     * Class-synchronized lazy creation of the persistent cache shared by all instances.
     */
    @SuppressWarnings("unchecked")
    static synchronized Cache<ImageTile> getCacheInstance() {
        if (CACHE_INSTANCE == null) {
            CACHE_INSTANCE = new PersistentSerializableObjectCache("WMTSOverlay", 10000, 10, ImageTile.class);
        }
        return CACHE_INSTANCE;
    }

    /**
     * Computes which tiles cover the viewport and fills currentImageTiles. It returns true once a
     * layer produces a tile range. It returns false when no layer qualifies, or when the view is
     * more than three zoom levels finer than the finest matrix and overzooming is off.
     */
    protected boolean setCurrentImageTiles(MapViewport viewport, int width, int height) {
        // tlPixelBounds stays at its initial value, so only the bottom-right corner changes with
        // the canvas size.
        this.brPixelBounds.set(width, height);
        viewport.fromPixels(this.tlPixelBounds, this.tlCrsBounds);
        viewport.fromPixels(this.brPixelBounds, this.brCrsBounds);

        this.currentImageTiles.clear();

        SRS srs = viewport.getSrs();
        // Get the scale denominator, given the viewport scale
        double scale = 0;
        // Scale denominator from CRS units per pixel. Without nearest-matrix selection on desktop,
        // the smaller of plain and density-adjusted scale is used, so high-density screens get
        // finer tiles. For example, 10 units per pixel gives about 35,714.
        if ((DeviceCapabilities.isDesktop() && selectNearestMatrix())) {
            scale = viewport.getScale() / 0.00028;
        } else {
            scale = Math.min(viewport.getScale(),viewport.getDensityAdjustedScale()) / 0.00028;
        }

        for (WMTSLayer layer : this.layers) {
            TileMatrixSet tileMatrixSet = null;
            // The first linked matrix set whose CRS matches the viewport SRS is used; links
            // missing from the capabilities are skipped.
            for (String tileMatrixSetLink : layer.getTileMatrixSetLinks()) {
                TileMatrixSet t = capabilities.getTileMatrixSets().get(tileMatrixSetLink);
                if (t!=null && srs.matches(t.getSupportedCrs().toString())) {
                    tileMatrixSet = t;
                    break;
                }
            }
            if (tileMatrixSet == null) {
                // TileMatrixSet was not found with supported crs - try to
                // reproject if supported
                if(supportsReprojection()) {
                    tileMatrixSet = getClosestTileMatrixSet(srs);
                    if (tileMatrixSet == null) {
                        continue;
                    }
                } else {
                    continue;
                }
            }

            this.currentTMS = tileMatrixSet;

            double lastScale = 0;
            TileMatrix tileMatrix = null;
            int i = -1;
            // Matrices are taken to run from coarse to fine. The loop stops at the first one finer
            // than the wanted scale, so tileMatrix is the finest matrix not finer than it. For
            // denominators 100000, 50000 and 25000 with a target of 35714, it stops at 25000 and
            // chooses 50000 with i = 1.
            for (TileMatrix temp : tileMatrixSet.getTileMatrices()) {
                if (temp.getScaleDenominatorX() < scale) {
                  break;
                }
                i++;
                tileMatrix = temp;
                lastScale = temp.getScaleDenominatorX();
            }

            // With nearest selection, the next finer matrix wins when it is closer. In the
            // example, |35714 − 50000| = 14286 and |35714 − 25000| = 10714, so 25000 is chosen
            // with i = 2.
            if (selectNearestMatrix() && tileMatrixSet.getTileMatrices().size() > (i + 1)) {
                TileMatrix nextMatric = tileMatrixSet.getTileMatrices().get(i + 1);
                double diff1 = Math.abs(scale - lastScale);
                double diff2 = Math.abs(scale - nextMatric.getScaleDenominatorX());
                if (diff1 > diff2) {
                    i++;
                    tileMatrix = nextMatric;
                    lastScale = nextMatric.getScaleDenominatorX();
                }
            }

            this.currentZoomLevel = i;
            // Returning false here stops the whole computation, not just this layer. At the finest
            // matrix (i = size − 1), a target below lastScale / 8, such as 2000 when the finest
            // matrix is 25000, gives false unless AllowOverzooming is true. Below the finest
            // matrix, the same test fires only when neighbouring matrices are more than eight
            // times apart.
            if(scale<(lastScale/SCALE_ALLOWANCE) && (i<(tileMatrixSet.getTileMatrices().size()-1)
                    || !PropertyManager.booleanValueForKey("AllowOverzooming",false))) {
                return false;
            }
            // Reached when even the first matrix is finer than the wanted scale; currentZoomLevel
            // is already -1 at this point.
            if (tileMatrix == null) {
                continue;
            }

            final int buffer = getBufferTiles();

            if (!srs.matches(this.currentTMS.getSupportedCrs().toString())) {
                // Corners are reprojected in place. They are rebuilt from pixels on every call, so
                // repeated conversion does not build up.
                Converter.convert(srs, this.currentTMS.getSupportedCrs(), this.tlCrsBounds, this.tlCrsBounds);
                Converter.convert(srs, this.currentTMS.getSupportedCrs(), this.brCrsBounds, this.brCrsBounds);
            }

            // Top y maps to the first row and bottom y to the last, then the range is widened by
            // the buffer and clamped to the matrix. For example, a 16 × 16 matrix with columns
            // 14..17 and no buffer becomes 14..15.
            int startCol = tileMatrix.getCol(this.tlCrsBounds.x) - buffer;
            int endCol = tileMatrix.getCol(this.brCrsBounds.x) + buffer;
            int startRow = tileMatrix.getRow(this.tlCrsBounds.y) - buffer;
            int endRow = tileMatrix.getRow(this.brCrsBounds.y) + buffer;
            // Make sure it doesn't go out of bounds
            startCol = Math.max(startCol, 0);
            endCol = Math.min(endCol, tileMatrix.getCols() - 1);
            startRow = Math.max(startRow, 0);
            endRow = Math.min(endRow, tileMatrix.getRows() - 1);

            addCurrentImageTiles(layer, tileMatrixSet, tileMatrix, startRow, startCol, endRow, endCol);
            // Returns after the first layer that reaches here, so later layers in the list add no
            // tiles.
            return true;
        }
        this.currentTMS = null;
        return false;
    }

    /**
     * Hooks for subclasses: nearest-matrix selection, and reprojection through another matrix set
     * when no set matches the map SRS. All three are off by default.
     */
    protected boolean selectNearestMatrix() {
        return false;
    }

    protected TileMatrixSet getClosestTileMatrixSet(SRS srs) {
        return null;
    }

    protected boolean supportsReprojection() {
        return false;
    }

    /**
     * Adds the rectangle's border tiles after recursing on the rectangle one tile smaller on each
     * side, so the innermost ring is inserted first and each outer ring after it. Recursion ends
     * once start passes end. Corners and single-cell rings are added twice, but the keyed map
     * replaces the value and keeps the first insertion position.
     */
    protected void addCurrentImageTiles(WMTSLayer layer,
                                        TileMatrixSet tileMatrixSet, TileMatrix tileMatrix, int startRow, int startCol,
                                        int endRow, int endCol) {
        // Inner rings are added first, then this ring's border tiles
        if (startRow <= endRow && startCol <= endCol) {
            addCurrentImageTiles(layer, tileMatrixSet, tileMatrix, startRow + 1,
                    startCol + 1, endRow - 1, endCol - 1);
        }

        for (int i = startRow; i <= endRow; i++) {
            addCurrentImageTile(layer, tileMatrixSet, tileMatrix, i, startCol);

            if (startCol < endCol) {
                addCurrentImageTile(layer, tileMatrixSet, tileMatrix, i, endCol);
            }
        }

        for (int j = startCol; j <= endCol; j++) {
            addCurrentImageTile(layer, tileMatrixSet, tileMatrix, startRow, j);

            if (startRow < endRow) {
                addCurrentImageTile(layer, tileMatrixSet, tileMatrix, endRow, j);
            }
        }
    }

    /**
     * Creates the tile at row i and column j. Its full id has the form capabilities URL, layer,
     * "row,col", then matrix set, matrix and format in brackets, for example
     * U:roads:3,5[S:4:image/png] where U is that URL. When quadtree ids are usable, the quadtree
     * key is the layer id followed by the quadtree digits, and it is preferred as the map key.
     */
    protected void addCurrentImageTile(WMTSLayer layer,
                                       TileMatrixSet tileMatrixSet, TileMatrix tileMatrix, int i, int j) {
        String quadTreeId = null;
        if (tileMatrixSet.canUseQuadTreeIds()) {
            quadTreeId = getQuadTreeId(tileMatrix.getRows(), tileMatrix.getCols(),
                    i, j);
        }

        // getImageTile takes the column before the row, hence j before i.
        ImageTile imageTile = getImageTile(layer, tileMatrixSet.getIdentifier(),
                tileMatrix.getIdentifier(), currentZoomLevel, j, i, quadTreeId);

        if (imageTile != null) {
            imageTile.setId(this.sb
                    .append(this.capabilities.getCapabilitiesUrl()).append(":")
                    .append(layer.getIdentifier()).append(":")
                    .append(i).append(",").append(j)
                    .append("[").append(tileMatrixSet.getIdentifier())
                    .append(":").append(tileMatrix.getIdentifier())
                    .append(":").append(layer.getSelectedFormat())
                    .append("]")
                    .toString());
            StringUtils.clear(this.sb);
            imageTile.setQuadTreeId(quadTreeId != null ? this.sb.append(layer.getIdentifier()).append(quadTreeId).toString() : null);
            StringUtils.clear(this.sb);
            imageTile.setBounds(tileMatrix.getBounds(i, j));
            this.currentImageTiles.put(imageTile.getQuadTreeId() != null ? imageTile.getQuadTreeId() :
                    imageTile.getId(), imageTile);
        }
    }

    /**
     * Builds a tile and its URL from the layer's GetTile template with the selected format and
     * style. A "?" is appended when the URL has none, so every tile URL contains one.
     */
    protected ImageTile getImageTile(WMTSLayer layer, String tileMatrixSetId,
                                     String tileMatrixId, int zoomLevel, int curCol, int curRow,
                                     String quadTreeId) {
        ImageTile imageTile = new ImageTile(tileMatrixSetId, tileMatrixId,
                curCol, curRow);

        String imageUrl = layer.getReplacedGetTileTemplate(tileMatrixSetId,
                tileMatrixId, layer.getSelectedFormat(), layer.getSelectedStyle().getIdentifier(), curCol, curRow, quadTreeId);
        if(!imageUrl.contains("?")) {
            imageUrl = imageUrl + "?";
        }
        imageTile.setImageUrl(imageUrl);
        return imageTile;
    }

    /**
     * Converts a row and column into quadrant digits by halving the matrix until a side reaches 1:
     * 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. For a 4 × 4 matrix with i = 2 and j
     * = 1, the first halving gives '2' and sets i to 0, then '0', so the result is "20". A 1 × 1
     * matrix gives "0".
     */
    protected String getQuadTreeId(int rows, int cols, int i, int j) {
        if (rows == 1 && cols == 1) {
            return "0";
        }
        StringUtils.clear(this.sb);
        while (rows > 1 && cols > 1) {
            rows /= 2;
            cols /= 2;

            if (i < rows && j < cols) {
                this.sb.append('0');
            } else if (i < rows) {
                this.sb.append('1');
                j -= cols;
            } else if (j < cols) {
                this.sb.append('2');
                i -= rows;
            } else {
                this.sb.append('3');
                i -= rows;
                j -= cols;
            }
        }
        String ret = this.sb.toString();
        StringUtils.clear(this.sb);
        return ret;
    }

    /**
     * Makes a single layer the enabled one. If capabilities are not loaded yet, the id is kept and
     * setCapabilities applies it later. Returns true only when a layer with that identifier exists
     * now.
     */
    @Override
    public boolean enableLayerWithId(String enabledLayerName) {
        boolean ret = false;
        this.layers.clear();
        this.enabledLayerIds.clear();
        this.enabledLayerIds.add(enabledLayerName);
        if (this.capabilities != null) {
            for (WMTSLayer layer : this.capabilities.getLayers()) {
                if (enabledLayerName.equals(layer.getIdentifier())) {
                    this.layers.add(layer);
                    ret = true;
                }
            }
        }
        return ret;
    }

    @ScriptCallable
    @Override
    public void setAlphaPercent(Integer percent) {
        super.setAlphaPercent(percent);

        // Keeps the tile paint's alpha in step with the overlay alpha so tile bitmaps fade with
        // it.
        this.paint.setAlpha(getAlpha(null));
    }

    protected void setPaintAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @ScriptCallable
    @Override
    public String getServiceEndpoint() {
        // Prefers the GetCapabilities URL and falls back to the URL the capabilities came from.
        return this.capabilities.getGetCapabilitiesUrl() != null ? this.capabilities.getGetCapabilitiesUrl() :
                this.capabilities.getCapabilitiesUrl();
    }

    @ScriptCallable
    @Override
    public String getLayerName() {
        // Loop through the layers so that the result is in the order in which
        // the layers were enabled by the enableLayerWithId() method.
        for (String layerId : this.enabledLayerIds) {
            for (WMTSLayer layer : this.capabilities.getLayers()) {
                if (layerId.equals(layer.getIdentifier())) {
                    return layer.getIdentifier();
                }
            }
        }
        // Without a matching enabled id, the first drawn layer is used, so at least one layer must
        // be loaded.
        return this.layers.get(0).getIdentifier();
    }

    /**
     * Same lookup as getLayerName, returning the selected style of the enabled layer or of the
     * first layer.
     */
    public WMTSStyle getStyle() {
        for (String layerId : this.enabledLayerIds) {
            for (WMTSLayer layer : this.capabilities.getLayers()) {
                if (layerId.equals(layer.getIdentifier())) {
                    return layer.getSelectedStyle();
                }
            }
        }
        return this.layers.get(0).getSelectedStyle();
    }

    /**
     * Same lookup as getLayerName, returning the layer's feature UUID.
     */
    public String getLayerUUID() {
        for (String layerId : this.enabledLayerIds) {
            for (WMTSLayer layer : this.capabilities.getLayers()) {
                if (layerId.equals(layer.getIdentifier())) {
                    return layer.getFeatureUUID();
                }
            }
        }
        return this.layers.get(0).getFeatureUUID();
    }

    /**
     * Placeholder published for tiles that cannot be fetched; none by default.
     */
    protected Bitmap getUnavailableImage() {
        return null;
    }

    /**
     * Extra tiles added around the visible range on each side; zero by default.
     */
    protected int getBufferTiles() {
        return 0;
    }

    @ScriptCallable
    @Override
    public Envelope getBounds() {
        if (layers != null && !layers.isEmpty()) {
            WMTSLayer layer = layers.iterator().next();
            if (layer.getBounds() != null) {
                return layer.getBounds();
            }
        }
        return this.capabilities.getBounds();
    }

    /**
     * Bounds of the first matrix set in the given CRS; otherwise the overlay bounds.
     */
    public Envelope getTileMatrixSetBounds(SRS srs) {
        for (TileMatrixSet tms : this.capabilities.getTileMatrixSets().values()) {
            if (tms.getSupportedCrs().equals(srs)) {
                return tms.getBounds();
            }
        }

        return getBounds();
    }

    /**
     * First matrix set in the given CRS, then the reprojection hook, otherwise null.
     */
    public TileMatrixSet getTileMatrixSet(SRS srs) {
        for (TileMatrixSet tms : this.capabilities.getTileMatrixSets().values()) {
            if (tms.getSupportedCrs().equals(srs)) {
                return tms;
            }
        }
        if(supportsReprojection()) {
            return getClosestTileMatrixSet(srs);
        }
        return null;
    }

    /**
     * Looks up a matrix set by identifier, ignoring case; returns null if none matches.
     */
    public TileMatrixSet getTileMatrixSet(String identifier) {
        for (TileMatrixSet tms : this.capabilities.getTileMatrixSets().values()) {
            if (tms.getIdentifier().equalsIgnoreCase(identifier)) {
                return tms;
            }
        }

        return null;
    }

    @ScriptCallable
    @Override
    public List<SRS> getSupportedSrsList() {
        Set<SRS> srsSet = new LinkedHashSet<>();
        for (WMTSLayer layer : layers) {
            List<String> matrixSetLinks = layer.getTileMatrixSetLinks();
            if (matrixSetLinks != null && !matrixSetLinks.isEmpty()) {
                for (String matrixSetLink : matrixSetLinks) {
                    TileMatrixSet matrixSet = this.capabilities.getTileMatrixSets().get(matrixSetLink);
                    if (matrixSet != null) {
                        srsSet.add(matrixSet.getSupportedCrs());
                    }
                }
            }
        }
        return new ArrayList<>(srsSet);
    }

    @ScriptCallable
    @Override
    public Image getIcon() {
        return new Image(new Resource("wmts.png"));
    }

    @ScriptCallable
    public int getCurrentZoomLevel() {
        return this.currentZoomLevel;
    }

    public void setCurrentZoomLevel(int currentZoomLevel) {
        this.currentZoomLevel = currentZoomLevel;
    }

    @ScriptCallable
    public String getTileMatrixSetIdentifier() {
        // An empty string when no matrix set has been chosen yet.
        if (currentTMS == null) {
            return "";
        }
        return this.currentTMS.getIdentifier();
    }

    /**
     * Matrix set name for 3D use. Before any 2D draw has chosen one, the first set in EPSG:4326 or
     * EPSG:3857 is used, or an empty string if there is none.
     */
    public String get3DMatrixSet() {
        if (this.currentTMS == null) {
            for (TileMatrixSet set : capabilities.getTileMatrixSets().values()) {
                if (set.getSupportedCrs().equals(SRS.EPSG4326) || set.getSupportedCrs().equals(SRS.EPSG3857)) {
                    return set.getIdentifier();
                }
            }
            return "";
        }
        return this.currentTMS.getIdentifier();
    }

    @ScriptCallable
    public int getNumberOfMatrices() {
        if (currentTMS == null) {
            return 0;
        }
        return currentTMS.getTileMatrices().size();
    }

    @ScriptCallable
    @Override
    public void setEnabled(Boolean enabled) {
        // The 3D layer, once created, is enabled and disabled together with the overlay.
        super.setEnabled(enabled);
        if (layer3D != null) {
            layer3D.setEnabled(enabled);
        }
    }

    @Override
    public boolean supports3D() {
        return true;
    }

    /**
     * Builds the 3D tiled layer once when no provider is given. The tiling system is geographic
     * when the matrix set name contains "4326", otherwise Web Mercator, and templates with a
     * quadtree or Bing tile id get the Bing provider. With a provider, it adopts the given
     * provider and layer. Either way the 3D layer's alpha follows the overlay alpha.
     */
    @Override
    public List<Layer> get3DMapLayers(ImageTileProvider provider, TiledMapLayer mapLayer, boolean forceEnable) {
        if (provider == null) {
            if (layer3D == null) {
                TilingSystem tilingSystem = null;
                if (get3DMatrixSet().contains("4326")) {
                    tilingSystem = new GeographicTilingSystem();
                    tilingSystem.setNumLevelZeroTilesX(1);
                    tilingSystem.setNumLevelZeroTilesY(1);
                    tilingSystem.setCoverage(new GeodeticRectangle(-Math.PI, -Math.PI, Math.PI, Math.PI));
                } else {
                    tilingSystem = new WebMercatorTilingSystem();
                    tilingSystem.setNumLevelZeroTilesX(1);
                    tilingSystem.setNumLevelZeroTilesY(1);
                }

                // Only the first layer's templates are used. Without templates, null is returned
                // and no 3D layer is created.
                List<String> templates = layers.iterator().next().getTileTemplates();
                if (templates == null || templates.isEmpty()) {
                    return null;
                }
                String template = templates.iterator().next();

                WmtsImageTileProvider wmts = null;
                // Upper-casing makes the placeholder test case-insensitive, so "{quadTreeId}" and
                // "{QUADTREEID}" both select the Bing provider.
                if (!template.toUpperCase().contains("{QUADTREEID}") && !template.toUpperCase().contains("BINGTILEID")) {
                    wmts = new WmtsImageTileProvider(tilingSystem, GeodeticRectangle.MAX_GEO_RECTANGLE, templates.toArray(new String[0]));
                } else {
                    wmts = new BingImageTileProvider(templates.toArray(new String[0]));
                }

                String identifier = getTileMatrixSetIdentifier();
                if (identifier == null) {
                    identifier = getTileMatrixSetIdentifier();
                }

                wmts.setActiveTileMatrixSet(get3DMatrixSet());
                layer3D = new TiledMapLayer(wmts);
                layer3D.setTileTessellator(new GeoPackageElevationTessellator(layer3D, null, true));
                tileProvider = wmts;
                // When forceEnable is set, the 3D layer keeps its own enabled state instead of
                // copying the overlay's.
                if (!forceEnable) {
                    layer3D.setEnabled(isEnabled());
                }
            }
        } else {
            tileProvider = (WmtsImageTileProvider) provider;
            layer3D = mapLayer;
        }

        List<Layer> layers = new ArrayList<>();
        layers.add(layer3D);

        addAlphaListener(new AlphaListener() {
            @Override
            public void onChange(double alpha) {
                // The overlay alpha is a percentage and the layer alpha a 0..1 fraction; for
                // example, 50 becomes 0.5f.
                layer3D.setAlpha(Double.valueOf(alpha / 100).floatValue());
            }
        });
        this.layer3D.setAlpha(Double.valueOf(getAlphaPercent().doubleValue() / 100.0).floatValue());

        return layers;
    }


    public LinkedList<WMTSLayer> getLayers() {
        return layers;
    }

    @ScriptCallable
    @Override
    public boolean supportsProjection(SRS mapSRS) {
        boolean supportsProjection = false;
        for (SRS srs : getSupportedSrsList()) {
            if (srs.equals(mapSRS)) {
                supportsProjection = true;
            }
        }
        return supportsProjection;
    }


    /**
     * Selects a style on the first layer, creating an ad hoc WMTSStyle when the layer does not
     * know the name. It then loads the style package for it, which may download a style document,
     * and forces a full redraw by resetting the view snapshot, clearing ready tiles and refreshing
     * the overlays.
     */
    @ScriptCallable
    @Override
    public void setCurrentStyle(String currentStyle) {
        if (layers != null && !layers.isEmpty()) {
            WMTSStyle layerStyle = layers.iterator().next().getStyle(currentStyle);
            if (layerStyle != null) {
                layers.iterator().next().setSelectedStyle(layerStyle);
            } else {
                layers.iterator().next().setSelectedStyle(new WMTSStyle(currentStyle, currentStyle));
            }
        }

        // Looked up again from the layer, so a name the layer does not declare leaves currentStyle
        // null and getCurrentStyle returns an empty string.
        this.currentStyle = layers.iterator().next().getStyle(currentStyle);
        if (this.currentStyle != null) {
            vectorStylePackage = styles.get(this.currentStyle.getIdentifier());
            if (vectorStylePackage != null) {

            }
            vectorStylePackage = getVectorStylePackage(currentStyleFormat);

        }

        lastCenter = null;


        synchronized (readyImageTiles) {
            readyImageTiles.clear();
        }

        if (MapPanel.getDisplayedMapPanel() != null) {
            MapPanel.getDisplayedMapPanel().refreshOverlays();
        }

    }

    @ScriptCallable
    @Override
    public String getCurrentStyle() {
        // Returns the title, not the identifier.
        return currentStyle == null ? "" : currentStyle.getTitle();
    }

    @ScriptCallable
    @Override
    public boolean supportsPutStyle() {
        return this.capabilities.getPutStyleUrl() != null;
    }

    @ScriptCallable
    @Override
    public boolean supportsDeleteStyle() {
        return this.capabilities.getDeleteStyleUrl() != null;
    }

    /**
     * Sends the style body by POST to the PutStyle URL with the query appended, so that URL must
     * already end in a separator. Returns false when the service has no PutStyle URL or the
     * request throws.
     */
    @ScriptCallable
    public boolean putStyle(String style) {

        if (this.capabilities.getPutStyleUrl() != null) {
            String putStyleURL = capabilities.getPutStyleUrl();
            putStyleURL += "request=PutStyle&layer=" + getLayerName()
                    + "&identifier=" + style;
            try {
                HttpClient.doPost(putStyleURL, style);
                return true;
            } catch (Exception e) {
                LOG.error(WMTSOverlay.class, "Unable to put style for the layer " + getLayerName()
                        + " and style " + getStyle());
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes by requesting the DeleteStyle URL with the query appended. Returns false when there
     * is no such URL or the request throws.
     */
    @ScriptCallable
    public boolean deleteStyle(String style) {
        if (this.capabilities.getDeleteStyleUrl() != null) {
            String deleteStyleURL = capabilities.getDeleteStyleUrl();
            deleteStyleURL += "request=DeleteStyle&layer=" + getLayerName()
                    + "&identifier=" + style;
            try {
                net.dorroria.ccps.http.FileDownloader.downloadFileToByteArrayFromUrl(deleteStyleURL, new HashMap<String, String>());
                return true;
            } catch (Exception e) {
                LOG.error(WMTSOverlay.class, "Unable to delete style for the layer " + getLayerName()
                        + " and style " + getStyle());
                return false;
            }
        }
        return false;
    }

    /**
     * The current image format to render the map service.
     */
    @ScriptCallable
    @Override
    public String getCurrentFormat() {
        // Format, style and format-list accessors below all act on the first layer only.
        if (layers != null && !layers.isEmpty()) {
            return layers.iterator().next().getSelectedFormat();
        }
        return null;
    }

    /**
     * The current image format to render the map service.
     *
     * @param currentFormat a MIME type
     */
    @ScriptCallable
    @Override
    public void setCurrentFormat(String currentFormat) {
        if (layers != null && !layers.isEmpty()) {
            this.layers.iterator().next().setSelectedFormat(currentFormat);
        }
    }

    /**
     * The formats supported by the map service.
     */
    @ScriptCallable
    @Override
    public Collection<String> getFormats() {
        Collection<String> tileFormats = new LinkedHashSet<>();
        if (layers != null && !layers.isEmpty()) {
            tileFormats.addAll(layers.iterator().next().getTileFormats());
        }
        return tileFormats;
    }

    /**
     * The styles supported by the map service.
     */
    @ScriptCallable
    @Override
    public List<String> getStyles() {
        if (layers != null && !layers.isEmpty()) {
            List<String> styleTitles = new ArrayList<>();
            if (layers.iterator().next().getStyles() != null) {
                for (WMTSStyle style : layers.iterator().next().getStyles()) {
                    // A style with no title is listed by its identifier.
                    styleTitles.add(style.getTitle() != null ? style.getTitle() : style.getIdentifier());
                }
            }
            return styleTitles;
        }
        return new ArrayList<>();
    }

    /**
     * Determines the features that lie underneath the given map point.
     */
    @Override
    public List<DisplayableFeature> locateFeatures(PointD mapPointD, MapView mapView) {
        List<DisplayableFeature> tappedFeatures = new ArrayList<>();

        if (isVectorTileFormat(getCurrentFormat(), null) && isEnabled()) {
            Point pixPoint = mapView.getViewport().toPixels(mapPointD, null);
            PointD p1 = new PointD(pixPoint.getX() - FeatureRenderer.POINT_BUFFER_PIXELS,
                    pixPoint.getY() - FeatureRenderer.POINT_BUFFER_PIXELS);
            PointD p2 = new PointD(pixPoint.getX() + FeatureRenderer.POINT_BUFFER_PIXELS,
                    pixPoint.getY() + FeatureRenderer.POINT_BUFFER_PIXELS);

            mapView.getViewport().fromPixels((int) p1.x, (int) p1.y, p1);
            mapView.getViewport().fromPixels((int) p2.x, (int) p2.y, p2);
            Envelope mapEnvelope = new Envelope(mapView.getViewport().getSrs());
            mapEnvelope.include(p1);
            mapEnvelope.include(p2);

            PointD tapPoint = new PointD(pixPoint.getX(), pixPoint.getY());
            mapView.getViewport().fromPixels((int) tapPoint.x, (int) tapPoint.y, tapPoint);

            return locateFeatures(mapEnvelope, new net.dorroria.ccps.obj.panel.map.geometry.Point(
                    mapView.getViewport().getSrs(), tapPoint.x, tapPoint.y), mapView);
        }

        return tappedFeatures;
    }


    @Override
    public List<DisplayableFeature> locateFeatures(Envelope tapEnvelope, MapView mapView) {
        // Uses the envelope's centre as the tap point.
        return locateFeatures(tapEnvelope, tapEnvelope.getCentroid(), mapView);
    }

    /**
     * Collects features from ready feature tiles whose buffered geometry meets the envelope. A
     * feature present in several tiles is returned once, checked by list contains.
     */
    public List<DisplayableFeature> locateFeatures(Envelope tapEnvelope,
                                                   net.dorroria.ccps.obj.panel.map.geometry.Point tapPoint,
                                                   MapView mapView) {
        List<DisplayableFeature> tappedFeatures = new ArrayList<>();
        synchronized (readyImageTiles) {
            for (ImageTile tile : readyImageTiles.values()) {
                if (tile instanceof FeatureImageTile) {
                    FeatureImageTile featureTile = (FeatureImageTile) tile;
                    if (featureTile.getTileFeatures() != null) {
                        List<DisplayableFeature> features = featureTile.getTileFeatures();
                        for (DisplayableFeature f : features) {
                            if (tapEnvelope.intersects(f.getBufferedGeometry().getGeometry())) {
                                if (!tappedFeatures.contains(f)) {
                                    tappedFeatures.add(f);
                                }
                            }
                        }
                    }
                }
            }
        }
        return tappedFeatures;
    }

    /**
     * Hook for subclasses to add feature attributes when a style package is used; does nothing
     * here.
     */
    protected void addAttributes(List<GeoPackageVectorTileFeature> features, VectorTile vectorTile,
                                 boolean includeAllFields) {

    }

    /**
     * Downloads the tile bytes and decodes them with the layer name, the current format and the
     * isGzipped flag.
     */
    protected VectorTile getVectorTile(ImageTile imageTile) throws HttpClientException, IOException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("cache-control", null);
        byte[] mvt = net.dorroria.ccps.http.FileDownloader.downloadFileToByteArrayFromUrl(fixUrlParameters(imageTile.getImageUrl(), imageTile), headers);
        return VectorTileUtil.decodeBytes(mvt, getLayerName(), getCurrentFormat(), getLayerName(), isGzipped);
    }
    /**
     * Fills a {BingTileId} placeholder with the digits of the quadtree key. Non-digits are removed
     * because the key starts with the layer id, so "roads203" becomes "203". Tiles without a
     * quadtree key keep the URL unchanged.
     */
    private String fixUrlParameters(String imageUrl, ImageTile imageTile) {
        String quadTreeId = imageTile.getQuadTreeId();
        if(quadTreeId!=null) {
            imageUrl = imageUrl.replace("{BingTileId}", quadTreeId.replaceAll("[^0-9]", ""));
        }
        return imageUrl;
    }

    @Override
    public String getFeatureName() {
        if(layers!=null && !layers.isEmpty()) {
            return layers.iterator().next().getIdentifier();
        }
        return null;
    }

    @Override
    public boolean locateFeaturesOnDown() {
        return false;
    }

    @Override
    public boolean detectHit(PointD mapPointD, MapView mapView) {
        // A hit is any feature found by locateFeatures, so only vector-format overlays can report
        // one.
        List<DisplayableFeature> tappedFeatures = locateFeatures(mapPointD, mapView);
        if (tappedFeatures != null && tappedFeatures.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops cached feature styles and ready tiles and forces a recompute, so every tile is
     * rendered again with the current styles.
     */
    public void refreshStyles() {
        cachedFeatureStyles.clear();
        lastCenter= null;
        synchronized (readyImageTiles) {
            readyImageTiles.clear();
        }
        if (MapPanel.getDisplayedMapPanel() != null) {
            MapPanel.getDisplayedMapPanel().refreshOverlays();
        }
    }

    @ScriptCallable
    public SRS getSRS() {
        // The first supported SRS, or null when no layer links to a known matrix set.
        List<SRS> srss = getSupportedSrsList();
        if(srss!=null && !srss.isEmpty()) {
            return srss.get(0);
        }
        return null;
    }

    @ScriptCallable
    @Override
    public boolean hasFormats() {
        // getFormats builds a new set on each call and never returns null.
        return getFormats()!=null && !getFormats().isEmpty();
    }

    @ScriptCallable

    @Override
    public boolean hasStyles() {
        return getStyles()!=null && !getStyles().isEmpty();
    }

    @ScriptCallable
    @Override
    public boolean hasFormat(String format) {
        return getFormats() != null && getFormats().contains(format);
    }

    @Override
    public boolean hasDeferredLabels() {
        return true;
    }

    @Override
    public boolean supportsCollisionDetection() {
        return true;
    }
}
