/*
 * Draws imagery from a WMS-style map server onto a 2D map view and also exposes it as a 3D tiled
 * layer. Capabilities arrive either from a background fetch or from the caller, and they fill the
 * layer list that every request is built from. On each cacheable draw where the view moved or a
 * periodic refresh is due, a GetMap URL is built for the visible area and handed to a
 * single-thread executor. Its fetcher downloads the image (and, when supported, an HTML image
 * map), publishes both under readyImageLock and invalidates the map. Cached draws stretch
 * whichever tile is ready onto its current pixel rectangle, and locateFeatures hit-tests taps
 * against the image map areas. URLs go either straight to the server or, when image maps are
 * unsupported and BasicCredentials.HARDCODED_HOST is set, through a merge request that wraps each
 * server URL as a layer.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wps;

import java.io.IOException;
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
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.transform.QuadToQuadTransformation;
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
import net.dorroria.ccps.obj.panel.map.overlay.ImageMap;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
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
 * Overlay which connects to an Web Map Service (WMS).
 */
public class WPSOverlay extends BasemapOverlay implements DynamicOverlay,
		GetFeatureOverlay, IdentifiableOverlay, DelayedOverlay {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Static, so shared by all instances. When false, generateWMSMergeUrl sends an ALPHAS list
	 * with the merge request, and setAlphaPercent leaves the local paint opaque.
	 */
	public static boolean dynamicAlphas = true;
	/**
	 * In generateWMSMergeUrl, if this flag, mergeLayers or !dynamicAlphas is true, each overlay
	 * contributes its own encoded base URL; only when all three conditions fail is one combined
	 * base URL sent.
	 */
	public static boolean allowVariedEndpoints = false;
	public static boolean mergeLayers = true;

	/**
	 * Dither and anti-aliasing are off and bitmap filtering is on, set once in the constructor;
	 * only the alpha changes later.
	 */
	private Paint paint; // re-use the same Paint object

	/**
	 * Created lazily by getThreadPoolExecutor and set back to null by cleanup. Fetchers check for
	 * null before publishing a tile or re-queueing themselves, so a cleaned-up overlay drops late
	 * results.
	 */
	private CCPSThreadPoolExecutor threadPoolExecutor;

	private WPSCapabilities capabilities;
	/**
	 * The layers actually requested and drawn. setCapabilities and the enable-layer methods
	 * rebuild it, and while it is empty every draw returns NOT_DRAWN.
	 */
	private final LinkedList<WPSLayer> layers;
	/**
	 * Names of the layers chosen by script; when non-empty they restrict which server layers
	 * setCapabilities keeps.
	 */
	private final LinkedList<String> enabledLayerIds;

	private boolean refreshEnabled;
	private int refreshRateSeconds;

	/**
	 * Captured from the most recent draw so background fetches and the refresh task can request a
	 * redraw; it is null until the first draw, and invalidateMap then does nothing.
	 */
	private MapViewInvalidator mapViewInvalidator;
	/**
	 * Taken from the viewport on each draw; generateWmsBaseUrl uses it to skip layers that do not
	 * support the map's CRS.
	 */
	private SRS mapViewSrs;

	// Draw the ready ImageTile when we need to
	private int lastWidth;
	/**
	 * Compared and updated by hasMapViewChanged along with lastWidth; cleanup resets all three.
	 */
	private double lastScale;
	private PointD lastCenter;

	// This Object is used to lock the readyImageTile.
	private Object readyImageLock = new Object();

	// The ImageTile that has been retrieved from the WMS server and is ready to
	// be drawn.
	private ImageTile readyImageTile;

	/**
	 * HTML image map fetched with readyImageTile. It is null when image maps are unsupported or
	 * parsing failed, and locateFeatures then finds nothing.
	 */
	private ImageMap readyImageMap;

	// Data structures re-used for drawing
	private final PointD tlCrs = new PointD();
	/**
	 * Reused by drawCached under readyImageLock so each frame allocates no new points or
	 * rectangles.
	 */
	private final PointD brCrs = new PointD();

	private final Point tlPixel = GraphicsFactory.createPoint();
	private final Point brPixel = GraphicsFactory.createPoint();

	private final Rect srcRect = GraphicsFactory.createRect();
	private final Rect dstRect = GraphicsFactory.createRect();

	// Data structures re-used for calculating image bounds
	private final Point tlPixelBounds = GraphicsFactory.createPoint();
	/**
	 * getCurrentImageTile sets brPixelBounds to the canvas width and height and converts both
	 * corners to CRS coordinates through the viewport.
	 */
	private final Point brPixelBounds = GraphicsFactory.createPoint();

	private final PointD tlCrsBounds = new PointD();
	private final PointD brCrsBounds = new PointD();

	/**
	 * Returned first by getServiceEndpoint, ahead of the URLs held in the capabilities.
	 */
	private String capabilitiesUrl;
	
	/**
	 * Set by the repeating refresh task and cleared by drawCacheable, so the next draw fetches a
	 * fresh tile even when the view has not moved.
	 */
	private boolean dynamicRefreshRequired; 
	// Used for the 3D map layers
	private TiledMapLayer layer3D;
	/**
	 * Built or adopted by get3DMapLayers; setEnabled toggles layers through it when it exists.
	 */
	private WmsImageTileProvider wmsProvider;
	
	/**
	 * Shared setup for both public constructors: the paint, the empty layer lists and the refresh
	 * flag.
	 */
	private WPSOverlay() {
		paint = GraphicsFactory.createPaint();
		paint.setDither(false);
		paint.setAntiAlias(false);
		paint.setFilterBitmap(true);

		layers = new LinkedList<WPSLayer>();
		enabledLayerIds = new LinkedList<String>(); 

		dynamicRefreshRequired = false;
	}

	/**
	 * Creates a WMSOverlay by fetching the WMSCapabilities from a URL.
	 * 
	 * @param capabilitiesUrl
	 *            URL to the Web Map Services Capabilities document for the WMS
	 *            service.
	 */
	public WPSOverlay(final String capabilitiesUrl) {
		this();
		this.capabilitiesUrl = capabilitiesUrl;

		// Fetches on a separate thread so construction does not block. Until it finishes the layer
		// list is empty and draws return NOT_DRAWN; a failure is only logged with an alert and
		// leaves the overlay without layers.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					setCapabilities(WPSCapabilitiesFetcher.fetchWMSCapabilities(capabilitiesUrl));
					// Redraws once the layers exist; this does nothing if no draw has supplied an
					// invalidator yet.
					invalidateMap();
				} catch (Exception e) {
					LOG.errorShowAlert(WPSOverlay.class, "Error occured fetching WMSCapabilities:", e);
				}
			}
		}).start();
	}

	/**
	 * Creates a WMSOverlay by using a populated WMSCapabilities object.
	 * 
	 * @param capabilities
	 *            Web Map Services Capabilities populated with endpoints and
	 *            supported layers. These are used as the basis for building
	 *            GetMap requests.
	 */
	public WPSOverlay(WPSCapabilities capabilities) {
		this();
		// Layers are filled immediately, so the first draw can already request a tile.
		setCapabilities(capabilities);
	}

	@Override
	public void cleanup() {
		super.cleanup();

		// Takes readyImageLock before this, so clearing the ready tile cannot interleave with
		// drawCached or with a fetcher publishing under readyImageLock. Nulling the executor also
		// stops in-flight fetchers from publishing or retrying.
		synchronized (readyImageLock) {
			synchronized (this) {
				// If no draw ever created the executor there is no ready state to clear; the view
				// fields are reset so the next draw after cleanup goes through hasMapViewChanged
				// afresh.
				if (threadPoolExecutor != null) {
					threadPoolExecutor.shutdown();
					threadPoolExecutor = null;

					readyImageTile = null;
					readyImageMap = null;

					lastWidth = 0;
					lastScale = 0;
					lastCenter = null;
				}
			}
		}
	}

	/**
	 * Draws only the tile already fetched and never starts a fetch. Because the tile's CRS bounds
	 * are re-projected to pixels on every call, a tile fetched for an earlier view is shifted and
	 * scaled to fit the current view until its replacement arrives. Returns DRAWN whenever layers
	 * exist, even if no tile is ready yet.
	 */
	@Override
	public RenderStatus drawCached(MapViewCanvas canvas,
			MapViewInvalidator mapViewInvalidator, long when,
			DeferredFeatureResponse deferred) {
		if (layers.isEmpty()) {
			return RenderStatus.NOT_DRAWN;
		}

		Canvas paintCanvas = canvas.getCanvas();
		this.mapViewInvalidator = mapViewInvalidator;

		// TODO change srs if it differs from ImageTile
		MapViewport mapViewport = canvas.getMapViewport();
		mapViewSrs = mapViewport.getSrs();

		synchronized (readyImageLock) {
			// Draw the ImageTile if we have one
			if (readyImageTile != null) {
				Envelope bounds = readyImageTile.getBounds();

				// Top-left and bottom-right coordinates of the tile bounding
				// box in CRS coordinates
				tlCrs.x = bounds.minX;
				// The top-left corner takes maxY because the tile envelope's top edge carries its
				// largest y, while pixel y grows downward.
				tlCrs.y = bounds.maxY;
				brCrs.x = bounds.maxX;
				brCrs.y = bounds.minY;

				// Set up for drawing, where to draw
				mapViewport.toPixels(tlCrs, tlPixel);
				mapViewport.toPixels(brCrs, brPixel);

				// Where to draw from
				srcRect.set(srcRect.left(), srcRect.top(),
						readyImageTile.getImage().getWidth(), readyImageTile
								.getImage().getHeight());

				// Where to draw to
				dstRect.set(tlPixel.getX(), tlPixel.getY(), brPixel.getX(),
						brPixel.getY());

				// Actually draw
				paintCanvas.drawBitmap(readyImageTile.getImage(), srcRect,
						dstRect, paint);
			}
		}

		return RenderStatus.DRAWN;
	}

	/**
	 * Starts a tile fetch when the view changed or a refresh is due, then always draws whatever
	 * tile is ready; the new image shows up on a later draw once the fetcher invalidates the map.
	 */
	@Override
	public RenderStatus drawCacheable(MapViewCanvas canvas,
			MapViewInvalidator mapViewInvalidator, long when,
			DeferredFeatureResponse deferred, boolean synchronous) {
		if (layers.isEmpty()) {
			return RenderStatus.NOT_DRAWN;
		}

		Canvas paintCanvas = canvas.getCanvas();
		this.mapViewInvalidator = mapViewInvalidator;

		// TODO change srs if it differs from ImageTile
		MapViewport mapViewport = canvas.getMapViewport();
		mapViewSrs = mapViewport.getSrs();

		// hasMapViewChanged also records the new view, so it must run exactly once per draw; the
		// refresh flag is cleared in either case.
		if (hasMapViewChanged(canvas) || dynamicRefreshRequired) {
			ImageTile currentImageTile;
			dynamicRefreshRequired = false;
			
			currentImageTile = getCurrentImageTile(mapViewport,
						paintCanvas.getWidth(), paintCanvas.getHeight());

			// A new ImageTile has not been retrieved for the current map view
			// so retrieve from the WMS service.
			synchronized (this) {
				try {
					// This executor will only have one thread and a
					// LinkedBlockingQueue.
					// If other threads are waiting to fetch a tile they will
					// not be executed.
					ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
					// Dropping queued fetches, including re-queued retries, means only the newest
					// view is fetched next; a fetch already running still completes and may
					// briefly publish an older tile.
					theExecutor.getQueue().clear();
					theExecutor.execute(new ImageTileFetcher(currentImageTile));
				} catch (RejectedExecutionException e) {
					LOG.warn(WPSOverlay.class, "Failed to execute image fetcher, layer must be removed (Executor is shutdown).");
					return RenderStatus.NOT_DRAWN;
				}
			}
		}

		// to draw the ImageTile that is ready
		return drawCached(canvas, mapViewInvalidator, when, deferred);
	}

	/**
	 * Same flow as the other drawCacheable, except that the URL covers the layers of every overlay
	 * in overlaysToDraw, so several overlays can be served by one image.
	 */
	public RenderStatus drawCacheable(MapViewCanvas canvas,
			MapViewInvalidator mapViewInvalidator, long when,
			DeferredFeatureResponse deferred, List<WPSOverlay> overlaysToDraw) {
		if (layers.isEmpty()) {
			return RenderStatus.NOT_DRAWN;
		}

		Canvas paintCanvas = canvas.getCanvas();
		this.mapViewInvalidator = mapViewInvalidator;

		// TODO change srs if it differs from ImageTile
		MapViewport mapViewport = canvas.getMapViewport();
		mapViewSrs = mapViewport.getSrs();

		if (hasMapViewChanged(canvas) || dynamicRefreshRequired) {
			ImageTile currentImageTile;
			dynamicRefreshRequired = false;
			
			currentImageTile = getCurrentImageTile(mapViewport,
						paintCanvas.getWidth(), paintCanvas.getHeight(), overlaysToDraw);

			// A new ImageTile has not been retrieved for the current map view
			// so retrieve from the WMS service.
			synchronized (this) {
				try {
					// This executor will only have one thread and a
					// LinkedBlockingQueue.
					// If other threads are waiting to fetch a tile they will
					// not be executed.
					ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
					theExecutor.getQueue().clear();
					theExecutor.execute(new ImageTileFetcher(currentImageTile));
				} catch (RejectedExecutionException e) {
					LOG.warn(WPSOverlay.class, "Failed to execute image fetcher, layer must be removed (Executor is shutdown).");
					return RenderStatus.NOT_DRAWN;
				}
			}
		}

		// to draw the ImageTile that is ready
		return drawCached(canvas, mapViewInvalidator, when, deferred);
	}

	/**
	 * Double-checked lazy creation under this. The executor has one thread, a zero keep-alive and
	 * an unbounded queue, so fetches run one at a time in queue order.
	 */
	private ThreadPoolExecutor getThreadPoolExecutor() {
		if (threadPoolExecutor == null) {
			synchronized (this) {
				if (threadPoolExecutor == null) {
					threadPoolExecutor = new CCPSThreadPoolExecutor(
							"WMS Fetch Thread", 1, 0, TimeUnit.SECONDS,
							new LinkedBlockingQueue<Runnable>());
				}
			}
		}
		return threadPoolExecutor;
	}

	/**
	 * @param capabilities
	 *            Capabilities to set
	 */
	private void setCapabilities(WPSCapabilities capabilities) {
		// If no names were selected, all server layers are appended to the existing list without
		// clearing it. Otherwise the list is rebuilt in the order of enabledLayerIds, and names
		// missing on the server are dropped. Example: selected [roads, rivers] with the server
		// listing rivers then roads gives layers [roads, rivers].
		this.capabilities = capabilities;
		if (capabilities != null) {
			// If layers have not already been added,  add all
			if (enabledLayerIds.isEmpty()) {
				layers.addAll(capabilities.getLayers());
			} else {  
				// Don't include layers that are not on the server
				// that we want drawn
				layers.clear();
				
				for (String layerId : enabledLayerIds) {
					for (WPSLayer layer : capabilities.getLayers()) {
						if (layerId.equals(layer.getName())) {
							layers.add(layer);
						}
					}
				}
			}
		}
	}

	/**
	 * @return Capabilities
	 */
	public WPSCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Only canvas width, viewport scale and center are compared. Any difference stores the new
	 * values and returns true, so a second call with the same view returns false.
	 */
	private boolean hasMapViewChanged(MapViewCanvas canvas) {
		int width = canvas.getCanvas().getWidth();
		double scale = canvas.getMapViewport().getScale();
		PointD center = canvas.getMapViewport().getCenter();

		if ((width == lastWidth) && (scale == lastScale)
				&& center.equals(lastCenter)) {
			return false;
		} else {
			lastWidth = width;
			lastScale = scale;
			lastCenter = center;
			return true;
		}
	}

	/** Thread that downloads the image for a given ImageTile */
	private class ImageTileFetcher implements Runnable {
		/**
		 * Allows one retry: the first failure raises retries to 1 and re-queues, and the second
		 * raises it to 2 and logs.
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
			// When offline the run does nothing at all: it does not retry and leaves the ready
			// tile unchanged.
			if( NetworkStatus.getInstance().isOnline() ) {
				try {
					// URLs longer than 2000 characters are sent as a POST.
					if( imageTile.getImageUrl().length() > 2000 ) {
						// Use a POST instead of a GET
						imageTile.setImage(BitmapDownloader.downloadFromPost(imageTile.getImageUrl(), null));
					} else {
						// non-cached
						imageTile.setImage(BitmapDownloader.download(imageTile.getImageUrl(), null));
					}
					
					ImageMap imageMap = null;
	
					try {
						if (capabilities.isImageMapSupported()) {
							// Appended http params get overwritten by inputs from
							// wms calling built url
							String imageMapUrl = imageTile
									.getImageUrl().replaceFirst(
											"FORMAT=.*?&", "FORMAT=text/html&");
							
							final HttpContent imageMapContent;
							if( imageMapUrl.length() > 2000 ) {
								// Use a POST instead of a GET
								final String[] split = imageMapUrl.split("\\?", 2);
								
								imageMapContent = HttpClient.doPost(split[0], split[1]);
							} else {
								// Non-cached 
								imageMapContent = HttpClient.doGet(imageMapUrl);
							}
	
							// Null content is parsed as an empty string rather than failing.
							imageMap = ImageMapParser.parse( imageMapContent.getContent() == null ? "" : imageMapContent.getContent().toString() );
						}
					} catch (Exception e) {
						LOG.error(WPSOverlay.class, "Failed to parse image map.", e);
					}
	
					// A missing image goes to the outer catch so it counts toward the retry limit.
					if (imageTile.getImage() == null) {
						throw new IOException("Image shouldn't be null");
					}
	
					synchronized (readyImageLock) {
						synchronized (WPSOverlay.class) {
							// Publishes only while the overlay is live; after cleanup the
							// downloaded tile is discarded.
							if (threadPoolExecutor != null) {
								readyImageTile = imageTile;
								readyImageMap = imageMap;
							}
						}
					}
	
					invalidateMap();
				} catch (Exception e) {
					// The retry is appended straight to the executor's queue, so a later
					// drawCacheable that clears the queue also discards it.
					if (++retries < MAX_RETRIES) {
						synchronized (WPSOverlay.this) {
							if (threadPoolExecutor != null) {
								threadPoolExecutor.getQueue().add(this);
							}
						}
					} else {
						LOG.error(WPSOverlay.class, "Failed to retrieve tile " + imageTile);
					}

				}
			}
		}
	}

	/**
	 * Guards against fetches or refreshes finishing before any draw has supplied an invalidator.
	 */
	private void invalidateMap() {
		if (mapViewInvalidator != null) {
			mapViewInvalidator.invalidateMap();
		}
	}

	/**
	 * Converts the canvas corners to CRS coordinates, then clamps them to the viewport bounds.
	 * Example: if the left edge maps to x -200 and the bounds start at -180, tl.x becomes -180.
	 * The image is still requested at full canvas size, and drawCached stretches it to the clamped
	 * bounds. The URL doubles as the tile id.
	 */
	private ImageTile getCurrentImageTile(MapViewport viewport,
			int width, int height) {
		// Top-left and bottom-right coordinates of the white image border in
		// CRS coordinates
		brPixelBounds.set(width, height);
		viewport.fromPixels(tlPixelBounds, tlCrsBounds);
		viewport.fromPixels(brPixelBounds, brCrsBounds);

		// Values must not exceed the viewport bounds
		PointD tl = new PointD();
		tl.x = Math.max(tlCrsBounds.x, viewport.getBounds().minX);
		tl.y = Math.min(tlCrsBounds.y, viewport.getBounds().maxY);

		PointD br = new PointD();
		br.x = Math.min(brCrsBounds.x, viewport.getBounds().maxX);
		br.y = Math.max(brCrsBounds.y, viewport.getBounds().minY);

		ImageTile imageTile = new ImageTile();
		imageTile.setImageUrl(generateWMSGetMapUrl(width, height, tl, br,
				viewport.getSrs()));
		imageTile.setId(imageTile.getImageUrl());
		// The envelope is built as minX, minY, maxX, maxY from the clamped corners; drawCached
		// reads those same fields back.
		imageTile.setBounds(new Envelope(viewport.getSrs(), tl.x, br.y, br.x, tl.y));
		imageTile.setTimestamp(System.currentTimeMillis());

		return imageTile;
	}

	/**
	 * Same as the three-argument version, but the URL lists the layers of every overlay in
	 * overlaysToDraw.
	 */
	private ImageTile getCurrentImageTile(MapViewport viewport,
			int width, int height, List<WPSOverlay> overlaysToDraw) {
		// Top-left and bottom-right coordinates of the white image border in
		// CRS coordinates
		brPixelBounds.set(width, height);
		viewport.fromPixels(tlPixelBounds, tlCrsBounds);
		viewport.fromPixels(brPixelBounds, brCrsBounds);

		// Values must not exceed the viewport bounds
		PointD tl = new PointD();
		tl.x = Math.max(tlCrsBounds.x, viewport.getBounds().minX);
		tl.y = Math.min(tlCrsBounds.y, viewport.getBounds().maxY);

		PointD br = new PointD();
		br.x = Math.min(brCrsBounds.x, viewport.getBounds().maxX);
		br.y = Math.max(brCrsBounds.y, viewport.getBounds().minY);

		ImageTile imageTile = new ImageTile();
		imageTile.setImageUrl(generateWMSGetMapUrl(width, height, tl, br,
				viewport.getSrs(), overlaysToDraw));
		imageTile.setId(imageTile.getImageUrl());
		imageTile.setBounds(new Envelope(viewport.getSrs(), tl.x, br.y, br.x, tl.y));
		imageTile.setTimestamp(System.currentTimeMillis());

		return imageTile;
	}
	
	/**
	 * Allows for generating a GetMap URL for arbitrary envelopes in the event
	 * that non-standard WMS functionality is desired.
	 * 
	 * @param width
	 *            Width of map image to produce.
	 * @param height
	 *            Height of map image to produce.
	 * @param ul
	 *            Upper-left coordinates of {PointD} of the Envelope to use in
	 *            the GetMap request.
	 * @param lr
	 *            Lower-right coordinates of the {PointD} of the Envelope to use
	 *            in the GetMap request.
	 * @param srs
	 *            SRS of the Envelope to use in the GetMap request.
	 * @return String URL to fetch an image representing the WMS layer.
	 */
	private String generateWMSGetMapUrl(int width, int height, PointD ul,
			PointD lr, SRS srs) {
		// The merge path is used only when the server lacks image maps and
		// BasicCredentials.HARDCODED_HOST is set; otherwise the server is called directly.
		String s;
		if (!capabilities.isImageMapSupported() && BasicCredentials.HARDCODED_HOST != null ) {
			// Merge if handled by client for does not support image map
			
			s = generateWMSMergeUrl(width, height, ul, lr, srs, null, null);
		} else {
			s = generateNonWMSMergeUrl(width, height, ul, lr, srs, null, null);
		}
		
		return s;
	}

	/**
	 * Overlays used for the last merged GetMap, kept so a merged GetFeatureInfo queries the same
	 * set; null until such a request is built.
	 */
	private List<WPSOverlay> mergedOverlays = null;
	private String generateWMSGetMapUrl(int width, int height, PointD ul,
			PointD lr, SRS srs, List<WPSOverlay> overlaysToDraw) {

		String s;
		if (!capabilities.isImageMapSupported() && BasicCredentials.HARDCODED_HOST != null ) {// Merge if handled by client
			// for does not support image map
			
		
			mergedOverlays = new ArrayList<WPSOverlay>();
			// Copied so later changes to the caller's list do not alter the remembered set.
			mergedOverlays.addAll(overlaysToDraw);
			
			s = generateWMSMergeUrl(width, height, ul, lr, srs, null, overlaysToDraw);
		} else {
			s = generateNonWMSMergeUrl(width, height, ul, lr, srs, null, overlaysToDraw);
		}
		
		return s;
	}

	/**
	 * Generates a GetFeatureInfo URL to fetch the feature info corresponding to
	 * the specified pixel point.
	 * 
	 * @param width
	 *            Width of map image in pixels.
	 * @param height
	 *            Height of map image in pixels.
	 * @param ul
	 *            Upper-left coordinates of the MBR for the map image.
	 * @param lr
	 *            Lower-right coordinate of the MBR for the map image.
	 * @param identifyFeaturePixelPoint
	 *            Point to fetch a feature for.
	 * @return String URL to fetch GetFeatureInfo for the given PixelPoint.
	 */
	private String generateWMSGetFeatureInfoUrl(int width, int height,
			PointD ul, PointD lr, SRS srs, Point identifyFeaturePixelPoint) {
		// The merge path reuses mergedOverlays from the last merged draw; the direct path queries
		// only this overlay's own layers.
		String s;

		if (!capabilities.isImageMapSupported() && BasicCredentials.HARDCODED_HOST != null) {// Merge if handled by client
			// for does not support image map
			s = generateWMSMergeUrl(width, height, ul, lr, srs, identifyFeaturePixelPoint, mergedOverlays);
		} else {
			s = generateNonWMSMergeUrl(width, height, ul, lr, srs, identifyFeaturePixelPoint, null);
		}

		return s;
	}
	private String generateNonWMSMergeUrl(int width, int height, PointD ul,
			PointD lr, SRS srs, Point identifyFeaturePixelPoint, List<WPSOverlay> overlaysToDraw) {
		
		// Starts from the server base URL, for this overlay's layers or for all of overlaysToDraw,
		// then appends BBOX, CRS/SRS, size and, for feature info, the query point.
		StringBuilder s = new StringBuilder(overlaysToDraw == null ? generateWmsBaseUrl(identifyFeaturePixelPoint, false) : generateWmsBaseUrl(identifyFeaturePixelPoint, false, overlaysToDraw));
		s.append("&BBOX=");
		// Version 1.3.0 with EPSG:4326 expects latitude first, so the box becomes
		// minY,minX,maxY,maxX. Example: ul (-10, 50), lr (10, 40) gives "40.0,-10.0,50.0,10.0",
		// while other cases give "-10.0,40.0,10.0,50.0".
		if ("1.3.0".equals(capabilities.getVersion())
				&& srs.equals(SRS.EPSG4326)) {
			s.append(lr.y).append(",").append(ul.x).append(",") // X & Y are
																// flipped
					.append(ul.y).append(",").append(lr.x);
		} else {
			s.append(ul.x).append(",").append(lr.y).append(",") // X & Y are
																// in correct
																// order
					.append(lr.x).append(",").append(ul.y);
		}

		// 1.3.0 names the parameter CRS; earlier versions use SRS.
		if ("1.3.0".equals(capabilities.getVersion())) {
			s.append("&CRS=").append(srs.toString()); // CRS used for 1.3
		} else {
			s.append("&SRS=").append(srs.toString()); // SRS used for 1.1.1
		}

		s.append("&HEIGHT=" + height);
		s.append("&WIDTH=" + width);

		if (identifyFeaturePixelPoint != null) {
			String x = "&X";
			String y = "&Y";

			if ("1.3.0".equals(capabilities.getVersion())) { // 1.3.0 renamed
																// X and Y to I
				x = "&I"; // and J, and old apps break
				y = "&J"; // without this conditional
			}
			// Feature info needs the response format and the pixel being queried, in image pixels
			// of the given width and height.
			s.append("&INFO_FORMAT=" + capabilities.getBestInfoFormat());
			s.append(x + "=" + identifyFeaturePixelPoint.getX());
			s.append(y + "=" + identifyFeaturePixelPoint.getY());
		}
		
		return s.toString();
	}
	
	/**
	 * Builds a request to the merge service on BasicCredentials.HARDCODED_HOST. Each LAYERS entry
	 * is a complete URL-encoded server base URL, the box is always minX,minY,maxX,maxY with
	 * version 1.1.0, and REQUEST is mergeMaps or getFeatureInfo. The host is prepended last.
	 */
	private String generateWMSMergeUrl(int width, int height, PointD ul,
			PointD lr, SRS srs, Point identifyFeaturePixelPoint, List<WPSOverlay> overlaysToDraw) {
		
		StringBuilder s = new StringBuilder();

		s.append("/wes/mapManagerWMSMerge/merge?BBOX=");

		s.append(ul.x).append(",").append(lr.y).append(","). // X & Y are
																// in correct
																// order
				append(lr.x).append(",").append(ul.y);
		s.append("&EXCEPTIONS=XML&VERSION=1.1.0&FORMAT=" + getBestImageFormat());
		s.append("&HEIGHT=" + height);
		s.append("&WIDTH=" + width);
		s.append("&USECACHE=false");

		s.append("&LAYERS=");
		if(overlaysToDraw != null) {
			boolean firstOverlay = true;
			// Either one encoded base URL per overlay, comma-separated, or a single base URL
			// carrying all overlays' layers.
			if(allowVariedEndpoints || mergeLayers || !dynamicAlphas) {
 				for(WPSOverlay wpsOverlay : overlaysToDraw) {
					if(!firstOverlay) {
						s.append(",");
					}
					
					firstOverlay = false;
					s.append(HTTPRequestHelper.urlEncode(wpsOverlay.generateWmsBaseUrl(identifyFeaturePixelPoint, true)));
				}
			} else {
				s.append(HTTPRequestHelper.urlEncode(generateWmsBaseUrl(identifyFeaturePixelPoint, true, overlaysToDraw)));
			}
			
			// Alphas are sent as fractions in overlay order; 50 percent becomes 0.5.
			if(!dynamicAlphas) {
				s.append("&ALPHAS=");
				
				boolean firstAlpha = true;
				for(WPSOverlay wpsOverlay : overlaysToDraw) {
					if(!firstAlpha) {
						s.append(",");
					}
					
					firstAlpha = false;
					s.append(wpsOverlay.getAlphaPercent() * .01);
				}
			}
		} else {
			// Without a list only this overlay's own layers are sent, with its single alpha when
			// alphas are not applied locally.
			s.append(HTTPRequestHelper.urlEncode(generateWmsBaseUrl(identifyFeaturePixelPoint, true)));
			
			if(!dynamicAlphas) {
				s.append("&ALPHAS=" + getAlphaPercent() * .01);
			}
		}

		s.append("&REQUEST=");

		if (identifyFeaturePixelPoint == null) {
			s.append("mergeMaps");
		} else {
			s.append("getFeatureInfo");
		}

		s.append("&SRS=").append(srs.toString());

		if (identifyFeaturePixelPoint != null) {
			s.append("&INFO_FORMAT=" + capabilities.getBestInfoFormat());
			s.append("&X=" + identifyFeaturePixelPoint.getX());
			s.append("&Y=" + identifyFeaturePixelPoint.getY());
		}

		// Prepends the host URI so the path and query built above follow it.
		return s.insert(0, BasicCredentials.HARDCODED_HOST.toURI()).toString();
	}

	/**
	 * Falls back to image/png when the capabilities name no preferred format.
	 */
	private String getBestImageFormat() {
		return capabilities.getBestImageFormat() != null ? capabilities
				.getBestImageFormat() : "image/png";
	}

	/**
	 * Builds the direct server URL without box or size: separator handling, FORMAT, SERVICE,
	 * TRANSPARENT, VERSION, REQUEST, then LAYERS and STYLES. A base without '?' gets '?', and one
	 * with a query not ending in '&' gets '&', so the parameters always join correctly.
	 */
	private String generateWmsBaseUrl(Point identifyFeaturePixelPoint,
			Boolean usingWMSMerge) { //TODO optioally switch to wms merge
		StringBuilder s = new StringBuilder();

		final String getMapUrl = capabilities.getGetMapUrl().trim();

		// Besides returning a URL, this also changes the shared paint's alpha whenever alphas are
		// not dynamic.
		if(!dynamicAlphas) {
			paint.setAlpha(getAlpha(null));
		}

		if (getMapUrl != null) {
			s.append(getMapUrl);

			if (!getMapUrl.contains("?")) {
				s.append("?");
			} else if (!getMapUrl.endsWith("&")) {
				s.append("&");
			}

			s.append("FORMAT=" + getBestImageFormat() +
					
					"&SERVICE=WMS" +
					"&TRANSPARENT=true");

			s.append("&VERSION=" + capabilities.getVersion());
			s.append("&REQUEST=" + (identifyFeaturePixelPoint == null ? "GetMap" : "GetFeatureInfo"));

			// The following are not in the URL, but needed to generate layers

			StringBuilder layersBuilder = new StringBuilder();
			StringBuilder stylesBuilder = new StringBuilder();

			// LAYERS=cite:roads&STYLES=&HEIGHT=803&WIDTH=395&X=166&Y=260&INFO_FORMAT=text/plain
			boolean first = true;
			// Unless building for merge, layers that do not support the map's CRS are left out.
			// LAYERS and STYLES stay parallel: each layer adds one style slot, a case-insensitive
			// "default" is preferred over the first style, and no styles leaves an empty slot.
			// Example: a with [x, Default] and b with none gives LAYERS=a,b and STYLES=Default,
			// with a trailing comma.
			for (WPSLayer wmsLayer : layers) {				
				// Only include layers that support the destination crs (unless
				// using merge)
				if (usingWMSMerge || wmsLayer.supportsCrs(mapViewSrs)) {
					if (!first) {
						layersBuilder.append(",");
						stylesBuilder.append(",");
					}

					layersBuilder.append(wmsLayer.getName());

					if (wmsLayer.getStyles() != null
							&& wmsLayer.getStyles().size() > 0) {
						boolean handled = false;
						for (String style : wmsLayer.getStyles()) {
							if (style.equalsIgnoreCase("default")) {
								stylesBuilder.append(style);
								
								handled = true;
								break;
							}
						}

						if (!handled) {
							stylesBuilder.append(wmsLayer.getStyles().get(0));
						}
					}

					first = false;
				}
			}

			s.append("&LAYERS=").append(layersBuilder);
			s.append("&STYLES=").append(stylesBuilder);

			// Feature info queries exactly the layers that were requested.
			if (identifyFeaturePixelPoint != null) {
				s.append("&QUERY_LAYERS=").append(layersBuilder);
			}
		}

		return s.toString();
	}
	
	/**
	 * Same as the two-argument version, but it walks every overlay's layers in list order and
	 * filters them against this overlay's mapViewSrs.
	 */
	private String generateWmsBaseUrl(Point identifyFeaturePixelPoint,
			Boolean usingWMSMerge, List<WPSOverlay> overlaysToDraw) {
		StringBuilder s = new StringBuilder();

		final String getMapUrl = capabilities.getGetMapUrl().trim();

		if(!dynamicAlphas) {
			paint.setAlpha(getAlpha(null));
		}

		if (getMapUrl != null) {
			s.append(getMapUrl);

			if (!getMapUrl.contains("?")) {
				s.append("?");
			} else if (!getMapUrl.endsWith("&")) {
				s.append("&");
			}

			s.append("FORMAT=" + getBestImageFormat() +
					
					"&SERVICE=WMS" +
					"&TRANSPARENT=true");

			s.append("&VERSION=" + capabilities.getVersion());
			s.append("&REQUEST=" + (identifyFeaturePixelPoint == null ? "GetMap" : "GetFeatureInfo"));

			// The following are not in the URL, but needed to generate layers

			StringBuilder layersBuilder = new StringBuilder();
			StringBuilder stylesBuilder = new StringBuilder();

			// LAYERS=cite:roads&STYLES=&HEIGHT=803&WIDTH=395&X=166&Y=260&INFO_FORMAT=text/plain
			boolean first = true;
			for(WPSOverlay o : overlaysToDraw) {
				for (WPSLayer wmsLayer : o.layers) {				
					// Only include layers that support the destination crs (unless
					// using merge)
					if (usingWMSMerge || wmsLayer.supportsCrs(mapViewSrs)) {
						if (!first) {
							layersBuilder.append(",");
							stylesBuilder.append(",");
						}
						layersBuilder.append(wmsLayer.getName());
						if (wmsLayer.getStyles() != null
								&& wmsLayer.getStyles().size() > 0) {
							boolean handled = false;
							for (String style : wmsLayer.getStyles()) {
								if (style.equalsIgnoreCase("default")) {
									stylesBuilder.append(style);
									
									handled = true;
									break;
								}
							}
							if (!handled) {
								stylesBuilder.append(wmsLayer.getStyles().get(0));
							}
						}
						first = false;
					}
				}
			}

			s.append("&LAYERS=").append(layersBuilder);
			s.append("&STYLES=").append(stylesBuilder);

			if (identifyFeaturePixelPoint != null) {
				s.append("&QUERY_LAYERS=").append(layersBuilder);
			}
		}
		return s.toString();
	}

	@Override
	@ScriptCallable
	public boolean isDynamicSupported() {
		return true;
	}

	@Override
	@ScriptCallable
	public void setEnabled(Boolean enabled) {
		super.setEnabled(enabled);
		
		handleDynamic();
		
		if(wmsProvider != null) {
			wmsProvider.enabledLayer(layers.get(0).getIdentifier(),layers.get(0).getStyles().iterator().next(), enabled);
			
			if(layer3D != null) {
				layer3D.disposeTiles();
			}
		} else  if(layer3D != null) {
			layer3D.setEnabled(enabled);
		}
	}


	@Override
	@ScriptCallable
	public void setRefreshEnabled(Boolean refreshEnabled) {
		// Each refresh setter reschedules the task so the new value takes effect at once.
		this.refreshEnabled = refreshEnabled;
		
		handleDynamic();
	}

	@Override
	@ScriptCallable
	public Boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	@Override
	@ScriptCallable
	public void setRefreshRateSeconds(Integer refreshRateSeconds) {
		// Read when handleDynamic builds the task; it is converted to milliseconds there.
		this.refreshRateSeconds = refreshRateSeconds;
		
		handleDynamic();
	}

	@Override
	@ScriptCallable
	public Integer getRefreshRateSeconds() {
		return refreshRateSeconds;
	}
	
	private RepeatingTask dynamiceRepeatingTask = null;
	/**
	 * Always removes the current task first, then schedules a new one only if the overlay is
	 * enabled and refresh is on. The period is seconds times 1000, so 30 gives 30000 ms. Each tick
	 * sets dynamicRefreshRequired and invalidates the map, so the next drawCacheable fetches a
	 * fresh image even though the view has not moved.
	 */
	private void handleDynamic() {
		if(dynamiceRepeatingTask != null) {
			TaskBoss.getInstance().removeTask(dynamiceRepeatingTask);
		}
		
		if(isEnabled() && isRefreshEnabled()) {
			dynamiceRepeatingTask = new RepeatingTask("WMS Dynamic Overlay: " + 
					getOverlayTitle(), getRefreshRateSeconds() * 1000) {
				
				@Override
				public void executeTask() {
					dynamicRefreshRequired = true;
					WPSOverlay.this.invalidateMap();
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


	@Override
	public boolean isGetFeatureSupported() {
		if (!capabilities.isImageMapSupported()) {
			for (WPSLayer wmsLayer : layers) {
				if (wmsLayer.getQueryable()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	@ScriptCallable
	public String generateGetFeatureInfoUrl(Point pixelPoint) {
		ImageTile imageTile = null;
		synchronized (readyImageLock) {
			imageTile = readyImageTile;
		}
		int width = imageTile.getImage().getWidth();
		int height = imageTile.getImage().getHeight();

		Envelope bounds = imageTile.getBounds();
		PointD ul = new PointD(bounds.minX, bounds.maxY);
		PointD lr = new PointD(bounds.maxX, bounds.minY);

		return generateWMSGetFeatureInfoUrl(width, height, ul, lr,
				bounds.getSrs(), pixelPoint);
	}

	@Override
	@ScriptCallable
	public boolean enableLayerWithId(String enabledLayerName) {
		boolean ret = false;
		
		layers.clear();//Clear all layers
		
		//Only one layer loaded
		enabledLayerIds.clear();
		enabledLayerIds.add(enabledLayerName);
		
		if (capabilities != null) {
			for (WPSLayer layer : capabilities.getLayers()) {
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
		
		layers.clear();//Clear all layers
		
		enabledLayerIds.add(enabledLayerName);
		//Only specified layers displayed
		
		if (capabilities != null) {
			for (WPSLayer layer : capabilities.getLayers()) {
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
		
		if(dynamicAlphas) {
			paint.setAlpha(getAlpha(null));
		} else {
			paint.setAlpha(255);
		}
		
		// TODO handle paint alpha
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		if(capabilitiesUrl != null) { //Default to primary endpoint
			return capabilitiesUrl;
		} else if (capabilities != null) {
			return capabilities.getGetCapabilitiesUrl() != null ? 
					capabilities.getGetCapabilitiesUrl() : capabilities.getCapabilitiesUrl();
		}
		return null;
	}
	
	public void setServiceEndpoint(String capabilitiesUrl) {
		this.capabilitiesUrl = capabilitiesUrl;
	}

	@Override
	@ScriptCallable
	public String getLayerName() {
		if (layers != null && layers.size() == 1) {
			return layers.get(0).getName();
		} else {
			return getOverlayTitle();
		}
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect what is drawn and requested.
	 */
	public Collection<WPSLayer> getLayers() {
		return layers;
	}

	@Override
	@ScriptCallable
	public Envelope getBounds() {
		return null; // TODO unhandled
	}

	@Override
	@ScriptCallable
	public List<SRS> getSupportedSrsList() {
		Set<SRS> srsSet = new LinkedHashSet<SRS>();
		for (WPSLayer wmsLayer : layers) {
			if (wmsLayer.getSupportedCrss() != null)
				srsSet.addAll(wmsLayer.getSupportedCrss());
		}
		return new ArrayList<SRS>(srsSet);
	}

	@Override
	@ScriptCallable
	public Image getIcon() {
		return new Image(new Resource("wms.png"));
	}

	@Override
	public List<DisplayableFeature> locateFeatures(PointD mapPointD,
			MapView mapView) {
		List<DisplayableFeature> features = new LinkedList<DisplayableFeature>();
		
		synchronized (readyImageLock) {
			if (readyImageTile != null && readyImageMap != null) {
				Point pixPt = mapView.getViewport().toPixels(mapPointD, null);
				
				Point tileLL = mapView.getViewport().toPixels(
																						readyImageTile
																								.getBounds().minX,
																						readyImageTile
																								.getBounds().minY,
																						null);
				Point tileUR = mapView.getViewport().toPixels(
																						readyImageTile
																								.getBounds().maxX,
																						readyImageTile
																								.getBounds().maxY,
																						null);
	
				// The tile's screen box uses the upper-right y as its minimum because screen y
				// grows downward.
				QuadToQuadTransformation quadToQuadTransformation = new QuadToQuadTransformation(
																																																												new Envelope(
																																																														SRS.SCREEN_PIXELS,
																																																														tileLL.getX(),
																																																														tileUR.getY(),
																																																														tileUR.getX(),
																																																														tileLL.getY()),
																																																												new Envelope(
																																																														SRS.SCREEN_PIXELS,
																																																														0,
																																																														0,
																																																														readyImageTile
																																																																.getImage()
																																																																.getWidth(),
																																																														readyImageTile
																																																																.getImage()
																																																																.getHeight()));
	
				net.dorroria.ccps.obj.panel.map.geometry.Point ptGeom = (net.dorroria.ccps.obj.panel.map.geometry.Point) quadToQuadTransformation
																																																												.apply(new net.dorroria.ccps.obj.panel.map.geometry.Point(
																																																																SRS.SCREEN_PIXELS,
																																																																pixPt.getX(),
																																																																pixPt.getY()));
				
				List<ImageMap.Area> areas = readyImageMap.getAreas();
				if (areas != null && areas.size() > 0) {
					for (final ImageMap.Area area : areas) {
						if (area.getGeometry() != null) {
							if (area.getGeometry().contains(ptGeom)) {
								// Each match is wrapped as a non-cacheable feature whose summary
								// is its title and whose display opens the area's link.
								features.add(new DisplayableFeature() {
									@ScriptCallable
									@Override
									public CharSequence getSummary() {
										return getTitle();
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
				
									@ScriptCallable
									@Override
									public BufferedGeometry getBufferedGeometry() {
										return new BufferedGeometry(
												area.getGeometry());
									}
				
									@Override
									public String getData(String dataName) {
										return null; // TODO - unhandled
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
		}

		return features;
	}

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
	
	@Override
	public int getDelayMillis() { 
		return 500; 
	}

	/* One layer */
	public String getLayerUUID() {
		for (String layerId :enabledLayerIds) {
			for (WPSLayer layer : capabilities.getLayers()) {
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
	public List<Layer> get3DMapLayers(ImageTileProvider provider, TiledMapLayer mapLayer, boolean forceEnable) {
		
		if(!supports3DTilingSystem()) {
			LOG.error(WPSOverlay.class, "The overlay " + getOverlayTitle() + " does not support 3D map projection systems");
			return null;
		}
		
		if(layer3D == null) {
			if(provider == null) {
				if (layer3D == null) {
					wmsProvider = new WmsImageTileProvider();
					
					String url = capabilities.getGetMapUrl();
					// The provider appends parameters directly, so the URL is made to end with
					// '?'.
					if(!url.endsWith("?")) {
						url+="?";
					}
					wmsProvider.setGetMapUrl(url);
					wmsProvider.setVersion(capabilities.getVersion());
					wmsProvider.setImageFormat(capabilities.getBestImageFormat() == null ? MimeType.png.getContentType() : capabilities.getBestImageFormat());
					wmsProvider.setMapProjection(supportsCrs(SRS.EPSG4326) ? ProjectionFactory.getWgs84GeographicProjection() : ProjectionFactory.getWebMercatorProjection());
					wmsProvider.setTilingSystem(supportsCrs(SRS.EPSG4326) ? new GeographicTilingSystem() : new WebMercatorTilingSystem());
					
					addLayers(wmsProvider, forceEnable);
					
					// Tiles are 256 pixels, and the tiling system is the provider's own.
					layer3D  = new TiledMapLayer(wmsProvider, wmsProvider.getTilingSystem(), 256);
				    layer3D.setEnabled(forceEnable ? true : isEnabled());
			        layer3D.setTileTessellator(new GeoPackageElevationTessellator(layer3D, null, true));
				}
			} else {
				if(wmsProvider == null) {
					wmsProvider = (WmsImageTileProvider)provider;
				}
				
				addLayers(wmsProvider, forceEnable);
				
				layer3D = mapLayer;
			}
		}
		
		List<Layer> layers = new ArrayList<Layer>();
		layers.add(layer3D);
		
		this.addAlphaListener(new AlphaListener() {
			@Override
			public void onChange(double alpha) {
				layer3D.setAlpha(Double.valueOf(alpha / 100.0).floatValue());
			}
		});
		
		// Converts the percentage to a 0..1 float; 75 becomes 0.75.
		layer3D.setAlpha(Double.valueOf(getAlphaPercent().doubleValue() / 100.0).floatValue());
		
		return layers;
	}
	
	public boolean supports3DTilingSystem() {
		// True if any layer supports EPSG:4326 or EPSG:3857, the two CRSs get3DMapLayers can tile.
		for(WPSLayer layer : layers) {
			if(layer.supportsCrs(SRS.EPSG4326)
					|| layer.supportsCrs(SRS.EPSG3857)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean supportsCrs(SRS crs) {
		for(WPSLayer layer : layers) {
			if(layer.supportsCrs(crs)) {
				return true;
			}
		}
		
		return false;
	}
	
	private void addLayers(WmsImageTileProvider wmsProvider, boolean forceEnable) {
		for(WPSLayer layer : layers) {
			// Each layer is added with its first style or an empty string, and is enabled if
			// forceEnable is set or the overlay is enabled.
			wmsProvider.addLayer(layer.getIdentifier(), layer.getStyles().isEmpty() ? "" : layer.getStyles().iterator().next(), forceEnable ? true : isEnabled());
		}
	}

	@Override
	public List<DisplayableFeature> locateFeatures(Envelope envelope,
			MapView mapView) {
		// Area queries find nothing and return null rather than an empty list.
		return null; //TODO implement
	}
}
