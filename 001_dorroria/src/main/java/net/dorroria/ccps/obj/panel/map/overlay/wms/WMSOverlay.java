/*
 * Shows a WMS service's map as a single image fitted to the current view. When the view changes or
 * a timed refresh fires, a draw builds a GetMap URL for the visible extent, either to the service
 * directly or to a merge service on BasicCredentials.HARDCODED_HOST, and queues an
 * ImageTileFetcher on a lazily created executor. The fetcher downloads the bitmap and, where
 * supported, an HTML image map, publishes both as readyImageTile and readyImageMap under
 * readyImageLock, and invalidates the map. Every draw paints whatever tile was last published,
 * stretched to that tile's bounds. Taps are resolved either by hit-testing image-map areas against
 * that tile or by building GetFeatureInfo URLs from its bounds, and the same capabilities also
 * feed a tiled 3D layer built on WmsImageTileProvider.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wms;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.gdx.tesselators.GeoPackageElevationTessellator;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.transform.QuadToQuadTransformation;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.DelayedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.DynamicOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.FormatOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.GetFeatureOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ImageMap;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.MergeableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.StyleableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.listener.AlphaListener;
import net.dorroria.ccps.parser.panel.map.overlay.ImageMapParser;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.imagery.wms.WmsImageTileProvider;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.projections.ProjectionFactory;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.WebMercatorTilingSystem;

/**
 * The selected layers are the capability layers whose names appear in enabledLayerIds, or all of
 * them when that list is empty. Drawing, URL building, identification and the 3D layer all work
 * from that selection.
 */
public class WMSOverlay extends BasemapOverlay implements DynamicOverlay, GetFeatureOverlay, IdentifiableOverlay, DelayedOverlay, MergeableOverlay, StyleableOverlay, FormatOverlay {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Shared by all instances. When true, transparency is applied locally through paint. When
	 * false, alpha percentages go to the merge service as ALPHAS and setAlphaPercent keeps paint
	 * fully opaque.
	 */
	public static boolean dynamicAlphas = true;
	/**
	 * In generateWMSMergeUrl, if this flag, mergeLayers or !dynamicAlphas holds, each overlay is
	 * sent as its own encoded base URL. Otherwise one base URL lists every overlay's layers.
	 */
	public static boolean allowVariedEndpoints = false;
	public static boolean mergeLayers = true;

	private Paint paint;
	private CCPSThreadPoolExecutor threadPoolExecutor;
	private WMSCapabilities capabilities;
	/**
	 * Layers actually requested. When it is empty, getShouldDraw is false and no draw or fetch
	 * happens.
	 */
	private final LinkedList<WMSLayer> layers;
	/**
	 * Layer names used to filter the capabilities in setCapabilities and the enable methods. An
	 * empty list means all layers are taken.
	 */
	protected final LinkedList<String> enabledLayerIds;

	private boolean refreshEnabled;
	private int refreshRateSeconds;

	/**
	 * Captured on every draw and used by the fetcher and the refresh task. It stays null until the
	 * first draw, so invalidateMap does nothing before then.
	 */
	protected MapViewInvalidator mapViewInvalidator;
	/**
	 * SRS of the last drawn viewport. Without a merge service, generateWmsBaseUrl uses it to leave
	 * out layers that do not support it.
	 */
	protected SRS mapViewSrs;

	/**
	 * Together with lastScale and lastCenter, this is the view state compared by
	 * hasMapViewChanged. Zero and null values force the next draw to refetch.
	 */
	private int lastWidth;
	private double lastScale;
	private PointD lastCenter;

	// Guards readyImageTile and readyImageMap
	private Object readyImageLock = new Object();
	/**
	 * Last tile downloaded successfully. Drawing, feature lookup and GetFeatureInfo read it while
	 * holding readyImageLock.
	 */
	protected ImageTile readyImageTile;
	protected ImageMap readyImageMap;

	// Prevents memory churning.
	private final PointD tlCrs = new PointD();
	private final PointD brCrs = new PointD();
	private final Point tlPixel = GraphicsFactory.createPoint();
	private final Point brPixel = GraphicsFactory.createPoint();
	private final Rect srcRect = GraphicsFactory.createRect();
	private final Rect dstRect = GraphicsFactory.createRect();
	/**
	 * tlPixelBounds is never set, so it stays at the canvas origin. brPixelBounds is set to the
	 * canvas size before each conversion to CRS coordinates.
	 */
	protected final Point tlPixelBounds = GraphicsFactory.createPoint();
	protected final Point brPixelBounds = GraphicsFactory.createPoint();
	protected final PointD tlCrsBounds = new PointD();
	protected final PointD brCrsBounds = new PointD();

	private String capabilitiesUrl;

	/**
	 * Set by the repeating refresh task so that the next drawCacheable refetches even when the
	 * view has not moved. It is cleared before the new fetch is queued.
	 */
	protected boolean dynamicRefreshRequired;

	/**
	 * Created or adopted once in get3DMapLayers. After wmsProvider exists, setEnabled toggles the
	 * layer on the provider instead of on this 3D layer.
	 */
	private TiledMapLayer layer3D;

	private WmsImageTileProvider wmsProvider;

	/**
	 * Bitmap filtering is on so a downscaled server image is smoothed when stretched back to
	 * screen size, while dither and anti-aliasing are off.
	 */
	public WMSOverlay() {
		paint = GraphicsFactory.createPaint();
		paint.setDither(false);
		paint.setAntiAlias(false);
		paint.setFilterBitmap(true);
		layers = new LinkedList<WMSLayer>();
		enabledLayerIds = new LinkedList<>();
		this.dynamicRefreshRequired = false;
	}

	/**
	 * Capabilities are fetched on a new thread. Until that finishes, capabilities is null and
	 * layers is empty, so draws return NOT_DRAWN. A failure is logged with an alert and leaves the
	 * overlay empty.
	 */
	public WMSOverlay(final String capabilitiesUrl) {
		this();
		this.capabilitiesUrl = capabilitiesUrl;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					setCapabilities(WMSCapabilitiesFetcher.fetchWMSCapabilities(capabilitiesUrl));
					// Redraws now that layers exist. This does nothing if the overlay has never
					// been drawn, because no invalidator is set yet.
					invalidateMap();
				} catch (Exception e) {
					LOG.errorShowAlert(WMSOverlay.class, "Error occured fetching WMSCapabilities:", e);
				}
			}
		}).start();
	}

	/**
	 * Capabilities are applied immediately, so layers is filled before the first draw.
	 */
	public WMSOverlay(WMSCapabilities capabilities) {
		this();
		setCapabilities(capabilities);
	}

	/**
	 * Locks readyImageLock first and then this. A null executor then works as a removal marker: a
	 * running fetcher checks for it before publishing or re-queueing, so a download that finishes
	 * after cleanup is discarded. The view state is reset so a later draw starts with a fresh
	 * fetch.
	 */
	@Override
	public void cleanup() {
		super.cleanup();
		synchronized (readyImageLock) {
			synchronized (this) {
				if (threadPoolExecutor != null) {
					threadPoolExecutor.shutdown();
					threadPoolExecutor = null;
					readyImageTile = null;
					readyImageMap = null;
					lastWidth = 0;
					lastScale = 0.0;
					lastCenter = null;
				}
			}
		}
	}

	/**
	 * Clears the remembered view so the next hasMapViewChanged returns true, because a null
	 * lastCenter never equals the current center.
	 */
	protected void invalidateViewport() {
		lastWidth = 0;
		lastScale = 0.0;
		lastCenter = null;
	}

	/**
	 * Paints only the last published tile and never starts a fetch.
	 */
	@Override
	public RenderStatus drawCached(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when,
			DeferredFeatureResponse deferred) {
		if (!getShouldDraw()) {
			return RenderStatus.NOT_DRAWN;
		}
		return drawCachedImage(canvas, mapViewInvalidator, when, deferred);
	}

	/**
	 * The tile's corners (minX,maxY) and (maxX,minY) are converted to screen pixels and the bitmap
	 * is drawn stretched into that rectangle, so a tile fetched for an older view lands in the
	 * right place after a pan or zoom. The method returns DRAWN even when no tile exists yet. The
	 * lock stops the fetcher from swapping the tile during the draw.
	 */
	protected RenderStatus drawCachedImage(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferred) {

		Canvas paintCanvas = canvas.getCanvas();
		this.mapViewInvalidator = mapViewInvalidator;
		MapViewport mapViewport = canvas.getMapViewport();
		mapViewSrs = mapViewport.getSrs();

		synchronized (readyImageLock) {
			if (readyImageTile != null) {

				Envelope bounds = readyImageTile.getBounds();

				// Transform the image into pixel coordinates.
				tlCrs.x = bounds.minX;
				tlCrs.y = bounds.maxY;
				brCrs.x = bounds.maxX;
				brCrs.y = bounds.minY;

				mapViewport.toPixels(tlCrs, tlPixel);
				mapViewport.toPixels(brCrs, brPixel);

				srcRect.set(srcRect.left(), srcRect.top(), readyImageTile.getImage().getWidth(), readyImageTile.getImage().getHeight());
				dstRect.set(tlPixel.getX(), tlPixel.getY(), brPixel.getX(), brPixel.getY());

				paintCanvas.drawBitmap(readyImageTile.getImage(), srcRect, dstRect, paint);

			}
		}
		return RenderStatus.DRAWN;
	}

	/**
	 * On a view change or a pending refresh, a tile covering the whole canvas is queued for
	 * fetching. The old tile is then drawn, so the previous image stays visible until the new one
	 * is published.
	 */
	@Override
	public RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferred, boolean synchronous) {
		if (!getShouldDraw()) {
			return RenderStatus.NOT_DRAWN;
		}
		Canvas paintCanvas = canvas.getCanvas();
		this.mapViewInvalidator = mapViewInvalidator;
		MapViewport mapViewport = canvas.getMapViewport();
		mapViewSrs = mapViewport.getSrs();

		if (hasMapViewChanged(canvas) || dynamicRefreshRequired) {
			dynamicRefreshRequired = false;
			final ImageTile currentImageTile;
			try {
				currentImageTile = getCurrentImageTile(mapViewport, paintCanvas.getWidth(), paintCanvas.getHeight());
			} catch (UnsupportedEncodingException e1) {
				LOG.error(WMSOverlay.class, e1.getMessage(), e1);
				return RenderStatus.NOT_DRAWN;
			}
			synchronized (this) {
				try {
					ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
					// Dropping queued requests and pending retries means at most one newer request
					// waits behind the download in progress. For example, five quick pans leave
					// only the last request queued.
					theExecutor.getQueue().clear();
					theExecutor.execute(new ImageTileFetcher(currentImageTile));
				} catch (RejectedExecutionException e) {
					// Executor is shutdown
					LOG.warn(WMSOverlay.class, "Failed to execute image fetcher, layer must be removed (Executor is shutdown).");
					return RenderStatus.NOT_DRAWN;
				}
			}
		}

		return drawCached(canvas, mapViewInvalidator, when, deferred);
	}

	/**
	 * Same as the single-overlay version, except that one URL covers the given overlays, usually
	 * through the merge service. Entries that are not WMSOverlay are logged and skipped.
	 */
	@Override
	public RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferred, boolean synchronous,
									  List<Overlay> overlays) {
		if (!getShouldDraw()) {
			return RenderStatus.NOT_DRAWN;
		}
		Canvas paintCanvas = canvas.getCanvas();
		List<WMSOverlay> overlaysToDraw = getWMSOverlays(overlays);
		this.mapViewInvalidator = mapViewInvalidator;
		MapViewport mapViewport = canvas.getMapViewport();
		mapViewSrs = mapViewport.getSrs();

		if (hasMapViewChanged(canvas) || dynamicRefreshRequired) {
			dynamicRefreshRequired = false;
			final ImageTile currentImageTile;
			try {
				currentImageTile = getCurrentImageTile(mapViewport, paintCanvas.getWidth(), paintCanvas.getHeight(), overlaysToDraw);
			} catch (UnsupportedEncodingException e1) {
				LOG.error(WMSOverlay.class, e1.getMessage(), e1);
				return RenderStatus.NOT_DRAWN;
			}
			synchronized (this) {
				try {
					ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
					theExecutor.getQueue().clear();
					theExecutor.execute(new ImageTileFetcher(currentImageTile));
				} catch (RejectedExecutionException e) {
					// Executor is shutdown
					LOG.warn(WMSOverlay.class, "Failed to execute image fetcher, layer must be removed (Executor is shutdown).");
					return RenderStatus.NOT_DRAWN;
				}
			}
		}

		return drawCached(canvas, mapViewInvalidator, when, deferred);
	}

	protected boolean getShouldDraw() {
		return !layers.isEmpty();
	}

	/**
	 * Keeps the WMSOverlay entries in order and logs each other overlay instead of failing the
	 * whole draw.
	 */
	protected List<WMSOverlay> getWMSOverlays(List<Overlay> overlays) {
		List<WMSOverlay> overlaysToDraw = new ArrayList<>();
		for (Overlay overlay : overlays) {
			if (overlay instanceof WMSOverlay) {
				overlaysToDraw.add((WMSOverlay) overlay);
			} else {
				LOG.error(WMSOverlay.class, "Non WMS layer passed in for rendering.");
			}
		}
		return overlaysToDraw;
	}

	/**
	 * Double-checked creation under this, so a draw after cleanup creates a new executor. It is
	 * named "WMS Fetch Thread" and given a size argument of 1 and an unbounded
	 * LinkedBlockingQueue.
	 */
	protected ThreadPoolExecutor getThreadPoolExecutor() {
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
	 * With no enabled ids, every capability layer is appended. With ids, layers is rebuilt in id
	 * order, and an id matching several layers adds each of them. For example, ids [roads, rivers]
	 * put the roads layers first, and an id with no match adds nothing.
	 */
	private void setCapabilities(WMSCapabilities capabilities) {
		this.capabilities = capabilities;
		if (capabilities != null) {
			if (enabledLayerIds.isEmpty()) {
				layers.addAll(capabilities.getLayers());
			} else {
				layers.clear();
				for (String layerId : enabledLayerIds) {
					for (WMSLayer layer : capabilities.getLayers()) {
						if (layerId.equals(layer.getName())) {
							layers.add(layer);
						}
					}
				}
			}
		}
	}

	/**
	 * Compares canvas width, viewport scale and center, and records them as a side effect, so only
	 * the first call after a change returns true. Height is not compared, and scale uses exact
	 * double equality.
	 */
	protected boolean hasMapViewChanged(MapViewCanvas canvas) {

		int width = canvas.getCanvas().getWidth();
		double scale = canvas.getMapViewport().getScale();
		PointD center = canvas.getMapViewport().getCenter();

		if (width == lastWidth && scale == lastScale && center.equals(lastCenter)) {
			return false;
		}

		lastWidth = width;
		lastScale = scale;
		lastCenter = center;

		return true;
	}

	/**
	 * Used by the fetcher for URLs longer than 2000 characters, with no credentials.
	 */
	protected Bitmap downloadFromPost(String imageUrl) throws HttpClientException, IOException {
		return BitmapDownloader.downloadFromPost(imageUrl, null);
	}

	protected Bitmap download(String imageUrl) throws HttpClientException, IOException {
		return BitmapDownloader.download(imageUrl, null);
	}

	/**
	 * Runs on the executor thread. When NetworkStatus reports offline it returns at once, and the
	 * request is neither retried nor re-queued.
	 */
	public class ImageTileFetcher implements Runnable {
		/**
		 * retries is incremented before the comparison, so the first failure re-queues the fetcher
		 * (1 < 2) and the second logs and gives up (2 < 2 is false): at most two attempts.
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
			NetworkStatus networkStatus = NetworkStatus.getInstance();
			if (networkStatus.isOnline()) {
				// download the map and parse out any links if possible
				try {

					long time = System.currentTimeMillis();

					// URLs over 2000 characters are sent by POST rather than GET.
					if (imageTile.getImageUrl().length() > 2000) {
						imageTile.setImage(downloadFromPost(imageTile.getImageUrl()));
					} else {
						imageTile.setImage(download(imageTile.getImageUrl()));
					}

					time = System.currentTimeMillis();

					ImageMap imageMap = null;

					try {
						if (capabilities != null && capabilities.isImageMapSupported()) {
							// The lazy pattern replaces only the first FORMAT value up to the next
							// '&'. For example, FORMAT=image%2Fpng&SERVICE=WMS becomes
							// FORMAT=text/html&SERVICE=WMS. The image-map request otherwise
							// matches the image request.
							String imageMapUrl = imageTile.getImageUrl().replaceFirst("FORMAT=.*?&","FORMAT=text/html&");
							HttpContent imageMapContent = null;
							if (imageMapUrl.length() > 2000) {
								// Splits at the first '?' so the query string becomes the POST
								// body. Any exception here only leaves imageMap null.
								String[] split = imageMapUrl.split("\\?", 2);
								imageMapContent = HttpClient.doPost(split[0], split[1]);

							} else
								imageMapContent = HttpClient.doGet(imageMapUrl);
							// A response without content is parsed as an empty string.
							imageMap = ImageMapParser
									.parse(imageMapContent.getContent() == null ? "" : imageMapContent.getContent().toString());
						}
					} catch (Exception e) {
						// log that we could not get the imagemap, but
						// it shouldn't block the overlay if we couldn't
						LOG.error(WMSOverlay.class, "Failed to parse image map.", e);
					}

					// Raising an error here sends a missing bitmap down the same retry path as a
					// failed download.
					if (imageTile.getImage() == null) {
						throw new IOException("Image shouldn't be null");
					}
					// Publishes the tile and the image map together, and only while the executor
					// still exists, so a result that arrives after cleanup is dropped.
					synchronized (readyImageLock) {
						synchronized (WMSOverlay.class) {
							if (threadPoolExecutor != null) {
								readyImageTile = imageTile;
								readyImageMap = imageMap;
							}
						}
					}
					// Triggers a redraw so drawCached paints the tile just published.
					invalidateMap();
				} catch (Exception e) {
					// The fetcher re-queues itself straight onto the executor's queue. A later
					// drawCacheable that clears the queue therefore also drops this retry.
					if (++retries < MAX_RETRIES) {
						synchronized (WMSOverlay.this) {
							if (threadPoolExecutor != null) {
								threadPoolExecutor.getQueue().add(this);
							}
						}
					} else {
						LOG.error(WMSOverlay.class, "Failed to retrieve tile " + imageTile);
					}
				}
			}

		}
	}

	private void invalidateMap() {
		if (mapViewInvalidator != null) {
			mapViewInvalidator.invalidateMap();
		}
	}

	/**
	 * Converts the canvas corners (0,0) and (width,height) into CRS coordinates and builds their
	 * min/max envelope. The corners are then clamped to that envelope. For a north-up view, tl
	 * becomes (minX,maxY) and br becomes (maxX,minY). The request URL doubles as the tile id, so
	 * identical views produce identical ids.
	 */
	protected ImageTile getCurrentImageTile(MapViewport viewport, int width, int height) throws UnsupportedEncodingException {

		brPixelBounds.set(width, height);
		PointD p1 = viewport.fromPixels(tlPixelBounds, tlCrsBounds);
		PointD p2 = viewport.fromPixels(brPixelBounds, brCrsBounds);

		double minX = Math.min(p1.x, p2.x);
		double minY = Math.min(p1.y, p2.y);
		double maxX = Math.max(p1.x, p2.x);
		double maxY = Math.max(p1.y, p2.y);

		Envelope bounds = new Envelope(viewport.getSrs(), minX, minY, maxX, maxY);

		PointD tl = new PointD();
		tl.x = Math.max(tlCrsBounds.x, bounds.minX);
		tl.y = Math.min(tlCrsBounds.y, bounds.maxY);

		PointD br = new PointD();
		br.x = Math.min(brCrsBounds.x, bounds.maxX);
		br.y = Math.max(brCrsBounds.y, bounds.minY);

		ImageTile imageTile = new ImageTile();
		imageTile.setImageUrl(generateWMSGetMapUrl(width, height, tl, br, viewport.getSrs()));
		imageTile.setId(imageTile.getImageUrl());
		imageTile.setBounds(new Envelope(viewport.getSrs(), tl.x, br.y, br.x, tl.y));
		imageTile.setTimestamp(System.currentTimeMillis());
		return imageTile;
	}

	/**
	 * Clamps the corners to the projection's valid extent rather than to the view. For example,
	 * with bounds.minX of -180 and a view edge at -200, tl.x becomes -180. The full canvas size is
	 * still requested, and drawCachedImage places the image by the clamped bounds.
	 */
	protected ImageTile getCurrentImageTile(MapViewport viewport, int width, int height, List<WMSOverlay> overlaysToDraw) throws UnsupportedEncodingException {
		brPixelBounds.set(width, height);

		viewport.fromPixels(tlPixelBounds, tlCrsBounds);
		viewport.fromPixels(brPixelBounds, brCrsBounds);

		Envelope bounds = viewport.getSrs().getProjectionInfo().getBounds();

		PointD tl = new PointD();
		tl.x = Math.max(tlCrsBounds.x, bounds.minX);
		tl.y = Math.min(tlCrsBounds.y, bounds.maxY);

		PointD br = new PointD();
		br.x = Math.min(brCrsBounds.x, bounds.maxX);
		br.y = Math.max(brCrsBounds.y, bounds.minY);

		ImageTile imageTile = new ImageTile();
		imageTile.setImageUrl(generateWMSGetMapUrl(width, height, tl, br, viewport.getSrs(), overlaysToDraw));
		imageTile.setId(imageTile.getImageUrl());
		imageTile.setBounds(new Envelope(viewport.getSrs(), tl.x, br.y, br.x, tl.y));
		imageTile.setTimestamp(System.currentTimeMillis());
		return imageTile;
	}

	/**
	 * Converts the pixel size to 96 dpi. For example, a 1080x1920 canvas at 480 dpi gives a scale
	 * of 0.2 and a 216x384 request, which the draw then stretches back. The merge service is used
	 * when image maps are unsupported and a host is configured.
	 */
	public String generateWMSGetMapUrl(int width, int height, PointD ul, PointD lr, SRS srs) throws UnsupportedEncodingException {
		double scale = 96.0 / GraphicsFactory.getDisplayMetrics().densityDpi;
		width = (int) Math.round(width * scale);
		height = (int) Math.round(height * scale);
		if (!capabilities.isImageMapSupported() && BasicCredentials.HARDCODED_HOST != null)
			return generateWMSMergeUrl(width, height, ul, lr, srs, null, null);
		else
			return generateNonWMSMergeUrl(width, height, ul, lr, srs, null, null);
	}

	/**
	 * Copy of the overlay list from the last merged URL. generateWMSGetFeatureInfoUrl reuses it so
	 * a merged identify request lists the same overlays as the merged image.
	 */
	private List<WMSOverlay> ll = null;

	/**
	 * Goes to the merge service only when the capabilities do not support the SRS and a host is
	 * configured. This variant applies no dpi scaling.
	 */
	public String generateWMSGetMapUrl(int width, int height, PointD ul, PointD lr, SRS srs, List<WMSOverlay> overlaysToDraw) throws UnsupportedEncodingException {
		if (capabilities != null && !capabilities.supportsSRS(srs) && BasicCredentials.HARDCODED_HOST != null) {
			ll = new ArrayList<>();
			ll.addAll(overlaysToDraw);
			String s = generateWMSMergeUrl(width, height, ul, lr, srs, null, overlaysToDraw);
			return s;
		}
		String s = generateNonWMSMergeUrl(width, height, ul, lr, srs, null, overlaysToDraw);
		return s;
	}

	/**
	 * Follows the same branching as the single-overlay GetMap. The merge path uses ll, which is
	 * null until a merged URL has been built, in which case only this overlay's layers are listed.
	 */
	public String generateWMSGetFeatureInfoUrl(int width, int height, PointD ul, PointD lr, SRS srs, Point identifyFeaturePixelPoint) throws UnsupportedEncodingException {
		if (!capabilities.isImageMapSupported() && BasicCredentials.HARDCODED_HOST != null) {
			String s = generateWMSMergeUrl(width, height, ul, lr, srs, identifyFeaturePixelPoint, ll);
			return s;
		} else
			return generateNonWMSMergeUrl(width, height, ul, lr, srs, identifyFeaturePixelPoint, null);
	}

	/**
	 * BBOX order depends on the version and SRS. For 1.3.0 with EPSG:4326, ul=(-10,50) and
	 * lr=(10,40) give 40.0,-10.0,50.0,10.0 (latitude first). Otherwise the same corners give
	 * -10.0,40.0,10.0,50.0.
	 */
	private String generateNonWMSMergeUrl(int width, int height, PointD ul, PointD lr, SRS srs, Point identifyFeaturePixelPoint, List<WMSOverlay> overlaysToDraw) throws UnsupportedEncodingException {
		StringBuilder urlBuilder = new StringBuilder(overlaysToDraw == null ? generateWmsBaseUrl(identifyFeaturePixelPoint, false) : generateWmsBaseUrl(identifyFeaturePixelPoint, false, overlaysToDraw));

		urlBuilder.append("&BBOX=");

		if ("1.3.0".equals(capabilities.getVersion()) && srs.equals(SRS.EPSG4326)) {
			urlBuilder.append(lr.y).append(",").append(ul.x).append(",").append(ul.y).append(",").append(lr.x);

		} else {
			urlBuilder.append(ul.x).append(",").append(lr.y).append(",").append(lr.x).append(",").append(ul.y);
		}

		if ("1.3.0".equals(capabilities.getVersion())) {
			urlBuilder.append("&CRS=").append(srs.toString());
		} else {
			urlBuilder.append("&SRS=").append(srs.toString());
		}

		urlBuilder.append("&HEIGHT=" + height);
		urlBuilder.append("&WIDTH=" + width);

		// The pixel parameters and INFO_FORMAT are added only for identify requests.
		if (identifyFeaturePixelPoint != null) {

			String x = "&X", y = "&Y";
			// WMS 1.3.0 names the pixel parameters I and J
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
	 * Builds a relative merge-service path and inserts HARDCODED_HOST's URI in front of it at the
	 * end. The BBOX always uses minX,minY,maxX,maxY order with VERSION=1.1.0. LAYERS carries whole
	 * WMS base URLs, each URL-encoded and separated by commas.
	 */
	private String generateWMSMergeUrl(int width, int height, PointD ul, PointD lr, SRS srs,
									   Point identifyFeaturePixelPoint, List<WMSOverlay> overlaysToDraw) throws UnsupportedEncodingException {
		StringBuilder urlBuilder = new StringBuilder();

		urlBuilder.append("/wes/mapManagerWMSMerge/merge?BBOX=");
		urlBuilder.append(ul.x).append(",").append(lr.y).append(",").append(lr.x).append(",").append(ul.y);
		urlBuilder.append("&EXCEPTIONS=XML&VERSION=1.1.0&FORMAT=" + getBestImageFormat());
		urlBuilder.append("&HEIGHT=" + height);
		urlBuilder.append("&WIDTH=" + width);
		urlBuilder.append("&USECACHE=false");

		urlBuilder.append("&LAYERS=");
		if (overlaysToDraw != null) {
			boolean firstOverlay = true, first = true;
			// In this branch each overlay contributes its own endpoint and layers. In the else
			// branch, one URL built from this overlay's endpoint lists the layers of every
			// overlay.
			if (allowVariedEndpoints || mergeLayers || !dynamicAlphas) {
				for (WMSOverlay overlay : overlaysToDraw) {
					if (!firstOverlay) {
						urlBuilder.append(",");
					}
					firstOverlay = false;
					urlBuilder.append(HTTPRequestHelper.urlEncode(overlay.generateWmsBaseUrl(identifyFeaturePixelPoint, true)));
				}
				if (!dynamicAlphas) {
					urlBuilder.append("&ALPHAS=");
					first = true;
					for (WMSOverlay overlay : overlaysToDraw) {
						if (!first) {
							urlBuilder.append(",");
						}
						first = false;
						// Converts percent to a fraction. For example, an alpha of 75 is sent as
						// 0.75, in the same order as the LAYERS entries.
						urlBuilder.append((overlay.getAlphaPercent()) * 0.01);
					}
				}

			} else {
				urlBuilder.append(HTTPRequestHelper.urlEncode(generateWmsBaseUrl(identifyFeaturePixelPoint, true, overlaysToDraw)));
			}
		}

		// A request for this overlay alone always includes every selected layer, because
		// usingWMSMerge is true.
		if (overlaysToDraw == null) {
			urlBuilder.append(HTTPRequestHelper.urlEncode(generateWmsBaseUrl(identifyFeaturePixelPoint, true)));
			if (!dynamicAlphas) {
				urlBuilder.append("&ALPHAS=" + (getAlphaPercent()) * 0.01);
			}

		}

		urlBuilder.append("&REQUEST=");
		if (identifyFeaturePixelPoint == null) {
			urlBuilder.append("mergeMaps");
		} else {
			urlBuilder.append("getFeatureInfo");
		}

		urlBuilder.append("&SRS=").append(srs.toString());

		if (identifyFeaturePixelPoint != null) {
			urlBuilder.append("&INFO_FORMAT=" + capabilities.getBestInfoFormat());
			urlBuilder.append("&X=" + identifyFeaturePixelPoint.getX());
			urlBuilder.append("&Y=" + identifyFeaturePixelPoint.getY());
		}

		// The host is inserted last so the parameters above can be appended without knowing it.
		return urlBuilder.insert(0, BasicCredentials.HARDCODED_HOST.toURI()).toString();
	}

	/**
	 * Falls back to PNG when the capabilities name no preferred image format.
	 */
	public String getBestImageFormat() {
		return capabilities.getBestImageFormat() != null ? capabilities.getBestImageFormat() : "image/png";
	}

	/**
	 * Starts from the capabilities' GetMap URL. If it has no '?', one is appended. If it has a
	 * query that does not end in '&', a '&' is appended. This keeps the added parameters well
	 * formed.
	 */
	private String generateWmsBaseUrl(Point identifyFeaturePixelPoint, Boolean usingWMSMerge) throws UnsupportedEncodingException {
		StringBuilder urlBuilder = new StringBuilder();

		String getMapUrl = capabilities.getGetMapUrl().trim();

		if (!dynamicAlphas) {
			paint.setAlpha(getAlpha(null));
		}

		if (getMapUrl != null) {
			urlBuilder.append(getMapUrl);
			if (!getMapUrl.contains("?")) {
				urlBuilder.append("?");
			} else {
				if (!getMapUrl.endsWith("&")) {
					urlBuilder.append("&");
				}
			}
			urlBuilder.append("FORMAT=" +
					URLEncoder.encode(getBestImageFormat(), "UTF-8") +
					"&SERVICE=WMS&TRANSPARENT=true");
			urlBuilder.append("&VERSION=" + capabilities.getVersion());

			urlBuilder.append("&REQUEST=" + (identifyFeaturePixelPoint == null ? "GetMap" : "GetFeatureInfo"));

			StringBuilder layersBuilder = new StringBuilder();
			StringBuilder stylesBuilder = new StringBuilder();
			boolean first = true;
			// A layer without styles still takes a comma slot, so STYLES stays aligned with
			// LAYERS. For example, A with styles [Default, x] and B with none give LAYERS=A,B and
			// STYLES=Default, (with the "default" match appended unencoded).
			for (WMSLayer wmsLayer : layers) {
				if (usingWMSMerge || wmsLayer.supportsCrs(mapViewSrs)) {
					if (!first) {
						layersBuilder.append(",");
						stylesBuilder.append(",");
					}

					layersBuilder.append(URLEncoder.encode(wmsLayer.getName(), "UTF-8"));
					if (wmsLayer.getStyles() != null && wmsLayer.getStyles().size() > 0) {
						// prefer a style named "default", otherwise take the
						// first one.
						boolean handled = false;
						for (String style : wmsLayer.getStyles()) {
							if (style.equalsIgnoreCase("default")) {
								stylesBuilder.append(style);
								handled = true;
								break;
							}
						}
						if (!handled) {
							stylesBuilder.append(URLEncoder.encode(wmsLayer.getStyles().get(0), "UTF-8"));
						}
					}
					first = false;
				}

			}
			urlBuilder.append("&LAYERS=").append(layersBuilder);
			urlBuilder.append("&STYLES=").append(stylesBuilder);

			if (identifyFeaturePixelPoint != null) {

				// GetFeatureInfo queries every layer that was requested.
				urlBuilder.append("&QUERY_LAYERS=").append(layersBuilder);
			}
		}

		return urlBuilder.toString();
	}

	/**
	 * Endpoint, version and format come from this overlay. The layers come from each given overlay
	 * in list order, filtered and styled as in the single-overlay version.
	 */
	private String generateWmsBaseUrl(Point identifyFeaturePixelPoint, Boolean usingWMSMerge, List<WMSOverlay> overlays) throws UnsupportedEncodingException {
		StringBuilder urlBuilder = new StringBuilder();

		String getMapUrl = capabilities.getGetMapUrl().trim();

		if (!dynamicAlphas) {
			paint.setAlpha(getAlpha(null));
		}

		if (getMapUrl != null) {
			urlBuilder.append(getMapUrl);
			if (!getMapUrl.contains("?")) {
				urlBuilder.append("?");
			} else {
				if (!getMapUrl.endsWith("&")) {
					urlBuilder.append("&");
				}
			}
			urlBuilder.append("FORMAT=" +
					URLEncoder.encode(getBestImageFormat(), "UTF-8") +
					"&SERVICE=WMS&TRANSPARENT=true");
			urlBuilder.append("&VERSION=" + capabilities.getVersion());

			urlBuilder.append("&REQUEST=" + (identifyFeaturePixelPoint == null ? "GetMap" : "GetFeatureInfo"));

			StringBuilder layersBuilder = new StringBuilder();
			StringBuilder stylesBuilder = new StringBuilder();
			boolean first = true;
			for (WMSOverlay o : overlays)
				for (WMSLayer wmsLayer : o.layers) {
					if (usingWMSMerge || wmsLayer.supportsCrs(mapViewSrs)) {
						if (!first) {
							layersBuilder.append(",");
							stylesBuilder.append(",");
						}

						layersBuilder.append(URLEncoder.encode(wmsLayer.getName(), "UTF-8"));
						if (wmsLayer.getStyles() != null && wmsLayer.getStyles().size() > 0) {
							// prefer a style named "default", otherwise take the
							// first one.
							boolean handled = false;
							for (String style : wmsLayer.getStyles()) {
								if (style.equalsIgnoreCase("default")) {
									stylesBuilder.append(style);
									handled = true;
									break;
								}
							}
							if (!handled) {
								stylesBuilder.append(URLEncoder.encode(wmsLayer.getStyles().get(0), "UTF-8"));
							}
						}
						first = false;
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
		return true;
	}

	/**
	 * Reschedules the refresh task for the new state. With a 3D provider, the first selected layer
	 * and its first style are toggled and the cached 3D tiles are disposed so they reload. This
	 * needs at least one layer with at least one style.
	 */
	@ScriptCallable
	@Override
	public void setEnabled(Boolean enabled) {
		super.setEnabled(enabled);

		handleDynamic();

		if (wmsProvider != null) {
			wmsProvider.enabledLayer(layers.get(0).getIdentifier(), layers.get(0).getStyles().iterator().next(), enabled);
			if (layer3D != null) {
				layer3D.disposeTiles();
			}
		} else if (layer3D != null) {
			layer3D.setEnabled(enabled);
		}
	}

	/**
	 * Changing this starts or stops the refresh task through handleDynamic.
	 */
	@ScriptCallable
	@Override
	public void setRefreshEnabled(Boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
		handleDynamic();
	}

	@ScriptCallable
	@Override
	public Boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	/**
	 * Takes effect at once because the task is recreated with the new period.
	 */
	@ScriptCallable
	@Override
	public void setRefreshRateSeconds(Integer refreshRateSeconds) {
		this.refreshRateSeconds = refreshRateSeconds;
		handleDynamic();
	}

	@ScriptCallable
	@Override
	public Integer getRefreshRateSeconds() {
		return refreshRateSeconds;
	}

	/**
	 * Refresh task currently registered with TaskBoss, removed and replaced by each handleDynamic
	 * call.
	 */
	private RepeatingTask dynamiceRepeatingTask = null;

	/**
	 * Removes any earlier task, then registers a new one only while the overlay is enabled and
	 * refresh is on. Its period is refreshRateSeconds * 1000 ms, so 30 gives 30000. It does not
	 * run in the background.
	 */
	private void handleDynamic() {
		if (dynamiceRepeatingTask != null)
			TaskBoss.getInstance().removeTask(dynamiceRepeatingTask);
		if (isEnabled() && isRefreshEnabled()) {
			dynamiceRepeatingTask = new RepeatingTask("WMS Dynamic Overlay: " + getOverlayTitle(), getRefreshRateSeconds() * 1000) {

				@Override
				public void executeTask() {
					// Forces the next drawCacheable to refetch even though the view is unchanged.
					dynamicRefreshRequired = true;
					mapViewInvalidator.invalidateMap();
				}

				@Override
				public void clear() {
					super.clear();
				}

				@Override
				public boolean runInBackground() {
					return false;
				}

			};
			TaskBoss.getInstance().addTask(dynamiceRepeatingTask);
		}
	}

	/**
	 * True only with capabilities loaded, no image-map support, and at least one queryable
	 * selected layer. Overlays with image maps answer taps through locateFeatures instead.
	 */
	@Override
	public boolean isGetFeatureSupported() {
		if (capabilities != null) {
			if (!capabilities.isImageMapSupported()) {
				for (WMSLayer wmsLayer : layers) {
					if (wmsLayer.getQueryable()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@ScriptCallable
	@Override
	public String generateGetFeatureInfoUrl(Point pixelPoint) {
		ImageTile imageTile = null;
		synchronized (readyImageLock) {
			imageTile = readyImageTile;
		}
		if (imageTile != null) {

			int width = imageTile.getImage().getWidth();
			int height = imageTile.getImage().getHeight();

			Envelope bounds = imageTile.getBounds();

			PointD ul = new PointD(bounds.minX, bounds.maxY);
			PointD lr = new PointD(bounds.maxX, bounds.minY);

			try {
				return generateWMSGetFeatureInfoUrl(width, height, ul, lr, bounds.getSrs(), pixelPoint);
			} catch (UnsupportedEncodingException e) {
				LOG.error(WMSOverlay.class, e.getMessage(), e);
				return null;
			}
		} else {
			// no image fetched yet, build the request from the current map view
			MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();
			MapViewportD viewport = mapView.getViewport();
			Envelope bounds = viewport.getBounds();

			int width = mapView.getWidth(), height = mapView.getHeight();
			PointD ul = new PointD(), lr = new PointD();

			viewport.fromPixels(0, 0, ul);
			viewport.fromPixels(mapView.getWidth(), mapView.getHeight(), lr);

			try {
				return generateWMSGetFeatureInfoUrl(width, height, ul, lr, bounds.getSrs(), pixelPoint);
			} catch (UnsupportedEncodingException e) {
				LOG.error(WMSOverlay.class, e.getMessage(), e);
				return null;
			}
		}
	}

	@ScriptCallable
	@Override
	public boolean enableLayerWithId(String enabledLayerName) {
		boolean ret = false;
		layers.clear();
		enabledLayerIds.clear();
		enabledLayerIds.add(enabledLayerName);
		if (capabilities != null) {
			for (WMSLayer layer : capabilities.getLayers()) {
				if (enabledLayerName.equals(layer.getName())) {
					layers.add(layer);
					ret = true;
				}
			}
		}
		return ret;
	}

	@ScriptCallable
	public boolean addEnabledLayerWithId(String enabledLayerName) {
		boolean ret = false;
		layers.clear();
		enabledLayerIds.add(enabledLayerName);
		if (capabilities != null) {
			for (WMSLayer layer : capabilities.getLayers()) {
				if (enabledLayerName.equals(layer.getName())) {
					layers.add(layer);
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	@ScriptCallable
	public void setAlphaPercent(Integer percent) {
		super.setAlphaPercent(percent);
		if (dynamicAlphas) {
			paint.setAlpha(getAlpha(null));
		} else {
			paint.setAlpha(255);
		}
	}

	@ScriptCallable
	@Override
	public String getServiceEndpoint() {
		if (capabilitiesUrl != null) {
			return capabilitiesUrl;
		} else if (capabilities != null) {
			return capabilities.getGetCapabilitiesUrl() != null ? capabilities.getGetCapabilitiesUrl() : capabilities.getCapabilitiesUrl();
		}
		return null;
	}

	public void setServiceEndpoint(String capabilitiesUrl) {
		this.capabilitiesUrl = capabilitiesUrl;
	}

	@ScriptCallable
	@Override
	public String getLayerName() {
		if (layers != null && layers.size() == 1) {
			return layers.get(0).getName();
		}
		return getOverlayTitle();
	}

	@ScriptCallable
	@Override
	public Envelope getBounds() {
		return null;
	}

	@ScriptCallable
	@Override
	public List<SRS> getSupportedSrsList() {
		Set<SRS> srsSet = new LinkedHashSet<SRS>();
		for (WMSLayer wmsLayer : layers) {
			if (wmsLayer.getSupportedCrss() != null) {
				srsSet.addAll(wmsLayer.getSupportedCrss());
			}
		}
		return new ArrayList<>(srsSet);

	}

	@ScriptCallable
	@Override
	public Image getIcon() {
		return new Image(new Resource("wms.png"));
	}

	@Override
	public List<DisplayableFeature> locateFeatures(PointD mapPointD, MapView mapView) {
		List<DisplayableFeature> features = new LinkedList<DisplayableFeature>();

		synchronized (readyImageLock) {
			if (readyImageTile != null && readyImageMap != null) {
				// get pix pt in image pix
				Point pixPt = mapView.getViewport().toPixels(mapPointD, null);
				// The tile's screen rectangle is mapped onto the bitmap's pixel rectangle so the
				// tap lands in image-map coordinates. For example, a tile drawn across screen x
				// 100..300 with a 400-pixel-wide bitmap maps screen x 200 to image x 200.
				Point tileLL = mapView.getViewport().toPixels(readyImageTile.getBounds().minX, readyImageTile.getBounds().minY, null);
				Point tileUR = mapView.getViewport().toPixels(readyImageTile.getBounds().maxX, readyImageTile.getBounds().maxY, null);

				// get quad to quad transformation
				QuadToQuadTransformation quadToQuadTransformation = new QuadToQuadTransformation(new Envelope(SRS.SCREEN_PIXELS, tileLL.getX(), tileUR.getY(),
						tileUR.getX(), tileLL.getY()), new Envelope(SRS.SCREEN_PIXELS, 0, 0, readyImageTile.getImage().getWidth(), readyImageTile.getImage()
						.getHeight()));

				// transform the point from the image pixel space to the image
				// index space
				final net.dorroria.ccps.obj.panel.map.geometry.Point ptGeom =
						(net.dorroria.ccps.obj.panel.map.geometry.Point) quadToQuadTransformation.apply(new net.dorroria.ccps.obj.panel.map.geometry.Point(SRS.SCREEN_PIXELS, pixPt.getX(), pixPt.getY()));

				List<ImageMap.Area> areas = readyImageMap.getAreas();
				if (areas != null && areas.size() > 0) {
					for (final ImageMap.Area area : areas) {

						// check if the geometry contains the pixel point
						// if it does we know it was tapped.
						if (area.getGeometry() != null && area.getGeometry().contains(ptGeom)) {
							// Each feature is built from one area. Its summary reads "layer name :
							// area id", it has no style or data, it is not cacheable, and
							// displaying it opens the area's link.
							features.add(new DisplayableFeature() {

								@ScriptCallable
								@Override
								public CharSequence getSummary() {
									return WMSOverlay.this.getLayerName() + " : " + getId();
								}

								@ScriptCallable
								@Override
								public Style getStyle() {
									return null;
								}

								@ScriptCallable
								@Override
								public Style getFallbackStyle() {
									return null;
								}

								@Override
								public String getData(String dataName) {
									return null;
								}

								@ScriptCallable
								@Override
								public BufferedGeometry getBufferedGeometry() {
									return new BufferedGeometry(area.getGeometry());
								}

								@ScriptCallable
								@Override
								public boolean isDisplayable() {
									return true;
								}

								@ScriptCallable
								@Override
								public boolean isCacheable() {
									return false;
								}

								@ScriptCallable
								@Override
								public CharSequence getTitle() {
									return area.getTitle();
								}

								@ScriptCallable
								@Override
								public String getId() {
									return area.getId();
								}

								@ScriptCallable
								@Override
								public CharSequence getDescription() {
									return area.getDescription();
								}

								@ScriptCallable
								@Override
								public void displayFeature() {
									Display.showUrl(area.getHref(), true);
								}

							});
						}
					}
				}
			}
		}
		return features;
	}

	/**
	 * A hit means at least one image-map area contains the point.
	 */
	@Override
	public boolean detectHit(PointD mapPointD, MapView mapView) {
		List<DisplayableFeature> tappedFeatures = locateFeatures(mapPointD, mapView);
		if (tappedFeatures != null && tappedFeatures.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public String getFeatureName() {
		return "WMS Feature";
	}

	@Override
	public boolean locateFeaturesOnDown() {
		return false;
	}

	/**
	 * 500 ms delay returned to callers through DelayedOverlay.
	 */
	@Override
	public int getDelayMillis() {
		return 500;
	}

	/**
	 * Matches enabled ids against layer identifiers, not names, and returns the first match's
	 * feature UUID. Otherwise it falls back to the first selected layer. This needs capabilities
	 * loaded and, for the fallback, a non-empty selection.
	 */
	public String getLayerUUID() {
		for (String layerId : enabledLayerIds) {
			for (WMSLayer layer : capabilities.getLayers()) {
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

	/**
	 * Returns null when no selected layer supports EPSG:4326 or EPSG:3857. The 3D layer is created
	 * only once. Without a provider, one is built from the capabilities, geographic when any layer
	 * supports EPSG:4326 and Web Mercator otherwise, with 256-pixel tiles. With a provider, the
	 * given provider and layer are adopted.
	 */
	@Override
	public List<Layer> get3DMapLayers(ImageTileProvider provider, TiledMapLayer mapLayer, boolean forceEnable) {

		if (!supports3DTilingSystem()) {
			LOG.error(WMSOverlay.class, "The overlay "+getOverlayTitle()+" does not support 3D map projection systems");
			return null;
		}

		if (layer3D == null) {

			if (provider == null) {
				if (layer3D == null) {
					wmsProvider = new WmsImageTileProvider();

					String url = capabilities.getGetMapUrl();

					// The provider receives the GetMap URL with a trailing '?'.
					if (!url.endsWith("?")) {
						url += "?";
					}

					wmsProvider.setGetMapUrl(url);
					wmsProvider.setVersion(capabilities.getVersion());
					wmsProvider.setImageFormat(
							capabilities.getBestImageFormat() == null ? MimeType.png.getContentType() : capabilities
									.getBestImageFormat());
					wmsProvider
							.setMapProjection(supportsCrs(SRS.EPSG4326) ? ProjectionFactory.getWgs84GeographicProjection() : ProjectionFactory.getWebMercatorProjection());
					wmsProvider.setTilingSystem(supportsCrs(SRS.EPSG4326) ? new GeographicTilingSystem()
							: new WebMercatorTilingSystem());

					// add layers
					addLayers(wmsProvider, forceEnable);

					layer3D = new TiledMapLayer(wmsProvider, wmsProvider.getTilingSystem(), 256);

					// forceEnable shows the 3D layer even if the overlay itself is disabled.
					layer3D.setEnabled(forceEnable ? true : isEnabled());
					layer3D.setTileTessellator(new GeoPackageElevationTessellator(layer3D, null, true));
				}
			} else {
				if (wmsProvider == null) {
					wmsProvider = (WmsImageTileProvider) provider;
				}
				// add layers
				addLayers(wmsProvider, forceEnable);
				layer3D = mapLayer;
			}
		}

		List<Layer> layers = new ArrayList<>();
		layers.add(layer3D);

		addAlphaListener(new AlphaListener() {
			@Override
			public void onChange(double alpha) {
				// Converts the overlay's alpha percent to the 0..1 float the 3D layer takes, so 40
				// becomes 0.4f.
				layer3D.setAlpha(Double.valueOf(alpha / 100d).floatValue());
			}
		});

		layer3D.setAlpha(Double.valueOf(getAlphaPercent() / 100d).floatValue());

		return layers;
	}

	/**
	 * True when any selected layer offers EPSG:4326 or EPSG:3857, the two CRSs get3DMapLayers can
	 * tile.
	 */
	public boolean supports3DTilingSystem() {
		// can only support it if one of the selected layers supports 4326 or
		// 3857.
		for (WMSLayer layer : layers) {
			if (layer.supportsCrs(SRS.EPSG4326) || layer.supportsCrs(SRS.EPSG3857)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any selected layer supports the CRS, and false when none are selected.
	 */
	public boolean supportsCrs(SRS crs) {
		for (WMSLayer layer : layers) {
			if (layer.supportsCrs(crs)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers each selected layer with its first style, or "" when it has none, enabled when
	 * forced or when the overlay is enabled.
	 */
	private void addLayers(WmsImageTileProvider wmsProvider, boolean forceEnable) {
		for (WMSLayer layer : layers) {
			wmsProvider.addLayer(layer.getIdentifier(), layer.getStyles().isEmpty() ? "" : layer.getStyles()
					.iterator().next(), forceEnable ? true : isEnabled());
		}
	}

	/**
	 * Envelope-based lookup is not offered and returns null.
	 */
	@Override
	public List<DisplayableFeature> locateFeatures(Envelope envelope,
			MapView mapView) {
		return null;
	}

	/**
	 * Each of these capability accessors returns false or null until capabilities are loaded.
	 */
	public boolean isImageMapSupported() {
		if (capabilities != null) {
			return capabilities.isImageMapSupported();
		}
		return false;
	}

	public String getGetMapUrl() {
		if (capabilities != null) {
			return capabilities.getGetMapUrl();
		}
		return null;
	}

	public String getVersion() {
		if (capabilities != null) {
			return capabilities.getVersion();
		}
		return null;
	}

	/**
	 * Names of the selected layers in selection order.
	 */
	public Collection<? extends String> getLayerNames() {
		List<String> layerNames = new ArrayList<>();
		if (layers != null) {
			for (WMSLayer layer : layers) {
				layerNames.add(layer.getName());
			}
		}
		return layerNames;
	}

	/**
	 * Mergeable only without image-map support, at the same endpoint as the previous overlay (or
	 * first in line when lastEndpoint is null), and either fully opaque or with alpha handled by
	 * the merge service. For example, alpha 50 with dynamicAlphas true returns false.
	 */
	@Override
	public boolean isMergeable(String lastEndpoint) {
		return !isImageMapSupported() && (lastEndpoint == null || getServiceEndpoint().equals(lastEndpoint)) && (getAlphaPercent() == 100 || !dynamicAlphas);
	}

	/**
	 * Styles are not offered here: the getters return null, the setter ignores its input and every
	 * support check is false.
	 */
	@Override
	public String getCurrentStyle() {
		return null;
	}

	@Override
	public Collection<String> getStyles() {
		return null;
	}

	@Override
	public void setCurrentStyle(String currentStyle) {
	}

	@Override
	public boolean supportsDeleteStyle() {
		return false;
	}

	@Override
	public boolean supportsPutStyle() {
		return false;
	}

	@Override
	public boolean hasStyles() {
		return false;
	}

	/**
	 * Formats are likewise not offered: getters return null and the setter does nothing.
	 */
	@Override
	public String getCurrentFormat() {
		return null;
	}

	@Override
	public List<String> getFormats() {
		return null;
	}

	@Override
	public void setCurrentFormat(String format) {
	}

	@Override
	public boolean hasFormats() {
		return false;
	}

	/**
	 * Always false in practice because getFormats returns null.
	 */
	@Override
	@ScriptCallable
	public boolean hasFormat(String format) {
		return (getFormats() != null && getFormats().contains(format));
	}
}
