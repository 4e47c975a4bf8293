/*
 * Draws an ArcGIS map service as a map overlay, in one of two modes picked by
 * capabilities.isImageMapSupported(). When image maps are not supported, each view change requests
 * one export image for the whole viewport, and that image is drawn stretched to its envelope.
 * Otherwise the viewport is covered by tiles from the capabilities tile matrix set closest to the
 * current scale; they are fetched on a thread pool, cached persistently and drawn from
 * readyImageTiles. Fetchers publish results under locks and call invalidateMap, so the next draw
 * picks them up. cleanup shuts the pool down, and a fetcher that finishes afterwards finds
 * threadPoolExecutor null and drops its result.
 */
package net.dorroria.ccps.obj.panel.map.overlay.arcgis;

import java.io.IOException;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.cache.Cache;
import net.dorroria.ccps.cache.PersistentSerializableObjectCache;
import net.dorroria.ccps.geopackage.GeoPackageImageTile;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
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
import net.dorroria.ccps.parser.panel.map.overlay.ImageMapParser;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;
import net.dorroria.ccps.util.StringUtils;

public class ArcGISOverlay extends BasemapOverlay implements DynamicOverlay,
		GetFeatureOverlay, IdentifiableOverlay, DelayedOverlay {
	private static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * Package-visible flag; together with isEnabled() it decides in handleDynamic whether a
	 * periodic refresh task exists.
	 */
	boolean refreshEnabled;
	private int refreshRateSeconds;
	/**
	 * Guards readyImageTile and readyImageMap, which WMSImageTileFetcher writes on pool threads
	 * and drawCached, generateGetFeatureInfoUrl and locateFeatures read.
	 */
	private Object readyImageLock = new Object();
	private ImageTile readyImageTile;
	private ImageMap readyImageMap;
	/**
	 * Reused on every draw to avoid allocation; drawCached sets only its right and bottom edges to
	 * the image size and keeps its existing left and top.
	 */
	private final Rect srcRect = GraphicsFactory.createRect();
	/**
	 * Set by the repeating refresh task and reset by the next export-mode drawCacheable, which
	 * forces a new fetch even when the view has not moved.
	 */
	private boolean dynamicRefreshRequired;

	private final Paint paint;
	private static final int ZOOM_SCALE_ALLOWANCE = 3;
	/**
	 * 2^3 = 8, so setCurrentImageTiles lets imagery be stretched up to eight times past the finest
	 * matching tile scale before it gives up.
	 */
	private static final int SCALE_ALLOWANCE = (int) Math.pow(2,
			ZOOM_SCALE_ALLOWANCE);

	/**
	 * Created lazily by getThreadPoolExecutor and set back to null by cleanup; fetchers check it
	 * for null before publishing or retrying.
	 */
	private CCPSThreadPoolExecutor threadPoolExecutor;

	private ArcGISCapabilities capabilities;
	private final LinkedList<ArcGISLayer> layers;
	/**
	 * Layer ids asked for through enableLayerWithId; setCapabilities applies them again when
	 * capabilities arrive later.
	 */
	private final LinkedList<String> enabledLayerIds;

	private MapViewInvalidator mapViewInvalidator;
	private MapViewport mapViewport;
	/**
	 * Index of the tile matrix chosen by setCurrentImageTiles; it is -1 when even the first matrix
	 * is finer than the view scale.
	 */
	private int currentZoomLevel = 0;
	private TileMatrixSet currentTMS = null;

	/**
	 * lastWidth, lastScale and lastCenter form the snapshot that both hasMapViewChanged overloads
	 * compare against and update.
	 */
	private int lastWidth;
	private double lastScale;
	private PointD lastCenter;
	/**
	 * Insertion-ordered, so the center-first order built by addCurrentImageTiles carries through
	 * to requiredImageTiles and to the order of fetch submission.
	 */
	private final HashMap<String, ImageTile> currentImageTiles;
	/**
	 * Sorted by quadtree id, or by tile id, and guarded by its own monitor; a parent id sorts
	 * before every id that extends it, so a coarse fallback tile is drawn before the finer tiles
	 * inside it.
	 */
	private final TreeMap<String, ImageTile> readyImageTiles;
	/**
	 * Current tiles minus those already ready, rebuilt on each view change.
	 */
	private final HashSet<ImageTile> requiredImageTiles;
	/**
	 * Scratch points and rectangles reused by the draw methods so that drawing allocates nothing
	 * per tile.
	 */
	private final PointD tlCrs = new PointD();
	private final PointD brCrs = new PointD();
	private final Point tlPixel = GraphicsFactory.createPoint();
	private final Point brPixel = GraphicsFactory.createPoint();
	private final Rect dstRect = GraphicsFactory.createRect();

	/**
	 * Corners of the viewport in pixel and map coordinates; brPixelBounds is set to the canvas
	 * size before each conversion, while tlPixelBounds is never reassigned in this class.
	 */
	private final Point tlPixelBounds = GraphicsFactory.createPoint();
	private final Point brPixelBounds = GraphicsFactory.createPoint();
	private final PointD tlCrsBounds = new PointD();
	private final PointD brCrsBounds = new PointD();
	/**
	 * Shared builder for tile ids and covering ids; every user clears it before or after use.
	 */
	private final StringBuilder sb = new StringBuilder();
	/**
	 * Kept from the last view change, so an unchanged view still draws its ready tiles without
	 * rebuilding the tile set.
	 */
	private boolean hadDataAvailable;

	// do all common intialization here
	private ArcGISOverlay() {
		// Dither and antialiasing are off, while bitmap filtering is on so that stretched tiles
		// are smoothed when scaled.
		paint = GraphicsFactory.createPaint();
		paint.setDither(false);
		paint.setAntiAlias(false);
		paint.setFilterBitmap(true);
		layers = new LinkedList<ArcGISLayer>();
		enabledLayerIds = new LinkedList<String>();
		dynamicRefreshRequired = false;
		currentImageTiles = new LinkedHashMap<String, ImageTile>();
		readyImageTiles = new TreeMap<String, ImageTile>();
		requiredImageTiles = new LinkedHashSet<ImageTile>();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// Unsynchronized fast exit; the null check is repeated under the lock because another
		// thread may clean up at the same time.
		if (threadPoolExecutor == null) {
			return;
		}
		synchronized (this) {
			if (threadPoolExecutor != null) {
				threadPoolExecutor.shutdown();
				threadPoolExecutor = null;
				synchronized (readyImageTiles) {
					readyImageTiles.clear();
				}
				requiredImageTiles.clear();
				currentImageTiles.clear();
				lastWidth = 0;
				lastScale = 0;
				lastCenter = null;

				lastLayers.clear();
			}
		}
	}

	/**
	 * Obtain thread pool to handle image fetch requests, creating the thread if
	 * necessary.
	 * 
	 * @return The fetch requests thread pool.
	 */
	private ThreadPoolExecutor getThreadPoolExecutor() {
		// Double-checked creation: several draw calls may race here, but only the first one inside
		// the lock builds the pool, which has a fixed thread count, no idle timeout and an
		// unbounded queue.
		if (threadPoolExecutor == null) {
			synchronized (this) {
				if (threadPoolExecutor == null) {
					int threads = getMaxFetchThreads();
					threadPoolExecutor = new CCPSThreadPoolExecutor(
							"ArcGIS (" + getArcGISFetchName() + ") Fetch Thread",
							threads, 0, TimeUnit.SECONDS,
							new LinkedBlockingQueue<Runnable>());
				}
			}
		}
		return threadPoolExecutor;
	}

	protected String getArcGISFetchName() {
		// Used only in the pool thread name; capabilities must already be set.
		return capabilities.getCapabilitiesUrl();
	}

	protected int getMaxFetchThreads() {
		// Overridable fetch concurrency; the pool built here uses it as its thread count.
		int threads = 4;
		return threads;
	}

	public ArcGISOverlay(final String capabilitiesUrl) {
		// Capabilities load on a separate thread; until they arrive layers stays empty and both
		// draw methods return NOT_DRAWN.
		this();

		// Asynchronously initialize the Capabilities from the capabilitiesUrl
		// provided
		new Thread(new Runnable() {
			public void run() {
				try {
					setCapabilities(ArcGISCapabilitiesFetcher
							.fetchCapabilities(capabilitiesUrl));
					// Triggers a redraw once layers exist; this does nothing if no draw has yet
					// stored a mapViewInvalidator.
					invalidateMap();
				} catch (final Exception e) {
					LOG.errorShowAlert(ArcGISOverlay.class,
							"Error occured fetching ArcGISCapabilities:", e);
				}
			}
		}).start();
	}

	public ArcGISOverlay(final ArcGISCapabilities capabilities) {
		this();

		setCapabilities(capabilities);

	}

	/**
	 * Sets the capabilities for the basemap. If the basemap's desired layer is
	 * already defined, it will be enabled. Otherwise all layers will be
	 * enabled.
	 * 
	 * @param capabilities
	 */
	public void setCapabilities(final ArcGISCapabilities capabilities) {
		// A null value is stored but leaves layers untouched. With no requested ids, every
		// capability layer is appended; otherwise only layers matching the requested ids are kept,
		// in id order, and one id may match several layers.
		this.capabilities = capabilities;
		if (capabilities != null) {
			if (enabledLayerIds.isEmpty()) {
				layers.addAll(capabilities.getLayers());
			} else {
				layers.clear();
				for (final String layerId : enabledLayerIds) {
					for (final ArcGISLayer layer : capabilities.getLayers()) {
						if (layerId.equals(layer.getIdentifier())) {
							layers.add(layer);
						}
					}
				}
			}
		}
	}

	@Override
	public RenderStatus drawCached(final MapViewCanvas canvas,
			final MapViewInvalidator mapViewInvalidator, final long when,
			final DeferredFeatureResponse deferred) {

		// Draws the single export image, if one is ready, stretched to its envelope so it follows
		// panning and zooming until a newer image replaces it. It returns DRAWN whenever layers is
		// not empty, even if no image has arrived yet.
		if (layers.isEmpty()) {
			return RenderStatus.NOT_DRAWN;
		}

		Canvas paintCanvas = canvas.getCanvas();

		// save the mapViewInvalidator
		this.mapViewInvalidator = mapViewInvalidator;

		final MapViewport mapViewport = canvas.getMapViewport();

		synchronized (readyImageLock) {
			if (readyImageTile != null) {
				final Envelope bounds = readyImageTile.getBounds();
				// The envelope's minX/maxY corner is the top-left and its maxX/minY corner is the
				// bottom-right, because map y grows upward while pixel y grows downward.
				tlCrs.x = bounds.minX;
				tlCrs.y = bounds.maxY;
				brCrs.x = bounds.maxX;
				brCrs.y = bounds.minY;
				mapViewport.toPixels(tlCrs, tlPixel);
				mapViewport.toPixels(brCrs, brPixel);
				srcRect.set(
						srcRect.left(),
						srcRect.top(),
						readyImageTile.getImage().getWidth(),
						readyImageTile.getImage().getHeight());

				dstRect.set(tlPixel.getX(), tlPixel.getY(), brPixel.getX(),
						brPixel.getY());

				paintCanvas.drawBitmap(readyImageTile.getImage(), srcRect,
						dstRect, paint);
			}
		}
		return RenderStatus.DRAWN;
	}

	@Override
	public RenderStatus drawCacheable(final MapViewCanvas canvas,
			final MapViewInvalidator mapViewInvalidator, final long when,
			final DeferredFeatureResponse deferred, final boolean synchronous) {

		// Export mode; capabilities must be non-null here because it is dereferenced before any
		// other check.
		if (!capabilities.isImageMapSupported()) {

			if (layers.isEmpty()) {
				return RenderStatus.NOT_DRAWN;
			}

			final Canvas paintCanvas = canvas.getCanvas();

			// save the mapViewInvalidator
			this.mapViewInvalidator = mapViewInvalidator;

			final MapViewport mapViewport = canvas.getMapViewport();

			// This overload compares the canvas width; the tile path below uses the other
			// overload, which also notices layer changes.
			if (hasMapViewChanged(canvas) || dynamicRefreshRequired) {
				dynamicRefreshRequired = false;
				final ImageTile currentImageTile = getCurrentImageTile(
						mapViewport, paintCanvas.getWidth(),
						paintCanvas.getHeight());
				synchronized (this) {
					try {
						final ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
						// Clears pending requests for earlier views so only the newest one is
						// fetched; a request already running still finishes and may publish its
						// image.
						theExecutor.getQueue().clear();
						theExecutor
								.execute(new WMSImageTileFetcher(currentImageTile));
					} catch (final RejectedExecutionException e) {
						LOG.warn(ArcGISOverlay.class,
								"Failed to execute image fetcher, layer must be removed (Executor is shutdown).");
						return RenderStatus.NOT_DRAWN;
					}
				}
			}
			// Draws whatever export image is ready, which may still belong to the previous view
			// until the new fetch completes.
			return drawCached(canvas, mapViewInvalidator, when, deferred);
		}

		if (layers.isEmpty()) {
			return RenderStatus.NOT_DRAWN;
		}

		final Canvas paintCanvas = canvas.getCanvas();

		this.mapViewInvalidator = mapViewInvalidator;
		mapViewport = canvas.getMapViewport();

		// Tile mode: when the view changes, the tile set is rebuilt, tiles that are already ready
		// are skipped, and the rest are queued center-first.
		if (hasMapViewChanged(mapViewport)) {
			hadDataAvailable = setCurrentImageTiles(mapViewport,
					paintCanvas.getWidth(), paintCanvas.getHeight());
			// Cleared even when no data is available, so stale requests are not carried into a
			// view that draws nothing.
			requiredImageTiles.clear();
			// if there is no data available, don't do the checks for data to
			// display
			if (hadDataAvailable) {

				requiredImageTiles.addAll(currentImageTiles.values());
				synchronized (readyImageTiles) {
					// Removal uses ImageTile equality, so a tile already published is not fetched
					// again.
					requiredImageTiles.removeAll(readyImageTiles.values());
				}

				synchronized (this) {
					try {
						final ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
						// Pending fetches for the previous view are dropped before the new set is
						// queued.
						theExecutor.getQueue().clear();
						for (final ImageTile imageTile : requiredImageTiles) {
							final Runnable fetcher = getImageTileFetcher(imageTile);
							theExecutor.execute(fetcher);
						}
					} catch (final RejectedExecutionException e) {
						LOG.warn(ArcGISOverlay.class,
								"Failed to execute image tile fetcher, layer must be removed (Executor is shutdown).");
						return RenderStatus.NOT_DRAWN;
					}
				}
			}
		}

		// Stays NOT_DRAWN unless at least one ready tile has an image.
		RenderStatus renderStatus = RenderStatus.NOT_DRAWN;

		if (hadDataAvailable) {
			// draw any remaining bitmaps
			synchronized (readyImageTiles) {
				// Pruning runs inside the same lock as drawing, so no fetcher can add a tile
				// between the cleanup and the loop below.
				pruneReadyImageTiles();
				for (final ImageTile imageTile : readyImageTiles.values()) {
					if (imageTile.getImage() != null) {
						renderStatus = RenderStatus.DRAWN;
						final Envelope bounds = imageTile.getBounds();
						tlCrs.x = bounds.minX;
						tlCrs.y = bounds.maxY;
						brCrs.x = bounds.maxX;
						brCrs.y = bounds.minY;
						this.mapViewport.toPixels(tlCrs, tlPixel);
						this.mapViewport.toPixels(brCrs, brPixel);
						dstRect.set(tlPixel.getX(), tlPixel.getY(),
								brPixel.getX(), brPixel.getY());
						paintCanvas.drawBitmap(imageTile.getImage(), null,
								dstRect, paint);
					} else if (NetworkStatus.getInstance().isOnline()) {
						LOG.error(ArcGISOverlay.class,
								"Expected image was not found");
					}
				}
			}
		}
		return renderStatus;
	}

	private boolean hasMapViewChanged(final MapViewCanvas canvas) {
		// Returns true and records the new width, scale and center when any of them differs. For
		// example, a pan changes the center, so the first draw after it returns true and the
		// second returns false.
		final int width = canvas.getCanvas().getWidth();
		final double scale = canvas.getMapViewport().getScale();
		final PointD center = canvas.getMapViewport().getCenter();
		if (width == lastWidth && scale == lastScale && center.equals(lastCenter)) {
			return false;
		}

		lastWidth = width;
		lastScale = scale;
		lastCenter = center;
		return true;
	}

	protected Runnable getImageTileFetcher(final ImageTile imageTile) {
		// Overridable factory for the tile-mode fetcher submitted by drawCacheable.
		return new ImageTileFetcher(imageTile);
	}

	/**
	 * Scratch sets for pruneReadyImageTiles, reused so that pruning allocates nothing.
	 */
	private final HashSet<String> tilesToPrune = new HashSet<String>();
	private final HashSet<String> coveringTiles = new HashSet<String>(4);

	private void pruneReadyImageTiles() {
		// Keeps ready tiles that still help the current view and drops the rest; with no current
		// tiles there is nothing to compare against, so everything is kept.
		if (currentImageTiles.isEmpty()) {
			return;
		}

		final Set<String> currentImageTileIds = currentImageTiles.keySet();
		// The mode is chosen from the first current tile only: if it has a quadtree id, every tile
		// is treated as quadtree-keyed.
		final boolean useQuadTreePruning = currentImageTiles.values().iterator()
				.next().getQuadTreeId() != null;

		final Set<String> readyImageTileIds = readyImageTiles.keySet();

		tilesToPrune.clear();

		Iterator<String> readyImageTileIdsIter = readyImageTileIds.iterator();
		// if using flat google tiling (like ArcGIS tiled WMS)
		if (!useQuadTreePruning) {
			// for each loaded tile
			while (readyImageTileIdsIter.hasNext()) {
				final String quadTreeId = readyImageTileIdsIter.next();
				if (!currentImageTileIds.contains(quadTreeId)) {
					readyImageTileIdsIter.remove();
				}
			}
		} else { // otherwise if using recursive quadtree tiling (like bing/geopackage)
			// Assumes every current id has the same length, taken from the first one; that length
			// is the zoom depth the view wants.
			final int preferredLength = currentImageTileIds.iterator().next()
					.length();

			while (readyImageTileIdsIter.hasNext()) {
				final String quadTreeId = readyImageTileIdsIter.next();

				// handle zoom removal
				if (readyImageTiles.get(quadTreeId) instanceof GeoPackageImageTile && ((GeoPackageImageTile) readyImageTiles
						.get(quadTreeId)).getZoomLevel() != getCurrentZoomLevel()) {
					readyImageTileIdsIter.remove();
					continue;
				}

				// if there is no image tile for the current quadtree id
				if (!currentImageTileIds.contains(quadTreeId)) {
					// tiles of the current length that are no longer needed are removed
					if (quadTreeId.length() == preferredLength) {
						readyImageTileIdsIter.remove();
					} else {
						// Ready tiles from other depths are only marked here, because deciding
						// whether they are still needed requires the full ready set and the
						// iterator is still open.
						tilesToPrune.add(quadTreeId);
					}
				}
			}

			if (tilesToPrune.isEmpty()) {
				return;
			}

			for (final String readyQuadTreeId : tilesToPrune) {
				boolean tileRequired = false;
				// if ready quadtreeid is too short
				if (readyQuadTreeId.length() < preferredLength) {
					// clear covering tiles and get new ones if required
					coveringTiles.clear();
					final int lenDiff = preferredLength - readyQuadTreeId.length();
					populateQuadTreeCoveringTiles(Math.min(lenDiff, 5),
							readyQuadTreeId);
					// if any covering tiles are required but not yet ready,
					// don't remove this tile
					coveringTiles.removeAll(readyImageTileIds);
					coveringTiles.retainAll(currentImageTileIds);
					if (!coveringTiles.isEmpty()) {
						tileRequired = true;
					}
				} else {
					// A finer tile stays while its ancestor at the preferred depth is current but
					// not ready; for instance "012301" with preferred length 4 checks "0123".
					final String coveringTile = readyQuadTreeId.substring(0,
							preferredLength);
					// if the covering tile is required but not yet ready, don't
					// remove this tile
					if (!readyImageTileIds.contains(coveringTile)
							&& currentImageTileIds.contains(coveringTile)) {
						tileRequired = true;
					}
				}
				if (!tileRequired) {
					// The removal goes through the map rather than the iterator, which has already
					// finished, so it causes no concurrent modification.
					readyImageTiles.remove(readyQuadTreeId);
				}
			}
		}
	}

	private void populateQuadTreeCoveringTiles(final int len, final String base) {
		// Adds the four child ids of base and recurses len levels deep, so len 2 gives 4 + 16 = 20
		// ids and the cap of 5 gives at most 1364. The recursion overwrites sb, which is why each
		// iteration clears it and rebuilds from base.
		for (int i = 0; i < 4; i++) {
			StringUtils.clear(sb);
			sb.append(base);
			coveringTiles.add(sb.append(i).toString());
			if (len > 1) {
				populateQuadTreeCoveringTiles(len - 1, sb.toString());
			}
		}
	}

	protected class ImageTileFetcher implements Runnable {
		/**
		 * One persistent cache shared by every overlay instance, obtained through
		 * getCacheInstance.
		 */
		private final Cache<ImageTile> cache = getCacheInstance();

		/**
		 * Counts attempts: the first failure resubmits the fetcher, and the second one falls
		 * through to unavailable().
		 */
		private static final int MAX_RETRIES = 2;
		protected final ImageTile imageTile;
		private int retries;

		public ImageTileFetcher(final ImageTile imageTile) {
			this.imageTile = imageTile;
			retries = 0;
		}

		@Override
		public void run() {

			// A cached image is published without being cached again; on a cache miss the tile is
			// downloaded only when online, and offline it goes straight to the unavailable path.
			ImageTile cacheImageTile = cache.get(imageTile.getId());

			if (cacheImageTile != null && cacheImageTile.getImage() != null) {
				updateImageTile(cacheImageTile.getImage());
			} else if (NetworkStatus.getInstance().isOnline()) {
				try {
					final HashMap<String, String> headers = new HashMap<String, String>();
					// The header map is passed to the downloader with a cache-control key, and the
					// value read back afterward is parsed for max-age to set the cache expiry.
					headers.put("cache-control", null);
					final Bitmap newImage = BitmapDownloader.download(
							fixUrlParameters(imageTile.getImageUrl()), headers);
					if (newImage != null) {
						updateImageTile(newImage, true, System.currentTimeMillis()
								+ parseMaxAgeFromCacheControlHeader(headers
										.get("cache-control")));

					} else {
						throw new IOException("Image shouldn't be null");
					}
				} catch (final Exception e) {
					retries++;
					if (retries < MAX_RETRIES) {
						synchronized (ArcGISOverlay.this) {
							if (threadPoolExecutor != null) {
								// The same instance is resubmitted, so its retry count carries
								// over; nothing is resubmitted after cleanup has cleared the pool.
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

		private String fixUrlParameters(String imageUrl) {

			final String quadTreeId = imageTile.getQuadTreeId();
			// Fills the {BingTileId} placeholder with the quadtree id's digits only; for example,
			// an id of "q0123" becomes "0123".
			if (quadTreeId != null) {
				// Replace quadTreeId
				imageUrl = imageUrl.replace("{BingTileId}",
						quadTreeId.replaceAll("[^0-9]", ""));
			}

			return imageUrl;
		}

		private long parseMaxAgeFromCacheControlHeader(
				final String cacheControlString) {
			// Finds max-age in a comma-separated header, ignoring case and spaces, and returns it
			// in milliseconds; for example, "no-cache, Max-Age=3600" gives 3600000. A missing
			// header or directive, or a value that cannot be parsed, gives Long.MAX_VALUE.
			if (cacheControlString != null) {
				final String[] splittedCacheControlString = cacheControlString
						.split(",");
				for (String piece : splittedCacheControlString) {
					piece = piece.trim().toLowerCase(Locale.getDefault());
					if (piece.startsWith("max-age=")) {
						final String number = piece.substring("max-age=".length());
						try {
							return 1000 * Long.parseLong(number);
						} catch (final NumberFormatException e) {
							LOG.error(ArcGISOverlay.class,
									"Unable to parse Cache-Control header: "
											+ piece, e);
							return Long.MAX_VALUE;
						}
					}
				}
			}
			return Long.MAX_VALUE;
		}

		private void unavailable() {
			final Bitmap unavailableImage = getUnavailableImage();
			// Without a placeholder image, a failure is only logged when online; offline, a null
			// placeholder is published so the tile counts as ready and its fetch is not repeated
			// for this view.
			if (unavailableImage == null
					&& NetworkStatus.getInstance().isOnline()) {
				LOG.error(ArcGISOverlay.class,
						"Failed to retrieve tile " + imageTile);
			} else {
				updateImageTile(unavailableImage);
			}
		}

		protected void updateImageTile(final Bitmap image) {
			// Publishes the image without caching it; this is used for cache hits and
			// placeholders.
			updateImageTile(image, false, -1L);
		}

		protected void updateImageTile(final Bitmap image,
				final boolean shouldCache, final long expiry) {
			// The image is set on the tile before it becomes visible in readyImageTiles, so a draw
			// never sees a published tile that is still empty.
			imageTile.setImage(image);
			synchronized (readyImageTiles) {
				synchronized (ArcGISOverlay.class) {
					if (threadPoolExecutor != null) {
						// The key must match the one pruneReadyImageTiles compares against: the
						// quadtree id when one exists, otherwise the tile id.
						readyImageTiles
								.put(imageTile.getQuadTreeId() != null ? imageTile
										.getQuadTreeId() : imageTile.getId(),
										imageTile);
					}
				}
			}
			invalidateMap();

			if (shouldCache) {
				// Only downloaded images are cached, and they expire at the current time plus the
				// parsed max-age.
				cache.put(imageTile.getId(), imageTile, new Date(expiry));
			}
		}
	}

	void invalidateMap() {
		// Does nothing until a draw call has stored an invalidator.
		if (mapViewInvalidator != null) {
			mapViewInvalidator.invalidateMap();
		}
	}

	private ImageTile getCurrentImageTile(final MapViewport viewport,
			final int width, final int height) {
		// Builds one export request covering the whole canvas; the URL doubles as the id, so
		// identical views produce equal ids, and the envelope runs from the bottom-left to the
		// top-right in map coordinates.
		brPixelBounds.set(width, height);
		viewport.fromPixels(tlPixelBounds, tlCrsBounds);
		viewport.fromPixels(brPixelBounds, brCrsBounds);
		final ImageTile imageTile = new ImageTile();
		imageTile.setImageUrl(generateArcGISWMSGetMapUrl(width, height,
				tlCrsBounds, brCrsBounds, viewport.getSrs()));
		imageTile.setId(imageTile.getImageUrl());
		imageTile.setBounds(new Envelope(viewport.getSrs(), tlCrsBounds.x,
				brCrsBounds.y, brCrsBounds.x, tlCrsBounds.y));
		imageTile.setTimestamp(System.currentTimeMillis());
		return imageTile;
	}

	private String generateArcGISWMSGetMapUrl(int width, int height, PointD ul, PointD lr, SRS srs) {
		// Joins the layer identifiers and drops the trailing comma, so layers 0 and 2 give
		// "show:0,2". layers must not be empty, which both draw paths check before calling this.
		String layers = "";
		for (ArcGISLayer layer : this.layers) {
			layers += layer.getIdentifier() + ",";
		}
		layers = layers.substring(0, layers.length()-1);
		
		// Strips "?f=json" from the capabilities URL and appends /export with a transparent PNG
		// request whose bounding box and image share the viewport's spatial reference.
		final String url = capabilities.getCapabilitiesUrl().replace("?f=json", "") + "/export"
				+ "?bbox=" + ul.x + "%2C" + ul.y + "%2C" + lr.x + "%2C" + lr.y
				+ "&bboxSR=" + srs.getId()
				+ "&layers=show:" + layers
				+ "&size=" + width + "%2C" + height
				+ "&imageSR=" + srs.getId()
				+ "&format=png"
				+ "&transparent=true" 
				+ "&dpi=96"
				+ "&f=image";
		return url;
	}

	/**
	 * Feature info requests are not supported; always returns an empty string.
	 */
	private String generateArcGISWMSGetFeatureInfoUrl(final int width,
			final int height, final PointD ul, final PointD lr, final SRS srs,
			final Point identifyFeaturePixelPoint) {
		return "";
	}

	/**
	 * Checks whether the viewport size, scale, center or the layer list has
	 * changed since the last call.
	 */
	boolean hasMapViewChanged(final MapViewport mapViewport) {
		// When width, scale and center are unchanged, a difference in the layer list still counts
		// as a change, and the list is copied. On a real view change lastLayers is emptied, so the
		// next unchanged call reports one more change while it records the layers.
		final int width = mapViewport.getMapView().getWidth();
		final double scale = mapViewport.getScale();
		final PointD center = mapViewport.getCenter();
		if (width == lastWidth && scale == lastScale
				&& center.equals(lastCenter)) {
			if (!layers.equals(lastLayers)) {
				lastLayers.clear();
				lastLayers.addAll(layers);
				return true;
			}
			return false;
		}
		lastWidth = width;
		lastScale = scale;
		lastCenter = center;
		lastLayers.clear();
		return true;
	}

	private final LinkedList<ArcGISLayer> lastLayers = new LinkedList<ArcGISLayer>();

	private static Cache<ImageTile> CACHE_INSTANCE;

	/**
	 * Lazily creates a single cache that all instances share; the method is synchronized at class
	 * level so concurrent first calls build only one.
	 */
	synchronized static Cache<ImageTile> getCacheInstance() {
		if (CACHE_INSTANCE == null) {
			CACHE_INSTANCE = new PersistentSerializableObjectCache<ImageTile>(
					"ArcGISOverlay", 10000, 10, ImageTile.class);
		}
		return CACHE_INSTANCE;
	}

	private boolean setCurrentImageTiles(final MapViewport viewport,
			final int width, final int height) {
		brPixelBounds.set(width, height);
		// Returns false, leaving currentImageTiles as it was, when either spatial reference is
		// missing or the two differ; in that case no tiles are drawn.
		if (viewport.getSrs() == null
				|| capabilities.getSrs() == null
				|| !viewport.getSrs().equals(SRS.valueOf(capabilities.getSrs()))) {
			return false;
		}
		viewport.fromPixels(tlPixelBounds, tlCrsBounds);
		viewport.fromPixels(brPixelBounds, brCrsBounds);
		currentImageTiles.clear();

		// Uses the smaller of the plain and density-adjusted scales, divided by 0.00028, to
		// compare against the tile matrix scale denominators.
		final double scale = Math.min(viewport.getScale(),
				viewport.getDensityAdjustedScale())
				/ 0.00028;

		for (final ArcGISLayer layer : layers) {

			double lastScale = 0;

			TileMatrixSet.TileMatrix tileMatrix = null;
			final TileMatrixSet tileMatrixSet = capabilities.getTileSet();

			currentTMS = tileMatrixSet;
			
			int i = -1;
			// Keeps the last matrix whose denominator is at least the view scale. For example,
			// with denominators 1000, 500 and 250 and a view scale of 300, the loop stops at 250
			// and picks 500 at index 1.
			for (final TileMatrixSet.TileMatrix temp : tileMatrixSet.getTileMatrices()) {
				if (temp.getScaleDenominator() < scale) {
					break;
				}
				i++;
				tileMatrix = temp;
				lastScale = temp.getScaleDenominator();
			}

			currentZoomLevel = i;
		
			// don't display over-zoomed imagery if disabled in properties
			if (scale < (lastScale / SCALE_ALLOWANCE)
					&& (i < (tileMatrixSet.getTileMatrices().size() - 1) || !PropertyManager
							.booleanValueForKey("AllowOverzooming", false))) {
				return false;
			}

			if (tileMatrix != null) {
				final int buffer = getBufferTiles();

				// Converts the viewport corners to column and row ranges, widens them by
				// getBufferTiles(), and clamps them at the low end to 0 and at the high end to the
				// matrix column and row counts.
				int startCol = tileMatrix.getCol(tlCrsBounds.x) - buffer;
				int endCol = tileMatrix.getCol(brCrsBounds.x) + buffer;
				int startRow = tileMatrix.getRow(tlCrsBounds.y) - buffer;
				int endRow = tileMatrix.getRow(brCrsBounds.y) + buffer;

				startCol = Math.max(startCol, 0);
				endCol = Math.min(endCol, tileMatrix.getCols());
				startRow = Math.max(startRow, 0);
				endRow = Math.min(endRow, tileMatrix.getRows());
				addCurrentImageTiles(layer, tileMatrix, startRow, startCol, endRow,
						endCol);

				// only handle one layer (scale identical) but multiple layers
				// are rendered
				return true;
			}
		}
		currentTMS = null;
		return false;
	}

	private void addCurrentImageTiles(final ArcGISLayer layer, final TileMatrixSet.TileMatrix tileMatrix,
			final int startRow, final int startCol, final int endRow,
			final int endCol) {
		// Recurses into the inner rectangle before adding this ring, so the innermost tiles are
		// inserted first. For example, rows and columns 0 to 4 add (2,2) first, then the ring from
		// 1 to 3, then the outer ring; a single row or column skips the second add so no tile is
		// added twice.
		if (startRow <= endRow && startCol <= endCol) {
			addCurrentImageTiles(layer, tileMatrix, startRow + 1, startCol + 1,
					endRow - 1, endCol - 1);
		}
		for (int i = startRow; i <= endRow; i++) {
			addCurrentImageTile(layer, tileMatrix, i, startCol);
			if (startCol < endCol) {
				addCurrentImageTile(layer, tileMatrix, i, endCol);
			}
		}
		for (int j = startCol + 1; j <= (endCol - 1); j++) {
			addCurrentImageTile(layer, tileMatrix, startRow, j);
			if (startRow < endRow) {
				addCurrentImageTile(layer, tileMatrix, endRow, j);
			}
		}
	}

	private void addCurrentImageTile(final ArcGISLayer layer, final TileMatrixSet.TileMatrix tileMatrix, final int i,
			final int j) {
		// i is the row and j the column, but getImageTile takes the column first.
		final ImageTile imageTile = getImageTile(layer, tileMatrix.getIdentifier(),
				j, i);
		// The id combines the capabilities URL, layer, row, column and matrix, so tiles from
		// different services or zoom levels never collide in the cache.
		imageTile.setId(sb.append(capabilities.getCapabilitiesUrl()).append(":")
				.append(layer.getIdentifier()).append(":").append(i).append(",")
				.append(j).append("[").append(":")
				.append(tileMatrix.getIdentifier()).append("]").toString());
		StringUtils.clear(sb);
		imageTile.setBounds(tileMatrix.getBounds(i, j));
		currentImageTiles.put(imageTile.getId(), imageTile);
	}

	/**
	 * Creates an image tile whose URL is the layer's tile template filled in
	 * for the given matrix, column and row.
	 */
	protected ImageTile getImageTile(ArcGISLayer layer, final String tileMatrixId, final int curCol,
			final int curRow) {
		// Overridable, so subclasses can build tiles differently, for instance with a quadtree id.
		final ImageTile imageTile = new ImageTile();
		String imageUrl = layer.getReplacedGetTileTemplate(capabilities, tileMatrixId, curCol, curRow);
		imageTile.setImageUrl(imageUrl);
		return imageTile;
	}

	private class WMSImageTileFetcher implements Runnable {

		private static final int MAX_RETRIES = 2;

		private final ImageTile imageTile;
		private int retries;

		public WMSImageTileFetcher(final ImageTile imageTile) {
			this.imageTile = imageTile;
			retries = 0;
		}

		@Override
		public void run() {
			// Does nothing while offline and does not retry in that case.
			if (NetworkStatus.getInstance().isOnline()) {
				try {
					imageTile.setImage(BitmapDownloader.download(
							imageTile.getImageUrl(), null));

					// parse ImageMap from Image Map of image tile url from same
					// server
					ImageMap imageMap = null;
					try {
						if (capabilities.isImageMapSupported()) {
							// Requests the same image with its FORMAT parameter switched to HTML;
							// the pattern replaces only the first FORMAT= that is followed by '&'.
							// An image-map failure is logged and leaves imageMap null without
							// dropping the image.
							final String imageMapUrl = imageTile.getImageUrl()
									.replaceFirst("FORMAT=.*?&", "FORMAT=text/html&");
							final HttpContent imageMapContent = HttpClient
									.doGet(imageMapUrl);
							imageMap = ImageMapParser.parse(imageMapContent
									.getContent().toString());
						}
					} catch (final Exception e) {
						LOG.error(ArcGISOverlay.class,
								"Failed to parse image map.", e);
					}

					if (imageTile.getImage() == null) {
						throw new IOException("Image shouldn't be null");
					}

					// The tile and its image map are published together under readyImageLock, and
					// only while the pool still exists.
					synchronized (readyImageLock) {
						synchronized (ArcGISOverlay.class) {
							if (threadPoolExecutor != null) {
								readyImageTile = imageTile;
								readyImageMap = imageMap;
							}
						}
					}
					invalidateMap();
				} catch (final Exception e) {
					retries++;
					if (retries < MAX_RETRIES) {
						synchronized (ArcGISOverlay.this) {
							if (threadPoolExecutor != null) {
								// Puts itself directly back on the pool's queue; after a second
								// failure it only logs.
								threadPoolExecutor.getQueue().add(this);
							}
						}
					} else {
						LOG.error(ArcGISOverlay.class,
								"Failed to retrieve tile " + imageTile);
					}
				}
			}
		}
	}

	/**
	 * Enables the layers with the given id if they exist
	 * 
	 * @param enabledLayerId
	 * @return true if a layer with the id exists and is enabled, false otherwise
	 */
	@Override
	public boolean enableLayerWithId(final String enabledLayerId) {
		// Replaces the requested ids and the layer list with this single id; the id is remembered
		// even before capabilities load, in which case this returns false and setCapabilities
		// applies it later.
		boolean ret = false;
		layers.clear();
		enabledLayerIds.clear();
		enabledLayerIds.add(enabledLayerId);
		if (capabilities != null) {
			for (final ArcGISLayer layer : capabilities.getLayers()) {
				if (enabledLayerId.equals(layer.getIdentifier())) {
					layers.add(layer);
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	@ScriptCallable
	public void setAlphaPercent(final Integer alphaPercent) {
		super.setAlphaPercent(alphaPercent);
		// Keeps the paint used for drawing in step with the alpha stored by the superclass.
		paint.setAlpha(getAlpha(null));
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		// Prefers the GetCapabilities URL and falls back to the capabilities URL when it is null.
		return capabilities.getGetCapabilitiesUrl() != null ? capabilities
				.getGetCapabilitiesUrl() : capabilities.getCapabilitiesUrl();
	}

	@Override
	@ScriptCallable
	public String getLayerName() {
		// Returns the name of the first capability layer matching a requested id; otherwise it
		// uses the first active layer, which must exist.
		for (String layerId : enabledLayerIds) {
			for (final ArcGISLayer layer : capabilities.getLayers()) {
				if (layerId.equals(layer.getIdentifier())) {
					return layer.getName();
				}
			}
		}
		return layers.get(0).getName();
	}

	/**
	 * Gets the Image that will display on a failure to retrieve a tile
	 * 
	 * @return Bitmap
	 */
	protected Bitmap getUnavailableImage() {
		// Overridable placeholder for failed tiles; null means failures are only logged.
		return null;
	}

	protected int getBufferTiles() {
		// Extra tiles added around the viewport on every side; none by default.
		return 0;
	}

	@Override
	@ScriptCallable
	public Envelope getBounds() {
		return capabilities.getBounds();
	}

	@Override
	@ScriptCallable
	public List<SRS> getSupportedSrsList() {
		// Union of every active layer's supported systems, in first-seen order with duplicates
		// removed.
		final Set<SRS> srss = new LinkedHashSet<SRS>();
		if (layers != null) {
			for (final ArcGISLayer layer : layers) {
				final List<SRS> supported = layer.getSupportedCrss();
				if (supported != null) {
					srss.addAll(supported);
				}
			}
		}
		return new ArrayList<SRS>(srss);
	}

	@Override
	@ScriptCallable
	public Image getIcon() {
		if (capabilities.isImageMapSupported()) {
			return new Image(new Resource("wmts.png"));
		}
		return new Image(new Resource("wms.png"));
	}

	@ScriptCallable
	public int getCurrentZoomLevel() {
		// May be -1 when no tile matrix is coarse enough for the view.
		return currentZoomLevel;
	}

	@ScriptCallable
	public String getTileMatrixSetIdentifier() {
		if (currentTMS == null) {
			return "";
		}
		return this.currentTMS.getIdentifier();
	}

	@ScriptCallable
	public int getNumberOfMatrices() {
		if (currentTMS == null) {
			return 0;
		}
		return this.currentTMS.getTileMatrices().size();
	}

	@Override
	@ScriptCallable
	public boolean isDynamicSupported() {
		return true;
	}

	@Override
	@ScriptCallable
	public void setEnabled(final Boolean enabled) {
		super.setEnabled(enabled);
		handleDynamic();
	}

	@Override
	@ScriptCallable
	public void setRefreshEnabled(final Boolean refreshEnabled) {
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
	public void setRefreshRateSeconds(final Integer refreshRateSeconds) {
		this.refreshRateSeconds = refreshRateSeconds;
		handleDynamic();
	}

	@Override
	@ScriptCallable
	public Integer getRefreshRateSeconds() {
		return refreshRateSeconds;
	}

	private RepeatingTask dynamiceRepeatingTask = null;
	private boolean addedToMap;

	private void handleDynamic() {
		// Always removes the previous task first, so changing the rate or switching refresh off
		// never leaves two tasks running.
		if (dynamiceRepeatingTask != null) {
			TaskBoss.getInstance().removeTask(dynamiceRepeatingTask);
		}
		if (isEnabled() && isRefreshEnabled()) {
			// The period is given in milliseconds, so 30 seconds becomes 30000.
			dynamiceRepeatingTask = new RepeatingTask("ArcGIS WMS Dynamic Overlay: "
					+ getOverlayTitle(), getRefreshRateSeconds() * 1000) {

				@Override
				public void executeTask() {
					// Only export mode reads this flag. mapViewInvalidator is dereferenced
					// directly here, so a draw must have happened before the first tick.
					dynamicRefreshRequired = true;
					mapViewInvalidator.invalidateMap();
				}

				@Override
				public boolean runInBackground() {
					return false;
				}

				@Override
				public void clear() {
					super.clear();
				}
			};
			TaskBoss.getInstance().addTask(dynamiceRepeatingTask);
		}
	}

	@Override
	public boolean isGetFeatureSupported() {
		// True only in export mode and only when at least one active layer is queryable.
		if (!capabilities.isImageMapSupported()) {
			for (final ArcGISLayer arcwmsLayer : layers) {
				if (arcwmsLayer.getQueryable()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	@ScriptCallable
	public String generateGetFeatureInfoUrl(final Point pixelPoint) {
		// Requires a ready export image; its size and envelope describe the request, but the
		// helper always returns an empty string.
		ImageTile imageTile = null;
		synchronized (readyImageLock) {
			imageTile = readyImageTile;
		}
		final int width = imageTile.getImage().getWidth();
		final int height = imageTile.getImage().getHeight();
		final Envelope bounds = imageTile.getBounds();
		final PointD ul = new PointD(bounds.minX, bounds.maxY);
		final PointD lr = new PointD(bounds.maxX, bounds.minY);

		return generateArcGISWMSGetFeatureInfoUrl(width, height, ul, lr,
				bounds.getSrs(), pixelPoint);
	}

	@Override
	@ScriptCallable
	public void setIsAddedToMap(final boolean addedToMap) {
		this.addedToMap = addedToMap;
	}

	@Override
	@ScriptCallable
	public boolean isAddedToMap() {
		return addedToMap;
	}

	private String capabilitiesUrl;
	
	public void setServiceEndpoint(String capabilitiesUrl) {
		// Stored apart from capabilities; the request-building paths use
		// capabilities.getCapabilitiesUrl() instead.
		this.capabilitiesUrl = capabilitiesUrl;
	}
	
	public String getCapabilitiesUrl() {
		return capabilitiesUrl;
	}
	
	public Collection<ArcGISLayer> getLayers() {
		// Returns the live list, so callers see and can change the active layers.
		return layers;
	}

	@Override
	public List<DisplayableFeature> locateFeatures(PointD mapPointD, MapView mapView) {
		// Maps the screen point into the ready image's pixel space and returns one feature per
		// image-map area whose geometry contains it. For example, a tile drawn from screen x 100
		// to 300 with an image 400 pixels wide maps x 200 to image x 200.
		List<DisplayableFeature> features = new LinkedList<DisplayableFeature>();
		synchronized (readyImageLock) {
			if (readyImageTile != null && readyImageMap != null) {
				final Point pixPt = mapView.getViewport().toPixels(mapPointD,
																   null);
				final Point tileLL = mapView.getViewport().toPixels(readyImageTile.getBounds().minX,
																	readyImageTile.getBounds().minY,
																	null);
				final Point tileUR = mapView.getViewport().toPixels(readyImageTile.getBounds().maxX,
																	readyImageTile.getBounds().maxY,
																	null);
				final QuadToQuadTransformation quadToQuadTransformation = new QuadToQuadTransformation(new Envelope(SRS.SCREEN_PIXELS, tileLL.getX(), tileUR.getY(), tileUR
						.getX(), tileLL.getY()), new Envelope(SRS.SCREEN_PIXELS, 0d, 0d,
						readyImageTile.getImage().getWidth(),
						readyImageTile.getImage().getHeight()));
				final net.dorroria.ccps.obj.panel.map.geometry.Point ptGeom = (net.dorroria.ccps.obj.panel.map.geometry.Point) quadToQuadTransformation
						.apply(new net.dorroria.ccps.obj.panel.map.geometry.Point(SRS.SCREEN_PIXELS, pixPt.getX(), pixPt
								.getY()));
				final List<ImageMap.Area> areas = readyImageMap.getAreas();
				if (areas != null && areas.size() > 0) {
					for (final ImageMap.Area area : areas) {
						if (area.getGeometry() != null
								&& area.getGeometry().contains(ptGeom)) {
							// Each feature wraps one area: its title doubles as the summary, it
							// has no style and is not cacheable, and displaying it opens the
							// area's link.
							features.add(new DisplayableFeature() {
								@Override
								@ScriptCallable
								public CharSequence getSummary() {
									return getTitle();
								}

								@Override
								@ScriptCallable
								public Style getStyle() {
									return null;
								}

								@Override
								@ScriptCallable
								public Style getFallbackStyle() {
									return null;
								}

								@Override
								public String getData(final String dataName) {
									return null;
								}

								@Override
								@ScriptCallable
								public BufferedGeometry getBufferedGeometry() {
									return new BufferedGeometry(
											area.getGeometry());
								}

								@Override
								@ScriptCallable
								public boolean isDisplayable() {
									return true;
								}

								@Override
								@ScriptCallable
								public boolean isCacheable() {
									return false;
								}

								@Override
								@ScriptCallable
								public CharSequence getTitle() {
									return area.getTitle();
								}

								@Override
								@ScriptCallable
								public String getId() {
									return area.getId();
								}

								@Override
								@ScriptCallable
								public CharSequence getDescription() {
									return area.getDescription();
								}

								@Override
								@ScriptCallable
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

	@Override
	public List<DisplayableFeature> locateFeatures(Envelope mapEnvelope, MapView mapView) {
		// Returns null rather than an empty list, so callers must handle null.
		return null;
	}

	@Override
	public String getFeatureName() {
		return "ArcGIS Feature";
	}

	@Override
	public boolean locateFeaturesOnDown() {
		return false;
	}

	@Override
	public boolean detectHit(PointD mapPointD, MapView mapView) {
		return false;
	}

	@Override
	public int getDelayMillis() {
		// Delay in milliseconds reported to the DelayedOverlay interface.
		return 500;
	}
}
