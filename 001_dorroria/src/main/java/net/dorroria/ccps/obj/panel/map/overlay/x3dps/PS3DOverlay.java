/*
 * Draws a server-rendered image of the current map view in 2D and supplies a 3D tiles layer and
 * GetScene request URLs for 3D maps, using service capabilities that are either fetched on a
 * background thread or passed in. On each draw, drawCacheable checks whether the view's width,
 * scale or center changed. If so, it builds an ImageTile whose URL covers the visible extent and
 * queues it on a single-thread executor. ImageTileFetcher downloads the image, publishes it in
 * readyImageTile under readyImageLock and invalidates the map. drawCached then stretches that
 * image over its bounds' pixel rectangle. The first entry of layers is the source for most
 * script-facing LOD, style and delivery-option accessors, so those need at least one layer.
 */
package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.DelayedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.DynamicOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.GetFeatureOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.listener.AlphaListener;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.StringUtils;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.Cslt3DTilesMapLayer;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.Geodetic3d;

/**
 * Holds one set of service layers; layers is what gets drawn and queried, and enabledLayerIds
 * records which names a script selected so they can be reapplied when capabilities arrive later.
 */
public class PS3DOverlay extends BasemapOverlay implements DynamicOverlay, GetFeatureOverlay, IdentifiableOverlay, DelayedOverlay, CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();
    private Paint paint;
    /**
     * Created lazily by getThreadPoolExecutor; null means no fetch has started yet or cleanup ran,
     * and fetchers test it before publishing or re-queueing.
     */
    private CCPSThreadPoolExecutor threadPoolExecutor;
    private PS3DCapabilities capabilities;
    /**
     * Subset of the capabilities layers in use; methods that call layers.get(0) throw
     * IndexOutOfBoundsException while this is empty.
     */
    private final LinkedList<PS3DLayer> layers;
    /**
     * Layer names chosen by scripts; setCapabilities filters the capabilities layers by these when
     * the list is non-empty.
     */
    private final LinkedList<String> enabledLayerIds;
    /**
     * Refresh flag and rate are only stored here and returned by their getters in this class.
     */
    private boolean refreshEnabled;
    private int refreshRateSeconds;
    private MapViewInvalidator mapViewInvalidator;
    private SRS mapViewSrs;
    /**
     * Last width, scale and center seen by hasMapViewChanged; cleanup resets them so the next draw
     * counts as a change and fetches again.
     */
    private int lastWidth;
    private double lastScale;
    private PointD lastCenter;
    /**
     * Guards readyImageTile; cleanup takes this lock before the monitor on this, and drawCached
     * holds it while painting so the tile is not swapped mid-draw.
     */
    private Object readyImageLock = new Object();
    private ImageTile readyImageTile;
    /**
     * Scratch points and rects reused by every draw and tile build instead of allocating new
     * objects each frame.
     */
    private final PointD tlCrs = new PointD();
    private final PointD brCrs = new PointD();
    private final Point tlPixel = GraphicsFactory.createPoint();
    private final Point brPixel = GraphicsFactory.createPoint();
    private final Rect srcRect = GraphicsFactory.createRect();
    private final Rect dstRect = GraphicsFactory.createRect();
    private final Point tlPixelBounds = GraphicsFactory.createPoint();
    private final Point brPixelBounds = GraphicsFactory.createPoint();
    private final PointD tlCrsBounds = new PointD();
    private final PointD brCrsBounds = new PointD();
    /**
     * Endpoint given to the constructor for a 3DPS service, or set later; returned first by
     * getServiceEndpoint.
     */
    private String capabilitiesUrl;
    /**
     * Set instead of capabilitiesUrl when the constructor is told this is not a 3DPS service; its
     * presence lets get3DMapLayers proceed even without a 3D-capable CRS.
     */
    private String tilesetUrl;
    /**
     * Cached delivery format; null means getCurrentDeliveryOptionFormat picks one on its next
     * call.
     */
    private String currentDeliveryOptionFormat;
    /**
     * When true, the next drawCacheable refetches even if the view is unchanged, then clears it.
     */
    private boolean dynamicRefreshRequired;
    /**
     * The 3D tiles layer, created once by get3DMapLayers and reused on later calls.
     */
    private Cslt3DTilesMapLayer layer3D;

    /**
     * Shared setup: filtering is on because the downloaded bitmap is scaled into a destination
     * rectangle that rarely matches its own size, while dithering and anti-aliasing are off.
     */
    private PS3DOverlay() {
        paint = GraphicsFactory.createPaint();
        paint.setDither(false);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        layers = new LinkedList();
        enabledLayerIds = new LinkedList();
        dynamicRefreshRequired = false;

    }

    /**
     * For a 3DPS service the capabilities load on a new thread, so layers stays empty and draws
     * return NOT_DRAWN until that thread finishes; otherwise the URL is kept as a tileset URL and
     * capabilities remain null.
     */
    public PS3DOverlay(final String capabilitiesUrl, boolean is3DPSService) {
        this();
        if (is3DPSService) {
            this.capabilitiesUrl = capabilitiesUrl;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Loading the capabilities fills layers through setCapabilities;
                        // invalidateMap then requests a redraw, which only has an effect once a
                        // draw has stored an invalidator.
                        PS3DOverlay.this.setCapabilities(PS3DCapabilitiesFetcher.fetchWMSCapabilities(capabilitiesUrl));
                        invalidateMap();
                    } catch (Exception e) {
                        // On failure an alert is shown and the overlay keeps no layers, so it
                        // never draws.
                        LOG.errorShowAlert(PS3DOverlay.class, "Error occured fetching WMSCapabilities:", e);
                    }
                }

            }).start();
        } else {
            tilesetUrl = capabilitiesUrl;

        }
    }

    /**
     * Synchronous variant for capabilities that are already parsed.
     */
    public PS3DOverlay(PS3DCapabilities capabilities) {
        this();
        setCapabilities(capabilities);
    }

    /**
     * Stops the fetch executor and forgets the cached image and last view, taking readyImageLock
     * before the monitor on this so no fetcher can publish while the state is cleared.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        synchronized (readyImageLock) {
            synchronized (this) {
                // With no executor the cached fields are left as they are, because nothing was
                // fetched through this instance since the last cleanup.
                if (threadPoolExecutor != null) {
                    threadPoolExecutor.shutdown();
                    threadPoolExecutor = null;
                    readyImageTile = null;
                    lastWidth = 0;
                    lastScale = 0d;
                    lastCenter = null;
                }
            }
        }

    }

    /**
     * Paints the most recently downloaded image at the map position it was requested for, so while
     * a new image is pending the old one is shown stretched or shifted to match the current view;
     * returns DRAWN even when no image exists yet.
     */
    @Override
    public RenderStatus drawCached(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long time, DeferredFeatureResponse dfr) {
        if (layers.isEmpty()) {
            return RenderStatus.NOT_DRAWN;
        }
        Canvas paintCanvas = canvas.getCanvas();
        this.mapViewInvalidator = mapViewInvalidator;
        final MapViewport mapViewport = canvas.getMapViewport();
        mapViewSrs = mapViewport.getSrs();

        synchronized (readyImageLock) {

            // Null before the first download completes and after cleanup, in which case nothing is
            // painted.
            if (readyImageTile != null) {
                // The envelope's minX/maxY corner is the top-left and maxX/minY the bottom-right;
                // for example an image of x 0..100 shown after a 2x zoom gets a destination
                // rectangle twice as wide as the bitmap.
                final Envelope bounds = readyImageTile.getBounds();
                tlCrs.x = bounds.minX;
                tlCrs.y = bounds.maxY;
                brCrs.x = bounds.maxX;
                brCrs.y = bounds.minY;
                mapViewport.toPixels(tlCrs, tlPixel);
                mapViewport.toPixels(brCrs, brPixel);
                // The source rectangle is the entire bitmap.
                srcRect.set(srcRect.left(), srcRect.top(), readyImageTile.getImage().getWidth(), readyImageTile.getImage().getHeight());
                // We can cheat and just use the tlPixel and brPixel coordinates
                dstRect.set(tlPixel.getX(), tlPixel.getY(), brPixel.getX(), brPixel.getY());
                // Alpha comes from paint, which setAlphaPercent and each URL build keep in sync
                // with the overlay's alpha.
                paintCanvas.drawBitmap(readyImageTile.getImage(), srcRect, dstRect, paint);
            }
        }

        return RenderStatus.DRAWN;
    }

    /**
     * Requests a new image only when the view changed or a refresh was flagged, then always paints
     * whatever image is already cached; the new image appears on a later redraw triggered by the
     * fetcher.
     */
    @Override
    public RenderStatus drawCacheable(MapViewCanvas canvas,
            MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferredFeatureResponse, boolean synchronous) {
        if (layers.isEmpty()) {
            return RenderStatus.NOT_DRAWN;
        }
        Canvas paintCanvas = canvas.getCanvas();
        this.mapViewInvalidator = mapViewInvalidator;
        final MapViewport mapViewport = canvas.getMapViewport();
        mapViewSrs = mapViewport.getSrs();
        if (hasMapViewChanged(canvas) || dynamicRefreshRequired) {
            dynamicRefreshRequired = false;
            // The canvas width and height become the requested image size, so a response covering
            // the full view maps one image pixel to one screen pixel.
            ImageTile currentImageTile = getCurrentImageTile(mapViewport, paintCanvas.getWidth(), paintCanvas.getHeight());
            synchronized (this) {
                try {
                    ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
                    BlockingQueue<Runnable> queue = theExecutor.getQueue();
                    // Drops fetches still waiting in the queue, including re-queued retries, so
                    // only the newest view is downloaded; with one worker thread at most one older
                    // download can still be running.
                    queue.clear();
                    theExecutor.execute(new ImageTileFetcher(currentImageTile));
                } catch (RejectedExecutionException rree) {
                    LOG.warn(PS3DOverlay.class, "Failed to execute image fetcher, layer must be removed (Executor is shutdown).");
                    return RenderStatus.NOT_DRAWN;
                }
            }
        }
        return drawCached(canvas, mapViewInvalidator, when, deferredFeatureResponse);
    }

    /**
     * Same flow as the other drawCacheable, but the request lists the layers of every overlay in
     * overlaysToDraw in one URL built from this overlay's capabilities, so several overlays share
     * one downloaded image.
     */
    public RenderStatus drawCacheable(MapViewCanvas canvas,
            MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferredFeatureResponse, List<PS3DOverlay> overlaysToDraw) {
        if (layers.isEmpty()) {
            return RenderStatus.NOT_DRAWN;
        }
        Canvas paintCanvas = canvas.getCanvas();
        this.mapViewInvalidator = mapViewInvalidator;
        final MapViewport mapViewport = canvas.getMapViewport();
        mapViewSrs = mapViewport.getSrs();
        if (hasMapViewChanged(canvas) || dynamicRefreshRequired) {
            dynamicRefreshRequired = false;
            ImageTile currentImageTile = getCurrentImageTile(mapViewport, paintCanvas.getWidth(), paintCanvas.getHeight(), overlaysToDraw);
            synchronized (this) {
                try {
                    ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
                    BlockingQueue<Runnable> queue = theExecutor.getQueue();
                    queue.clear();
                    theExecutor.execute(new ImageTileFetcher(currentImageTile));
                } catch (RejectedExecutionException rree) {
                    LOG.warn(PS3DOverlay.class, "Failed to execute image fetcher, layer must be removed (Executor is shutdown).");
                    return RenderStatus.NOT_DRAWN;
                }
            }
        }
        return drawCached(canvas, mapViewInvalidator, when, deferredFeatureResponse);
    }

    /**
     * Double-checked lazy creation of a one-thread executor with an unbounded queue; after cleanup
     * nulls the field, the next draw creates a fresh one.
     */
    private ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            synchronized (this) {
                if (threadPoolExecutor == null) {
                    threadPoolExecutor = new CCPSThreadPoolExecutor("WMS Fetch Thread", 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        return threadPoolExecutor;
    }

    /**
     * With no selected names, all capability layers are appended to layers; otherwise layers is
     * rebuilt in the order of enabledLayerIds, one entry per matching name, so a repeated name
     * adds the layer twice. Null capabilities leave layers unchanged.
     */
    private void setCapabilities(PS3DCapabilities capabilities) {
        this.capabilities = capabilities;
        if (capabilities != null) {
            if (enabledLayerIds.isEmpty()) {
                layers.addAll(capabilities.getLayers());
            } else {
                layers.clear();
                for (String layerId : enabledLayerIds) {
                    for (PS3DLayer layer : capabilities.getLayers()) {
                        if (layerId.equals(layer.getName())) {
                            layers.add(layer);
                        }
                    }
                }
            }
        }
    }

    public PS3DCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Reports true once per change and records the new values, so two calls on the same view give
     * true then false; lastCenter starts null, which makes the first call true. Height is not
     * compared, so a change of height alone does not trigger a fetch.
     */
    private boolean hasMapViewChanged(MapViewCanvas canvas) {
        int width = canvas.getCanvas().getWidth();
        double scale = canvas.getMapViewport().getScale();
        PointD center = canvas.getMapViewport().getCenter();

        if (width != lastWidth || scale != lastScale || !center.equals(lastCenter)) {
            lastWidth = width;
            lastScale = scale;
            lastCenter = center;
            return true;
        }

        return false;
    }

    // Downloads the image for a tile, re-queueing itself on failure until the retries run out
    private class ImageTileFetcher implements Runnable {

        /**
         * With the pre-increment check below, a failed first attempt is retried once (retries
         * becomes 1, which is below 2) and a second failure (2) is logged, so there are two
         * attempts in all.
         */
        private static final int MAX_RETRIES = 2;
        private final ImageTile imageTile;
        private int retries;

        public ImageTileFetcher(ImageTile imageTile) {
            this.imageTile = imageTile;
            this.retries = 0;
        }

        @Override
        public void run() {
            // When offline the fetch is dropped without retrying; the next view change queues a
            // new one.
            if (NetworkStatus.getInstance().isOnline()) {
                try {
                    // URLs longer than 2000 characters, such as merged requests with many layers,
                    // are sent with POST instead of GET.
                    if (imageTile.getImageUrl().length() > 2000) {
                        imageTile.setImage(BitmapDownloader.downloadFromPost(imageTile.getImageUrl(), null));
                    } else {
                        imageTile.setImage(BitmapDownloader.download(imageTile.getImageUrl(), null));
                    }

                    // A null image is turned into an exception so it goes through the same retry
                    // path as a failed download.
                    if (imageTile.getImage() == null) {
                        throw new IOException("Image shouldn't be null");
                    }

                    synchronized (readyImageLock) {
                        synchronized (PS3DOverlay.class) {
                            // Publishes only while the executor exists, so a download that
                            // finishes after cleanup does not refill the cache.
                            if (threadPoolExecutor != null) {
                                readyImageTile = imageTile;
                            }
                        }
                    }

                    // Requests a redraw so drawCached paints the new image.
                    invalidateMap();

                } catch (Exception e) {
                    if (++retries < MAX_RETRIES) {
                        synchronized (PS3DOverlay.this) {
                            if (threadPoolExecutor != null) {
                                // Re-queues this same fetcher at the end of the queue; a later
                                // drawCacheable that clears the queue discards the retry.
                                threadPoolExecutor.getQueue().add(this);
                            }
                        }
                    } else {
                        LOG.error(PS3DOverlay.class, "Failed to retrieve tile " + imageTile);
                    }
                }
            }
        }
    }

    /**
     * Does nothing until a draw has stored the map's invalidator.
     */
    private void invalidateMap() {
        if (mapViewInvalidator != null) {
            mapViewInvalidator.invalidateMap();
        }
    }

    /**
     * Converts the canvas corners to map coordinates and clamps them to the viewport bounds; for
     * example, if the view's left edge lies left of bounds.minX, tl.x becomes minX. The image size
     * stays the canvas size even when clamped, and drawCached later stretches it over the clamped
     * box.
     */
    private ImageTile getCurrentImageTile(MapViewport mapViewport, int canvasWidth, int canvasHeight) {
        // Get current view extent
        brPixelBounds.set(canvasWidth, canvasHeight);
        mapViewport.fromPixels(tlPixelBounds, tlCrsBounds);
        mapViewport.fromPixels(brPixelBounds, brCrsBounds);
        PointD tl = new PointD();
        tl.x = Math.max(tlCrsBounds.x, mapViewport.getBounds().minX);
        tl.y = Math.min(tlCrsBounds.y, mapViewport.getBounds().maxY);
        PointD br = new PointD();
        br.x = Math.min(brCrsBounds.x, mapViewport.getBounds().maxX);
        br.y = Math.max(brCrsBounds.y, mapViewport.getBounds().minY);
        ImageTile imageTile = new ImageTile();
        imageTile.setImageUrl(generateGetViewUrl(canvasWidth, canvasHeight, tl, br, mapViewport.getSrs()));
        // The id is the URL itself, so two tiles for the same view, size and layers get the same
        // id.
        imageTile.setId(imageTile.getImageUrl());
        // Envelope arguments are minX, minY, maxX, maxY, hence br.y as the minimum and tl.y as the
        // maximum.
        imageTile.setBounds(new Envelope(mapViewport.getSrs(), tl.x, br.y, br.x, tl.y));
        imageTile.setTimestamp(System.currentTimeMillis());
        return imageTile;
    }

    /**
     * Same as the other getCurrentImageTile, but the URL names the layers of all overlays in
     * overlaysToDraw.
     */
    private ImageTile getCurrentImageTile(MapViewport mapViewport, int canvasWidth, int canvasHeight, List<PS3DOverlay> overlaysToDraw) {
        // Get current view extent
        brPixelBounds.set(canvasWidth, canvasHeight);
        mapViewport.fromPixels(tlPixelBounds, tlCrsBounds);
        mapViewport.fromPixels(brPixelBounds, brCrsBounds);
        PointD tl = new PointD();
        tl.x = Math.max(tlCrsBounds.x, mapViewport.getBounds().minX);
        tl.y = Math.min(tlCrsBounds.y, mapViewport.getBounds().maxY);
        PointD br = new PointD();
        br.x = Math.min(brCrsBounds.x, mapViewport.getBounds().maxX);
        br.y = Math.max(brCrsBounds.y, mapViewport.getBounds().minY);
        ImageTile imageTile = new ImageTile();
        imageTile.setImageUrl(generateGetViewUrl(canvasWidth, canvasHeight, tl, br, mapViewport.getSrs(), overlaysToDraw));
        imageTile.setId(imageTile.getImageUrl());
        imageTile.setBounds(new Envelope(mapViewport.getSrs(), tl.x, br.y, br.x, tl.y));
        imageTile.setTimestamp(System.currentTimeMillis());
        return imageTile;
    }

    /**
     * Plain view request: no identify point and only this overlay's layers.
     */
    private String generateGetViewUrl(int width, int height, PointD tl, PointD br, SRS srs) {
        return generateGetViewUrl(width, height, tl, br, srs, null, null);
    }

    /**
     * View request for several overlays; a null list in the full method falls back to this
     * overlay's layers.
     */
    private String generateGetViewUrl(int width, int height, PointD tl, PointD br, SRS srs, List<PS3DOverlay> overlaysToDraw) {
        return generateGetViewUrl(width, height, tl, br, srs, null, overlaysToDraw);
    }

    /**
     * Adds the bounding box, CRS parameter and image size to the base URL, plus the info format
     * and pixel position when an identify point is given; capabilities must already be loaded.
     */
    private String generateGetViewUrl(int width, int height, PointD tl, PointD br, SRS srs, Point identifyFeaturePixelPoint, List<PS3DOverlay> overlaysToDraw) {
        StringBuilder urlBuilder = new StringBuilder(overlaysToDraw == null ? (generate3dpsViewBaseUrl(identifyFeaturePixelPoint, false)) : generate3dpsViewBaseUrl(identifyFeaturePixelPoint, false, overlaysToDraw));
        urlBuilder.append("&BBOX=");
        // Version 1.3.0 with EPSG:4326 uses latitude-first order minY,minX,maxY,maxX; otherwise
        // minX,minY,maxX,maxY. With tl=(10,50) and br=(20,40) this gives 40,10,50,20 versus
        // 10,40,20,50.
        if ("1.3.0".equals(capabilities.getVersion()) && srs.equals(SRS.EPSG4326)) {
            urlBuilder.append(br.y).append(",").append(tl.x).append(",").append(tl.y).append(",").append(br.x);
        } else {
            urlBuilder.append(tl.x).append(",").append(br.y).append(",").append(br.x).append(",").append(tl.y);
        }
        if ("1.3.0".equals(capabilities.getVersion())) {
            urlBuilder.append("&CRS=").append(srs.toString());
        } else {
            urlBuilder.append("&SRS=").append(srs.toString());
        }
        urlBuilder.append("&HEIGHT=" + height);
        urlBuilder.append("&WIDTH=" + width);

        if (identifyFeaturePixelPoint != null) {
            String x = "&X";
            String y = "&Y";
            if ("1.3.0".equals(capabilities.getVersion())) {
                x = "&I";
                y = "&J";
            }
            urlBuilder.append("&INFO_FORMAT=" + capabilities.getBestInfoFormat());
            urlBuilder.append(x + "=" + identifyFeaturePixelPoint.getX());
            urlBuilder.append(y + "=" + identifyFeaturePixelPoint.getY());
        }

        return urlBuilder.toString();
    }

    /**
     * Falls back to PNG when the capabilities name no preferred image format.
     */
    private String getBestImageFormat() {
        return capabilities.getBestImageFormat() != null ? capabilities.getBestImageFormat() : "image/png";
    }

    /**
     * Builds the request up to the layer list: endpoint, a query separator, format with a
     * transparent background, version, request type, then LAYERS and STYLES as parallel comma
     * lists. It also sets paint's alpha, so each new request resyncs the drawing alpha.
     */
    private String generate3dpsViewBaseUrl(Point identifyFeaturePixelPoint, Boolean usingWMSMerge) {
        StringBuilder urlBuilder = new StringBuilder();

        String getMapUrl = capabilities.getGetMapUrl().trim();
        paint.setAlpha(getAlpha(null));
        if (getMapUrl != null) {
            urlBuilder.append(getMapUrl);
            // An endpoint without a query gets "?", and one with a query not already ending in "&"
            // gets "&" before the parameters.
            if (!getMapUrl.contains("?")) {
                urlBuilder.append("?");
            } else if (!getMapUrl.endsWith("&")) {
                urlBuilder.append("&");
            }
            urlBuilder.append("FORMAT=" + getBestImageFormat() + "&SERVICE=WMS&TRANSPARENT=true");
            urlBuilder.append("&VERSION=" + capabilities.getVersion());
            urlBuilder.append("&REQUEST=" + (identifyFeaturePixelPoint == null ? "GetMap" : "GetFeatureInfo"));
            StringBuilder layersBuilder = new StringBuilder();
            StringBuilder stylesBuilder = new StringBuilder();
            boolean first = true;
            for (PS3DLayer wmsLayer : layers) {
                // Unless usingWMSMerge is set, layers that do not list the current map CRS are
                // left out of the request.
                if (usingWMSMerge || wmsLayer.supportsCrs(mapViewSrs)) {
                    if (!first) {
                        layersBuilder.append(",");
                        stylesBuilder.append(",");

                    }
                    layersBuilder.append(wmsLayer.getName());
                    // Picks the style whose identifier is "default", ignoring case, or else the
                    // first style; a layer with no styles adds an empty STYLES entry so entries
                    // stay aligned, e.g. layers A (no styles) and B give STYLES=,followed by B's
                    // style text.
                    if (wmsLayer.getStyles() != null && wmsLayer.getStyles().size() > 0) {
                        boolean handled = false;
                        for (OverallStyle style : wmsLayer.getStyles()) {
                            if (style.getIdentifier().equalsIgnoreCase("default")) {
                                stylesBuilder.append(style);
                                handled = true;
                                break;
                            }
                        }
                        if (handled == false) {
                            stylesBuilder.append(wmsLayer.getStyles().get(0));
                        }
                    }
                    first = false;
                }
            }

            urlBuilder.append("&LAYERS=").append(layersBuilder);
            urlBuilder.append("&STYLES=").append(stylesBuilder);
            if (identifyFeaturePixelPoint != null) {
                // A feature-info request queries the same layers it draws.
                urlBuilder.append("&QUERY_LAYERS=").append(layersBuilder);
            }
        }

        return urlBuilder.toString();
    }

    /**
     * Same as the single-overlay base URL, but walks every overlay's layers in list order,
     * filtering by this overlay's current map CRS.
     */
    private String generate3dpsViewBaseUrl(Point identifyFeaturePixelPoint, Boolean usingWMSMerge, List<PS3DOverlay> overlays) {
        StringBuilder urlBuilder = new StringBuilder();
        String getMapUrl = capabilities.getGetMapUrl().trim();
        paint.setAlpha(getAlpha(null));
        if (getMapUrl != null) {

            urlBuilder.append(getMapUrl);
            if (!getMapUrl.contains("?")) {
                urlBuilder.append("?");
            } else if (!getMapUrl.endsWith("&")) {
                urlBuilder.append("&");
            }
            urlBuilder.append("FORMAT=" + getBestImageFormat() + "&SERVICE=WMS&TRANSPARENT=true");
            urlBuilder.append("&VERSION=" + capabilities.getVersion());
            urlBuilder.append("&REQUEST=" + (identifyFeaturePixelPoint == null ? "GetMap" : "GetFeatureInfo"));

            StringBuilder layersBuilder = new StringBuilder();
            StringBuilder stylesBuilder = new StringBuilder();
            boolean first = true;

            for (PS3DOverlay o : overlays) {
                for (PS3DLayer wmsLayer : o.layers) {
                    if (usingWMSMerge || wmsLayer.supportsCrs(mapViewSrs)) {
                        if (!first) {
                            layersBuilder.append(",");
                            stylesBuilder.append(",");

                        }
                        layersBuilder.append(wmsLayer.getName());
                        if (wmsLayer.getStyles() != null && wmsLayer.getStyles().size() > 0) {
                            boolean handled = false;
                            for (OverallStyle style : wmsLayer.getStyles()) {
                                if (style.getIdentifier().equalsIgnoreCase("default")) {
                                    stylesBuilder.append(style);
                                    handled = true;
                                    break;
                                }
                            }
                            if (handled == false) {
                                stylesBuilder.append(wmsLayer.getStyles().get(0));
                            }
                        }
                        first = false;
                    }
                }
            }
            urlBuilder.append("&LAYERS=").append(layersBuilder);
            urlBuilder.append("&STYLES=").append(stylesBuilder);
            if (identifyFeaturePixelPoint != null) {
                urlBuilder.append("&QUERY_LAYERS=").append(layersBuilder);
            }
        }

        return urlBuilder.toString();
    }

    @ScriptCallable
    @Override
    public boolean isDynamicSupported() {
        return false;
    }

    @ScriptCallable
    @Override
    public void setEnabled(Boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Refresh settings are stored and read back only; no shown code schedules refreshes from them.
     */
    @ScriptCallable
    @Override
    public void setRefreshEnabled(Boolean enabled) {
        refreshEnabled = enabled;
    }

    @ScriptCallable
    @Override
    public Boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    @ScriptCallable
    @Override
    public void setRefreshRateSeconds(Integer seconds) {
        refreshRateSeconds = seconds;
    }

    @ScriptCallable
    @Override
    public Integer getRefreshRateSeconds() {
        return refreshRateSeconds;
    }

    @Override
    public boolean isGetFeatureSupported() {
        return false;
    }

    /**
     * Uses the size and bounds of the image as downloaded, not the current view, so a screen pixel
     * refers to that image; at least one image must have been downloaded, because imageTile is
     * null until then.
     */
    @ScriptCallable
    @Override
    public String generateGetFeatureInfoUrl(Point point) {
        ImageTile imageTile = null;
        synchronized (readyImageLock) {
            imageTile = readyImageTile;
        }
        int width = imageTile.getImage().getWidth();
        int height = imageTile.getImage().getHeight();
        Envelope bounds = imageTile.getBounds();
        PointD tl = new PointD(bounds.minX, bounds.maxY);
        PointD br = new PointD(bounds.maxX, bounds.minY);
        return generateGetFeatureInfoUrl(width, height, tl, br, bounds.getSrs(), point);

    }

    private String generateGetFeatureInfoUrl(int width, int height, PointD tl, PointD br, SRS srs, Point identifyFeaturePixelPoint) {
        return null;
    }

    /**
     * Replaces the selection with this one name and returns whether any loaded layer has it; if
     * capabilities are not loaded yet it returns false, but the name is kept so setCapabilities
     * applies it later.
     */
    @ScriptCallable
    @Override
    public boolean enableLayerWithId(String enabledLayerName) {
        boolean ret = false;
        layers.clear();
        enabledLayerIds.clear();
        enabledLayerIds.add(enabledLayerName);
        if (capabilities != null) {
            for (PS3DLayer layer : capabilities.getLayers()) {
                if (enabledLayerName.equals(layer.getName())) {
                    layers.add(layer);
                    ret = true;
                }
            }
        }
        return ret;
    }

   /**
    * Appends a name to the selection, but clears layers first, so afterwards layers holds only
    * layers with this name while enabledLayerIds keeps every name; all names are applied together
    * only when setCapabilities runs.
    */
   @ScriptCallable
    public boolean addEnabledLayerWithId(String enabledLayerName) {
        boolean ret = false;
        layers.clear();
        enabledLayerIds.add(enabledLayerName);
        if (capabilities != null) {
            for (PS3DLayer layer : capabilities.getLayers()) {
                if (enabledLayerName.equals(layer.getName())) {
                    layers.add(layer);
                    ret= true;
                }
            }
        }
        return ret;
    }
    
    /**
     * Keeps paint's alpha equal to the new overlay alpha so the cached image is drawn with it
     * right away.
     */
    @ScriptCallable
    @Override
    public void setAlphaPercent(Integer alphaPercent) {
        super.setAlphaPercent(alphaPercent);
        paint.setAlpha(getAlpha(null));
    }

    /**
     * Prefers the URL the overlay was created or configured with, then the capabilities'
     * GetCapabilities URL, then their capabilities URL; null when none is known.
     */
    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        if (capabilitiesUrl != null) {
            return capabilitiesUrl;
        }
        if (capabilities != null) {
            return capabilities.getGetCapabilitiesUrl() != null ? capabilities.getGetCapabilitiesUrl() : capabilities.getCapabilitiesUrl();
        }
        return null;
    }

    public void setServiceEndpoint(String capabilitiesUrl) {
        this.capabilitiesUrl = capabilitiesUrl;
    }

    /**
     * A single layer gives its own name; zero or several layers fall back to the overlay title.
     */
    @Override
    @ScriptCallable
    public String getLayerName() {
        if (layers != null && layers.size() == 1) {
            return layers.get(0).getName();
        }
        return getOverlayTitle();
    }

    public Collection<PS3DLayer> getLayers() {
        return layers;
    }

    /**
     * Merges the bounds of all layers that have them by calling include on the first non-null
     * envelope; returns null when no layer has bounds.
     */
    @Override
    @ScriptCallable
    public Envelope getBounds() {
        Envelope env = null;
        for (PS3DLayer layer : getLayers()) {
            if (layer.getBounds() != null) {
                if (env == null) {
                    env = layer.getBounds();
                } else {
                    env.include(layer.getBounds());
                }
            }
        }
        return env;
    }

    /**
     * Union of all layers' CRSs in first-seen order, with duplicates removed by the LinkedHashSet.
     */
    @Override
    @ScriptCallable
    public List<SRS> getSupportedSrsList() {
        Set<SRS> srsSet = new LinkedHashSet();
        for (PS3DLayer ps3dLayer : layers) {
            if (ps3dLayer.getAvailableCRS() != null) {
                srsSet.addAll(ps3dLayer.getAvailableCRS());
            }
        }
        return new ArrayList<SRS>(srsSet);
    }

    @Override
    @ScriptCallable
    public Image getIcon() {
        return new Image(new Resource("ps3d.png"));
    }

    @Override
    public List<DisplayableFeature> locateFeatures(PointD pointD, MapView mapView) {
        List<DisplayableFeature> features = new LinkedList<DisplayableFeature>();
        synchronized (readyImageLock) {
        }
        return features;
    }

    /**
     * A hit means at least one feature was located at the point; a null result counts as no hit.
     */
    @Override
    public boolean detectHit(PointD pointD, MapView mapView) {
        List<DisplayableFeature> tappedFeatures = locateFeatures(pointD, mapView);
        if (tappedFeatures != null && tappedFeatures.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getFeatureName() {
        return "3DPS Feature";
    }

    @Override
    public boolean locateFeaturesOnDown() {
        return false;
    }

    @Override
    public int getDelayMillis() {
        return 500;
    }

    /**
     * Returns the feature UUID of the first selected name that matches a capabilities layer's
     * identifier rather than its name, falling back to the first drawn layer; capabilities must be
     * loaded and, for the fallback, layers non-empty.
     */
    public String getLayerUUID() {
        for (String layerId : enabledLayerIds) {
            for (PS3DLayer layer : capabilities.getLayers()) {
                if (layerId.equals(layer.getIdentifier())) {
                    return layer.getFeatureUUID();
                }
            }
        }
        return layers.get(0).getFeatureUUID();
    }

    @Override
    public boolean supports3D() {
        return true;
    }

    @Override
    public boolean supports2D() {
        return false;
    }

    /**
     * Returns null when no layer supports EPSG:4326 or EPSG:3857 and no tileset URL is set.
     * Otherwise it wraps the shared 3D layer in a list, creating it on the first call without an
     * image tile provider and linking its enabled state to this overlay's.
     */
    @Override
    public List<Layer> get3DMapLayers(ImageTileProvider imageTileProvider, TiledMapLayer planetBaseMapLayer, boolean fromBottom) {
        if (!supports3DTilingSystem() && tilesetUrl == null) {
            LOG.error(PS3DOverlay.class, "The overlay " + getOverlayTitle() + " does not support 3D map projection systems");
            return null;
        }

        if (this.layer3D == null && imageTileProvider == null) {
            if (this.layer3D == null) {
                //Create a new Cslt3DTilesMapLayer and a Cslt3DPS3DTilesDataset and attach it to the current 3DPSOverlay
                Cslt3DTilesMapLayer layer3D = new Cslt3DTilesMapLayer(new Cslt3DPS3DTilesDataset(getUniqueIdentifier(), getLayerName(), new PS3DTileSetProvider(this)));
                // Overlay alpha is a percentage, so 75 becomes 0.75 here and in the listeners
                // below.
                layer3D.setAlpha(getAlphaPercent() / 100.0);
                layer3D.setEnabled(this.isEnabled());
                this.addEnableListener(new EnableListener() {
                    @Override
                    public void onChange(boolean enabled) {
                        layer3D.setEnabled(enabled);
                    }
                });
                this.layer3D = layer3D;
            }
        }

        List<Layer> layers = new ArrayList<Layer>();
        layers.add(layer3D);

        // Each call registers another alpha listener on top of earlier ones.
        addAlphaListener(new AlphaListener() {
            @Override
            public void onChange(double alpha) {
                layer3D.setAlpha(Double.valueOf(alpha / 100.0).floatValue());
            }
        });

        layer3D.setAlpha(Double.valueOf(getAlphaPercent() / 100.0).floatValue());

        return layers;
    }

    /**
     * True when any layer supports EPSG:4326 or EPSG:3857, the two CRSs accepted for 3D tiling
     * here.
     */
    public boolean supports3DTilingSystem() {
        if (layers != null) {
            for (PS3DLayer layer : layers) {
                if (layer.supportsCrs(SRS.EPSG4326) || layer.supportsCrs(SRS.EPSG3857)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when at least one layer lists the given CRS; false when layers is empty.
     */
    public boolean supportsCrs(SRS tilingSRS) {
        for (PS3DLayer layer : layers) {
            if (layer.supportsCrs(tilingSRS)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<DisplayableFeature> locateFeatures(Envelope envelope, MapView mapView) {
        return null;
    }

    /**
     * Builds a 3DPS GetScene URL from the first GetScene endpoint, taking the first LOD selection,
     * spatial selection, background and overall style offered, then this overlay's layers, styles
     * and LODs. Each value is URL-encoded as UTF-8, e.g. text/xml becomes text%2Fxml. Returns null
     * when there is no endpoint or no layer.
     */
    public String getSceneRequest(Geodetic3d lowerCorner, Geodetic3d upperCorner, List<String> lods) {
        if (capabilities.getGetSceneUrls().isEmpty() || getLayers().isEmpty()) {
            LOG.error(PS3DOverlay.class, "Unable to create scene request : No Scene URL's endpoints specified");
            return null;
        }

        String endpoint = capabilities.getGetSceneUrls().get(0);
        // Adds "?" only when the endpoint does not already end with one.
        if (!endpoint.endsWith("?")) {
            endpoint += "?";
        }

        try {
            endpoint += "service=3DPS&request=GetScene&version=1.0&exceptions=" + URLEncoder.encode("text/xml", "UTF-8");

            if (!capabilities.getPortrayalCapabilities().getAvailableLODSelection().isEmpty()) {
                endpoint += "&lodSelection=" + URLEncoder.encode(capabilities.getPortrayalCapabilities().getAvailableLODSelection().get(0), "UTF-8");
            }
            if (!capabilities.getPortrayalCapabilities().getAvailableSpatialSelection().isEmpty()) {
                endpoint += "&spatialSelection=" + URLEncoder.encode(capabilities.getPortrayalCapabilities().getAvailableSpatialSelection().get(0), "UTF-8");
            }

            if (!capabilities.getPortrayalCapabilities().getBackgrounds().isEmpty()) {
                endpoint += "&background=" + URLEncoder.encode(capabilities.getPortrayalCapabilities().getBackgrounds().get(0), "UTF-8");
            }
            if (getOverallStyle() != null) {
                endpoint += "&overallStyles=" + URLEncoder.encode(getOverallStyle(), "UTF-8");
            }

            if (getCurrentDeliveryOptionIdentifier() != null) {
                endpoint += "&deliveryOptions=" + URLEncoder.encode(getCurrentDeliveryOptionIdentifier(), "UTF-8");
            }

            if (getCurrentDeliveryOptionFormat() != null) {
                endpoint += "&format=" + URLEncoder.encode(getCurrentDeliveryOptionFormat(), "UTF-8");
            }

            String availableCRS = "EPSG:4326";

            List<String> layers = new ArrayList<String>();
            List<String> styles = new ArrayList<String>();
            // A caller-supplied LOD list is used as given; with null, each layer's current LOD is
            // collected in layer order.
            boolean addLODs = lods == null;
            if (addLODs) {
                lods = new ArrayList<String>();
            }

            for (PS3DLayer layer : getLayers()) {
                if (availableCRS == null) {
                    if (!layer.getAvailableCRS().isEmpty()) {
                        availableCRS = layer.getAvailableCRS().get(0).getDisplayString();
                    }
                }
                layers.add(layer.getIdentifier());
                styles.add(layer.getCurrentStyleIdentifier());
                if (addLODs) {
                    lods.add(layer.getCurrentLOD());
                }
            }

            endpoint += "&crs=" + URLEncoder.encode(availableCRS, "UTF-8");
            // Each list is joined and then encoded as a single value, so any separator characters
            // in it are percent-encoded too.
            endpoint += "&layers=" + URLEncoder.encode(StringUtils.asCommaSeperatedList(layers), "UTF-8");

            if (!styles.isEmpty()) {
                endpoint += "&styles=" + URLEncoder.encode(StringUtils.asCommaSeperatedList(styles), "UTF-8");
            }

            if (lods != null && !lods.isEmpty()) {
                endpoint += "&lods=" + URLEncoder.encode(StringUtils.asCommaSeperatedList(lods), "UTF-8");
            }

            // The bounding box is added only when both corners are given.
            if (lowerCorner != null && upperCorner != null) {
                endpoint += "&boundingBox=" + URLEncoder.encode(getBoundingBoxString(lowerCorner, upperCorner), "UTF-8");
            }

        } catch (UnsupportedEncodingException ex) {
            LOG.error(PS3DOverlay.class, "Unable to create scene request.", ex);
            return null;
        }
        return endpoint;
    }

    /**
     * The delivery option identifier of the first layer, or null if it has none.
     */
    private String getCurrentDeliveryOptionIdentifier() {
        return layers.get(0).getCurrentDeliveryOption();
    }

    /**
     * Identifier of the first overall style the service offers, or null when it lists none.
     */
    private String getOverallStyle() {
        PortrayalCapabilities pCapabilities = capabilities.getPortrayalCapabilities();

        if (pCapabilities.getOveralStyles() == null || pCapabilities.getOveralStyles().isEmpty()) {
            return null;
        }

        return pCapabilities.getOveralStyles().get(0).getIdentifier();
    }

    private String getBoundingBoxString(Geodetic3d lowerCorner, Geodetic3d upperCorner) {
        return null;
    }

    /**
     * The LOD and style accessors below act on the first layer only and need layers to be
     * non-empty.
     */
    @ScriptCallable
    public String getCurrentLOD() {
        return layers.get(0).getCurrentLOD();
    }

    @ScriptCallable
    public void setCurrentLOD(String currentLOD) {
        layers.get(0).setCurrentLOD(currentLOD);
    }

    @ScriptCallable
    public String getCurrentStyle() {
        return layers.get(0).getCurrentStyle();
    }

    @ScriptCallable
    public void setCurrentStyle(String style) {
        layers.get(0).setCurrentStyle(style);
    }

    /**
     * Maps the first layer's delivery option identifier to its display title, ignoring case; if
     * none is set or no option matches, the raw identifier, possibly null, is returned.
     */
    @ScriptCallable
    public String getCurrentDeliveryOption() {
        if (layers.get(0).getCurrentDeliveryOption() != null) {
            for (DeliveryOption deliveryOptions : capabilities.getPortrayalCapabilities().getDeliveryOptions()) {
                if (deliveryOptions.getIdentifier().equalsIgnoreCase(layers.get(0).getCurrentDeliveryOption())) {
                    return deliveryOptions.getTitle();
                }
            }
        }
        return layers.get(0).getCurrentDeliveryOption();
    }

    /**
     * Takes a display title; a title matching no option, ignoring case, changes nothing. A
     * different identifier clears the cached format so the next read picks one that fits the new
     * option.
     */
    @ScriptCallable
    public void setCurrentDeliveryOption(String currentDeliveryOption) {
        for (DeliveryOption deliveryOptions : capabilities.getPortrayalCapabilities().getDeliveryOptions()) {
            if (currentDeliveryOption.equalsIgnoreCase(deliveryOptions.getTitle())) {
                if (!layers.get(0).getCurrentDeliveryOption().equalsIgnoreCase(deliveryOptions.getIdentifier())) {
                    this.setCurrentDeliveryOptionFormat(null); // force to choose new format that matches delivery option
                }
                layers.get(0).setCurrentDeliveryOption(deliveryOptions.getIdentifier());
            }
        }
    }

    /**
     * Picks a format once and caches it: the MIME types come from the current delivery option, or
     * from the first option when none matches. A JSON type is preferred; otherwise the first MIME
     * type of the first delivery option is used.
     */
    @ScriptCallable
    public String getCurrentDeliveryOptionFormat() {
        if (this.currentDeliveryOptionFormat == null) {
            List<String> mimeTypes = capabilities.getPortrayalCapabilities().getDeliveryOptions().get(0).getMimeTypes();

            if (layers.get(0).getCurrentDeliveryOption() != null) {
                for (DeliveryOption deliveryOptions : capabilities.getPortrayalCapabilities().getDeliveryOptions()) {
                    if (deliveryOptions.getIdentifier().equalsIgnoreCase(layers.get(0).getCurrentDeliveryOption())) {
                        mimeTypes = deliveryOptions.getMimeTypes();
                    }
                }
            }

            for (String mimeType : mimeTypes) {
                if (MimeType.json.getContentType().equalsIgnoreCase(mimeType)) {
                    currentDeliveryOptionFormat = mimeType;
                    return currentDeliveryOptionFormat;
                }
            }
            currentDeliveryOptionFormat = capabilities.getPortrayalCapabilities().getDeliveryOptions().get(0).getMimeTypes().get(0);
        }
        return currentDeliveryOptionFormat;
    }

    /**
     * Translates the first layer's delivery option identifiers into titles, keeping the layer's
     * order; identifiers with no matching option are skipped.
     */
    @ScriptCallable
    public List<String> getDeliveryOptions() {
        List<String> deliveryOptions = new ArrayList<String>();
        for (String deliveryOption : layers.get(0).getDeliveryOptions()) {
            for (DeliveryOption deliveryO : capabilities.getPortrayalCapabilities().getDeliveryOptions()) {
                if (deliveryOption.equalsIgnoreCase(deliveryO.getIdentifier())) {
                    deliveryOptions.add(deliveryO.getTitle());
                }
            }
        }
        return deliveryOptions;
    }

    @ScriptCallable
    public Set<String> getDeliveryOptionFormats() {
        return capabilities.getImageFormats();
    }

    @ScriptCallable
    public List<String> getStyles() {
        return layers.get(0).getStylesNames();
    }

    @ScriptCallable
    public List<String> getAvailableLODs() {
        return layers.get(0).getAvailableLODs();
    }

    /**
     * Passing null clears the cache so getCurrentDeliveryOptionFormat chooses again on its next
     * call.
     */
    @ScriptCallable
    public void setCurrentDeliveryOptionFormat(String currentDeliveryOptionFormat) {
        this.currentDeliveryOptionFormat = currentDeliveryOptionFormat;
    }

}
