/*
 * Draws one coverage collection, or one field of it, from an OGC API Coverages server as a map
 * overlay by colouring each sampled screen pixel from a gridded value. At construction it loads
 * the collection metadata, the CRS and format maps, the first available style and the matching
 * range field. The chosen format's query value and the style package are then kept in fields that
 * drawCacheable, getCoverage and getColor read. Drawing converts each pixel to EPSG:4326, finds
 * the grid cell in a coverage kept in a static memory cache keyed by server and identifier, and
 * maps that value to a colour. Point identification reuses the same lookup to build a
 * CoverageFeature, and the format and style setters clear the saved viewport and ask the displayed
 * map panel to refresh.
 */
package net.dorroria.ccps.obj.panel.map.overlay.coverage;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.cache.Cache;
import net.dorroria.ccps.cache.CacheManager;
import net.dorroria.ccps.cache.MemoryCache;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyle;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.sld.SLDStyle;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ColorMap;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ColorMapEntry;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.DisplayMetrics;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.NoGuiMapView;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.FormatOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.StyleableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.coverage.CollectionInfo;
import net.dorroria.ccps.openapi.ogc.coverage.CoverageAPI;
import net.dorroria.ccps.openapi.ogc.coverage.cis.DataRecord;
import net.dorroria.ccps.openapi.ogc.coverage.cis.RangeType;
import net.dorroria.ccps.openapi.ogc.coverage.json.Coverage;
import net.dorroria.ccps.openapi.ogc.coverage.json.domain.Axis;
import net.dorroria.ccps.openapi.ogc.coverage.json.domain.RegularAxis;
import net.dorroria.ccps.openapi.ogc.coverage.json.parameter.Parameter;
import net.dorroria.ccps.openapi.ogc.coverage.json.range.NdArray;
import net.dorroria.ccps.openapi.ogc.coverage.json.range.Range;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.resources.Cancellable;

public class CoverageOverlayOpenAPI extends ManageableOverlay implements FormatOverlay, StyleableOverlay, IdentifiableOverlay {

	private static final Logger LOG = LoggerFactory.getLogger();
	private CoverageAPI api;
	private CollectionInfo collectionInfo;
	private Collection<SRS> availableSrss;
	private Map<SRS, String> srsMap;
	private Map<String, String> formatsMap;
	private VectorStylePackage vectorStylePackage;
	private Map<String, VectorStylePackage> styles = new LinkedHashMap<>();
	private String currentStyle;
	private String currentFormat;
	private String currentFormatHref;
	private MapViewport lastMapViewport;
	public Cancellable cancel3D;

	/**
	 * -1 means no size has been recorded yet, so viewportChanged reports a change until
	 * updateViewPort stores real sizes.
	 */
	int lastWidth = -1;
	int lastHeight = -1;
	
	/**
	 * Sampling stride in pixels, shared by every instance; drawCacheable divides the canvas sizes
	 * by it, so it must be at least 1. With 2, an 800x600 canvas is sampled into a 400x300 bitmap.
	 */
	public static int DOWNSAMPLE_FACTOR = 1;
	/**
	 * Built lazily from the first layer style on the first draw and reused after that.
	 */
	private Style coverageStyle;
	/**
	 * Range field whose id or name equals this overlay's identifier; while it stays null,
	 * getCoverageValue accepts any parameter.
	 */
	private DataRecord field;
	/**
	 * Static and shared: each constructor call replaces it with a new MemoryCache and registers
	 * that cache with CacheManager, so all instances read the newest one.
	 */
	private static Cache<Coverage> cache;
	
	/**
	 * Order matters here: getCollectionInfo fills the CRS and format maps before populateStyles
	 * and populateField read collectionInfo and query the api.
	 */
	public CoverageOverlayOpenAPI(String identifier, CollectionInfo collectionInfo, CoverageAPI api) {
		super(identifier);
		this.api = api;
		this.collectionInfo = collectionInfo;
		getCollectionInfo();
		setIdentifiable(true);
		populateStyles();
		populateField();
		cache = new MemoryCache<Coverage>(250, 20);
		CacheManager.getInstance().registerCache("OGC API Coverage Cache", cache);
	}

	/**
	 * Does work only while no field is set, and the first field in the range type whose id or name
	 * matches wins; drawCacheable calls it on every draw, so a miss repeats the getRangeType
	 * request each time.
	 */
	private void populateField() {
		if (field == null) {
			RangeType rangeType = api.getRangeType(collectionInfo.getId());
			if (rangeType.getFields() != null) {
				for (DataRecord field: rangeType.getFields()) {
					if (getIdentifier().equals(field.getId()) || getIdentifier().equals(field.getName())) {
						this.field = field;
						break;
					}
				}
			}
		}
	}

	@Override
	public RenderStatus drawCacheable(MapViewCanvas mapViewCanvas, MapViewInvalidator mapViewInvalidator, long animationTimeMillis, DeferredFeatureResponse deferredFeatureResponse, boolean interactive) {
		populateField();
		MapViewport viewport = mapViewCanvas.getMapViewport();
		// The style is resolved once; if the layer has no styles or the conversion throws,
		// coverageStyle stays null, getColor uses greyscale, and later draws try again.
		if (coverageStyle == null) {
			List<VectorStyle> layerStyles = vectorStylePackage.getLayerStyles(getIdentifier());
			if (layerStyles != null && !layerStyles.isEmpty()) {
				VectorStyle style = layerStyles.get(0);
				try {
					coverageStyle = style.toStyle(-1, null, vectorStylePackage, viewport, true);
				} catch (MapBoxStyleException e) {
					LOG.error(CoverageOverlayOpenAPI.class, "Unable to determine coverage styles.");
				}
			}
		}
		// 0.00028 is the 0.28 mm standard pixel expressed in metres, the same constant
		// calculateStandardScale uses.
		double scale = Math.min(viewport.getScale(), viewport.getDensityAdjustedScale()) / 0.00028;
		// TODO need to handle projection, assuming == 4326 for now
		String bbox = getBbox(viewport, SRS.EPSG4326);
		Coverage coverage = getCoverage();
		
		Point pixPoint = GraphicsFactory.createPoint();
		PointD mapPoint = new PointD();
		PointD sourcePoint = new PointD();		
		
		Paint drawPaint = GraphicsFactory.createPaint();
		Canvas drawCanvas = mapViewCanvas.getCanvas();
		drawPaint.setAlpha(getAlpha(null));
			
        int canvasW = drawCanvas.getWidth();
        int canvasH = drawCanvas.getHeight();
        
        // Integer division drops remainders: an 801-pixel-wide canvas with factor 2 gives 400
        // samples, which drawBitmap stretches back to the full width.
        int scaledW = canvasW / DOWNSAMPLE_FACTOR;
        int scaledH = canvasH / DOWNSAMPLE_FACTOR;
        
		Bitmap bitmap = GraphicsFactory.createBitmap(scaledW, scaledH);
		bitmap.makeMutable();

		int[] values = new int[scaledW * scaledH];
		int index = 0;
		SRS canvasMapVPSRS = mapViewCanvas.getMapViewport().getSrs();
		SRS sourceSRS = SRS.EPSG4326;
		// Row-major walk matching the layout setPixels expects: sample (x, y) is read at canvas
		// pixel (x*factor, y*factor), unprojected to map coordinates, then converted to EPSG:4326,
		// the SRS that isInRange and the grid lookup use here.
		for (int y = 0; y < scaledH; y++) {
			for (int x = 0; x < scaledW; x++) {
				pixPoint.setX(x * DOWNSAMPLE_FACTOR);
				pixPoint.setY(y * DOWNSAMPLE_FACTOR);
				mapViewCanvas.getMapViewport().fromPixels(pixPoint, mapPoint);
				sourcePoint = Converter.convert(canvasMapVPSRS, sourceSRS, mapPoint, sourcePoint);
				// Points outside the EPSG:4326 bounds get getColor(null), which always returns
				// argb(0,0,0,0).
				if (isInRange(sourcePoint, sourceSRS)) {
					Double value = getCoverageValue(sourcePoint, coverage);
					values[index] = getColor(value) & 0xFFFFFFFF;
					index++;
				} else {
					values[index] = getColor(null) & 0xFFFFFFFF;
					index++;
				}
			}
		}
		bitmap.setPixels(values);
		Rect srcRect = GraphicsFactory.createRect();
		srcRect.set(0, 0, scaledW, scaledH);
		Rect dstRect = GraphicsFactory.createRect();
		dstRect.set(0, 0, canvasW, canvasH);
		drawCanvas.drawBitmap(bitmap, srcRect, dstRect, drawPaint);
		// The bitmap is rebuilt on every call, so it is recycled as soon as it has been drawn.
		bitmap.recycle();
		return RenderStatus.DRAWN;		
	}

	/**
	 * The key leaves out the viewport and the format, so every redraw reuses one cached coverage
	 * until it is evicted or the cache is replaced; a miss requests it with the current format's
	 * query value and the getProperties selection.
	 */
	private Coverage getCoverage() {
		String cacheKey = api.getSelectedServerBase() + "-" + getIdentifier();
		Coverage coverage = cache.get(cacheKey);
		if (coverage == null) {
			coverage = api.getCoverage(collectionInfo.getId(), currentFormatHref, null, getProperties());
			cache.put(cacheKey, coverage);
		}
		return coverage;
	}

	/**
	 * Inclusive test against the SRS projection bounds: a point lying exactly on an edge counts as
	 * inside.
	 */
	private boolean isInRange(PointD sourcePoint, SRS sourceSRS) {
		Envelope bounds = sourceSRS.getProjectionInfo().getBounds();
		return !(sourcePoint.x < bounds.getMinX()
 				|| sourcePoint.x > bounds.getMaxX()
				|| sourcePoint.y < bounds.getMinY()
				|| sourcePoint.y > bounds.getMaxY());
	}

	/**
	 * Null when the overlay stands for the whole collection (identifier equals the collection id);
	 * otherwise a one-element set naming the matched field id, or the identifier if no field
	 * matched.
	 */
	private Set<String> getProperties() {
		if (collectionInfo.getId().equals(getIdentifier())) {
			return null;
		} else {
			Set<String> properties = new HashSet<>();
			properties.add(field != null ? field.getId() : getIdentifier());
			return properties;
		}
	}

	/**
	 * With a colour map, it interpolates between the two entries whose quantities bracket the
	 * value, which assumes the entries ascend by quantity and the list is non-empty, since entry 0
	 * is read first. Example: entries 0 red (255,0,0) and 100 blue (0,0,255) with value 25 give
	 * percent 0.25 and rgb(191,0,64).
	 */
	private int getColor(Double value) {
		if (coverageStyle != null && coverageStyle.getColorMap() != null && value != null) {
			ColorMap colorMap = coverageStyle.getColorMap();
			if (colorMap.getColorMapEntries() != null) {
				List<ColorMapEntry> colorMapEntries = colorMap.getColorMapEntries();
				ColorMapEntry startColor = colorMapEntries.get(0);
				ColorMapEntry endColor = colorMapEntries.get(0);
				for (int i = 0; i < colorMapEntries.size(); i++) {
					ColorMapEntry entry = colorMapEntries.get(i);
					if (value >= entry.getQuantity()) {
						startColor = entry;
						endColor = entry;
						if ((i + 1) < colorMapEntries.size()) {
							if (value < colorMapEntries.get(i + 1).getQuantity()) {
								endColor = colorMapEntries.get(i + 1);
								break;
							}
						}
					}
				}
				// Start and end are the same entry when no bracketing pair was found, for example
				// a value below the first quantity or at or above the last; such pixels get 0.
				if (startColor != endColor) {
					int startColorValue = startColor.getColorInt();
					int endColorValue = endColor.getColorInt();
					double startR = Color.red(startColorValue);
					double startG = Color.green(startColorValue);
					double startB = Color.blue(startColorValue);
					double endR = Color.red(endColorValue);
					double endG = Color.green(endColorValue);
					double endB = Color.blue(endColorValue);
					double percent = ((value - startColor.getQuantity()) / (endColor.getQuantity() - startColor.getQuantity()));
					int resultRed = (int) Math.round(startR + ((percent) * (endR - startR)));
					int resultGreen = (int) Math.round(startG + ((percent) * (endG - startG)));
					int resultBlue = (int) Math.round(startB + ((percent) * (endB - startB)));
					return Color.rgb(resultRed, resultGreen, resultBlue);
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			// Greyscale fallback: the absolute value, truncated to an int, fills all three
			// channels, so 42.7 gives rgb(42,42,42); null gives a fully transparent pixel.
			int rgbValue = value == null ? 0 : (int) Math.abs(value);
			if (value == null) {
				return Color.argb(0, rgbValue, rgbValue, rgbValue);
			} else {
				return Color.rgb(rgbValue, rgbValue, rgbValue);
			}
		}
	}

	/**
	 * Maps the point to the nearest cell of regular x and y axes, with rows counted down from the
	 * y start. Example: x start -180, length 360, num 361 and x 10.4 give round(190.4) = 190; y
	 * start 90, length 180, num 181 and y 45 give 45; flat index is 45*361+190 = 16435.
	 */
	private Double getCoverageValue(PointD sourcePoint, Coverage coverage) {
		Map<String, Axis> axes = coverage.getDomain().getAxes();
		RegularAxis xAxis = getXAxis(axes);
		RegularAxis yAxis = getYAxis(axes);
		double xStop = (double) (xAxis.getStop() + 360.0);
		xStop = xStop % (double) 360.0;
		int xIndex = (int) Math.round(((sourcePoint.x - xAxis.getStart()) / xAxis.getLength()) * (xAxis.getNum() - 1));
		int yIndex = (int) Math.round(((yAxis.getStart() - sourcePoint.y) / yAxis.getLength()) * (yAxis.getNum() - 1));
		int index = (yIndex * xAxis.getNum()) + xIndex;
		// Takes the value from the first parameter that matches the field id or name, or from any
		// parameter with float values when no field was found. Failures such as an out-of-range
		// index are printed and the next parameter is tried; if none yields a value, the result is
		// 0.
		for (Map.Entry<String, Parameter> paramEntry:coverage.getParameters().entrySet()) {
			String key = paramEntry.getKey();
			if (field == null || key.equals(field.getId()) || key.equals(field.getName())) {
				Range range = coverage.getRanges().get(paramEntry.getKey());
				if (range instanceof NdArray) {
					try {
						NdArray ndArray = (NdArray) range;
						List<Double> values = ndArray.getFloatValues();
						if (values != null) {
							return values.get(index);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return 0d;
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		return api.getSelectedServer().getUrl();
	}

	/**
	 * Axis keys are "y" here and "x" in getXAxis; the axis must be a RegularAxis or the cast
	 * throws, and a null or empty map yields null.
	 */
	private RegularAxis getYAxis(Map<String, Axis> axes) {
		if (axes != null && !axes.isEmpty()) {
			return (RegularAxis) axes.get("y");
		} else {
			return null;
		}
	}

	private RegularAxis getXAxis(Map<String, Axis> axes) {
		if (axes != null && !axes.isEmpty()) {
			return (RegularAxis) axes.get("x");
		} else {
			return null;
		}
	}

	/**
	 * Unprojects the top-left pixel and the bottom-right corner, converts both to srs, and writes
	 * minX,minY,maxX,maxY as ul.x, lr.y, lr.x, ul.y, because pixel y grows downward while map y
	 * grows upward. Example: corners (-10, 50) and (5, 40) give "-10.0,40.0,5.0,50.0".
	 */
	private String getBbox(MapViewport mapViewport, SRS srs) {
		StringBuilder bboxBuilder = new StringBuilder();
		MapView mv = mapViewport.getMapView();
		PointD ul = new PointD();
		PointD lr = new PointD();
		mapViewport.fromPixels(0, 0, ul);
		mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);
		ul = Converter.convert(mapViewport.getSrs(), srs, ul);
		lr = Converter.convert(mapViewport.getSrs(), srs, lr);
		if (mapViewport.getSrs().equals(SRS.EPSG4326)) {
		}
		bboxBuilder.append(ul.x)
				.append(",")
				.append(lr.y)
				.append(",")
				.append(lr.x)
				.append(",")
				.append(ul.y);
		return bboxBuilder.toString();
	}

	/**
	 * Loads only while the style map is empty; the first key in the returned map's iteration order
	 * becomes the current style and its package the active one.
	 */
	private void populateStyles() {
		if (styles.isEmpty() && api != null) {
			styles = api.getStyles(getCollectionInfo().getStyleSets(), getCollectionInfo().getLinks(), false);
			if (styles != null && !styles.isEmpty()) {
				currentStyle = styles.keySet().iterator().next();
				vectorStylePackage = styles.get(styles.keySet().iterator().next());
			}
		}
	}

	@Override
	@ScriptCallable
	public String getLayerName() {
		if (collectionInfo.getTitle() != null) {
			return collectionInfo.getTitle();
		} else {
			return getIdentifier();
		}
	}

	/**
	 * Turns ground metres per pixel into a scale denominator adjusted for screen density. Example:
	 * 10 m/px at 160 dpi gives a 0.15875 mm pixel, a raw denominator of about 62,992 and a
	 * multiplier of about 1.764, for a result of about 111,104.
	 */
	public static double calculateStandardScale(double metersPerPixel) {
	    DisplayMetrics display = GraphicsFactory.getDisplayMetrics();
	    double standardPixelSize = 0.28; // 0.28 mm
	    double actualPixelSize = (1d / display.densityDpi) * 25.4; // # of inches divided by dpi, multiplied by mm/inch conversion.
	    double actualPixelSizeMeters = actualPixelSize / 1000; // converted to meters - this is the size of a pixel on the device
	    double actualScaleDenom = metersPerPixel / actualPixelSizeMeters; // the real-world scale of the device.
	    double scaleMultiplier = standardPixelSize / actualPixelSize; // how the real-world scale needs to be multiplied so standard scales will be consistent across devices.

	    return actualScaleDenom * scaleMultiplier;
	}	
	
	/**
	 * Metres per degree along the equator, used to turn a width in degrees into a ground distance.
	 */
	static final double OGC_DEGREE_TO_METERS = 111319.49079327358;

	/**
	 * Divides the envelope's ground width by the image's physical width on screen. Example: 1
	 * degree across 288 pixels at 96 xdpi is 3 inches, or 0.0762 m, which gives about 1,460,886.
	 */
	public static double calculateOGCScale(Envelope envelope, int imageWidth) {
	    // Extract width in degrees
	    double width = envelope.getWidth(); // returns double

	    // Convert width to meters (1 degree ~ 111,319.49079327358 meters)
	    double widthMeters = width * OGC_DEGREE_TO_METERS;

	    // Divide by the on-screen image width in meters
	    double scale = widthMeters / ((imageWidth / GraphicsFactory.getDisplayMetrics().xdpi) * 0.0254);

	    return scale;
	}

	private PointD getCentroid(net.dorroria.ccps.obj.panel.map.geometry.Point centroid) {
		return new PointD(centroid.getX(), centroid.getY());
	}

	private Envelope getExtents(SRS srs) {
		return srs.getProjectionInfo().getBounds();
	}

	private double[] getPreferredScales(double scale) {
		double[] scales = new double[1];
		scales[0] = scale;
		return scales;
	}

	/**
	 * Creates an off-screen map view of the given pixel size.
	 */
	private MapView getMapView(int width, int height) {
		return new NoGuiMapView(width, height);
	}

	@Override
	public boolean hasDeferredLabels() {
		return true;
	}

	@Override
	@ScriptCallable
	public Image getIcon() {
		return new net.dorroria.ccps.obj.image.Image(new Resource("wms.png"));
	}

	/**
	 * True when there is no snapshot, when the viewport differs from the snapshot, or when the
	 * view was resized; setCurrentFormat and setCurrentStyle clear the snapshot to force this.
	 */
	protected boolean viewportChanged(MapViewport mapViewport) {
		return !mapViewport.equals(lastMapViewport)
				|| lastWidth != mapViewport.getMapView().getWidth()
				|| lastHeight != mapViewport.getMapView().getHeight();
	}

	protected void updateViewPort(MapViewport mapViewport) {
		// Copies into a fresh MapViewportD so that later changes to the live viewport do not alter
		// the snapshot viewportChanged compares against.
		lastMapViewport = new MapViewportD(mapViewport.getMapView());
		lastMapViewport.copy(mapViewport);
		lastWidth = mapViewport.getMapView().getWidth();
		lastHeight = mapViewport.getMapView().getHeight();
	}

	/**
	 * Keeps the source map's iteration order; every value must be non-null, because toString is
	 * called on it.
	 */
	private LinkedHashMap<String, GeoPackageFeatureData> getData(Map<String, Object> properties) {
		LinkedHashMap<String, GeoPackageFeatureData> data = new LinkedHashMap<String, GeoPackageFeatureData>();
		if (properties != null) {
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				data.put(entry.getKey(), new GeoPackageFeatureData(entry.getKey(), entry.getValue().toString()));
			}
		}
		return data;
	}

	/**
	 * The collection's spatial bbox, or null when the collection has no spatial extent.
	 */
	@Override
	@ScriptCallable
	public Envelope getBounds() {
		if (collectionInfo.getExtent() != null
				&& collectionInfo.getExtent().getSpatial() != null) {
			return collectionInfo.getExtent().getSpatial().getBbox();

		} else {
			return null;
		}
	}

	/**
	 * Builds the SRS list on first use if populateSrsMap has not run yet.
	 */
	@Override
	public Collection<SRS> getSupportedSrsList() {
		if (availableSrss == null) {
			populateSrsMap();
		}
		return availableSrss;
	}

	/**
	 * Fetches the collection by identifier only if none was given, then builds the SRS and format
	 * maps once; the constructor calls it, so both maps exist before drawing. Building the formats
	 * also selects the default format, which can refresh the displayed panel.
	 */
	public CollectionInfo getCollectionInfo() {
		if (collectionInfo == null) {
			collectionInfo = api.getCoverageCollection(getIdentifier());
		}
		if (srsMap == null) {
			populateSrsMap();
		}
		if (formatsMap == null) {
			populateFormats();
		}
		return collectionInfo;
	}

	/**
	 * Keeps only coverage links and maps each media type to the text after "f=" in its href, so
	 * "/coverage?f=json" yields "json"; a later link with the same type overwrites an earlier one.
	 * When "f=" is absent, indexOf returns -1 and the substring starts at index 1.
	 */
	private void populateFormats() {
		formatsMap = new HashMap<>();
		for (Link link: collectionInfo.getLinks()) {
			if (link.getRel().equalsIgnoreCase("http://www.opengis.net/def/rel/ogc/1.0/coverage") || link.getRel().equalsIgnoreCase("coverage")) {
				String href = link.getHref();
				String fValue = href.substring(href.indexOf("f=") + 2, href.length());
				formatsMap.put(link.getType(), fValue);
			}
		}
		// Defaults to CoverageJSON; if no link had that media type, the stored query value is
		// null.
		setCurrentFormat(MimeType.coverage_json.getContentType());
	}

	/**
	 * Turns each advertised CRS string into an SRS, keeping first-seen order and the first string
	 * seen for each SRS; with no CRS list, EPSG:4326 is the only entry.
	 */
	private void populateSrsMap() {
		List<String> availableCrss = collectionInfo.getCrs();
		availableSrss = new LinkedHashSet<SRS>();
		srsMap = new HashMap<SRS, String>();
		if (availableCrss != null) {
			for (String crs : availableCrss) {
				SRS availableSrs = SRS.valueOf(crs);
				if (!availableSrss.contains(availableSrs)) {
					availableSrss.add(availableSrs);
				}
				if (!srsMap.containsKey(availableSrs)) {
					srsMap.put(availableSrs, crs);
				}
			}
		} else {
			SRS availableSrs = SRS.EPSG4326;
			if (!availableSrss.contains(availableSrs)) {
				availableSrss.add(availableSrs);
			}
			if (!srsMap.containsKey(availableSrs)) {
				srsMap.put(availableSrs, availableSrs.toString());
			}
		}
	}

	@Override
	@ScriptCallable
	public String getCurrentFormat() {
		return currentFormat;
	}

	@Override
	@ScriptCallable
	public Collection<String> getFormats() {
		return formatsMap.keySet();
	}

	/**
	 * currentFormatHref is the value getCoverage sends; a media type missing from formatsMap
	 * leaves it null.
	 */
	@Override
	@ScriptCallable
	public void setCurrentFormat(String format) {
		currentFormat = format;
		currentFormatHref = formatsMap.get(format);
		lastMapViewport = null;
		if (MapPanel.getDisplayedMapPanel() != null) {
			MapPanel.getDisplayedMapPanel().refreshOverlays();
		}
	}

	@Override
	@ScriptCallable
	public boolean hasFormats() {
		return formatsMap != null && !formatsMap.keySet().isEmpty();
	}

	@Override
	@ScriptCallable
	public String getCurrentStyle() {
		return currentStyle;
	}

	@Override
	@ScriptCallable
	public Collection<String> getStyles() {
		return styles.keySet();
	}

	/**
	 * Resolves the name as given, then with the SLD suffix, then with the MapBox suffix; when none
	 * of these matches, the name is still stored but the previous style package stays active.
	 */
	@Override
	@ScriptCallable
	public void setCurrentStyle(String currentStyle) {
		this.currentStyle = currentStyle;
		if (styles.containsKey(currentStyle)) {
			vectorStylePackage = styles.get(currentStyle);
		} else if (styles.containsKey(currentStyle + SLDStyle.getStyleSuffix())) { //TODO add accessors for these
			vectorStylePackage = styles.get(currentStyle + SLDStyle.getStyleSuffix());
		} else if (styles.containsKey(currentStyle + MapBoxStyle.getStyleSuffix())) {
			vectorStylePackage = styles.get(currentStyle + MapBoxStyle.getStyleSuffix());
		}
		lastMapViewport = null;
		if (MapPanel.getDisplayedMapPanel() != null) {
			MapPanel.getDisplayedMapPanel().refreshOverlays();
		}
	}

	@Override
	@ScriptCallable
	public boolean supportsDeleteStyle() {
		return false;
	}

	@Override
	@ScriptCallable
	public boolean supportsPutStyle() {
		return false;
	}

	@Override
	@ScriptCallable
	public boolean hasStyles() {
		return (getStyles() != null && !getStyles().isEmpty());
	}

	/**
	 * Accepts any format string without consulting formatsMap.
	 */
	@Override
	@ScriptCallable
	public boolean hasFormat(String format) {
		return true;
	}

	@Override
	public boolean supports3D() {
		return true;
	}

	@Override
	public List<Layer> get3DMapLayers(ImageTileProvider imageTileProvider, TiledMapLayer mapLayer, boolean visible) {
		return null;
	}

	/**
	 * Converts the clicked map point to EPSG:4326, reads the same cached coverage used for
	 * drawing, and returns one CoverageFeature titled "collectionId - identifier" whose geometry
	 * is the point in the view's SRS.
	 */
	@Override
	public List<DisplayableFeature> locateFeatures(PointD mapPointD, MapView mapView) {
		SRS sourceSRS = SRS.EPSG4326;
		PointD sourcePoint = new PointD();
		sourcePoint = Converter.convert(mapView.getViewport().getSrs(), sourceSRS, mapPointD, sourcePoint);
		Double value = getCoverageValue(sourcePoint, getCoverage());
		if(value == null) {
			return null;
		}
		return Arrays.asList(new DisplayableFeature[] { new CoverageFeature(getIdentifier(), collectionInfo.getId() + " - " + getIdentifier(), value.toString(), new BufferedGeometry(new net.dorroria.ccps.obj.panel.map.geometry.Point(mapView.getViewport().getSrs(), mapPointD.x, mapPointD.y)), value) });
	}

	/**
	 * Area queries return no features.
	 */
	@Override
	public List<DisplayableFeature> locateFeatures(Envelope envelope, MapView mapView) {
		return null;
	}

	@Override
	public String getFeatureName() {
		return getIdentifier();
	}

	@Override
	public boolean locateFeaturesOnDown() {
		return false;
	}

	@Override
	public boolean detectHit(PointD mapPointD, MapView mapView) {
		return false;
	}

}
