/*
 * Renders a gridded elevation coverage stored in a GeoPackage as a color-shaded map layer, and
 * answers point and per-tile height queries. The constructor reads the coverage-wide scale,
 * offset, no-data values and data type once. Drawing and getElevation then follow one path:
 * convert a point into the layer's SRS, find its tile column and row, fetch the tile raster
 * through the shared RasterCache, locate the pixel inside the tile, and turn the raw value into an
 * elevation. Per-tile maximum heights are filled in on a background work queue, while per-tile
 * statistics are read on demand and kept in a map.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.graphics.raster.Raster;
import net.dorroria.ccps.graphics.raster.RasterCache;
import net.dorroria.ccps.graphics.raster.RasterCacheKey;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.map3d.caching.LRUCapacityCache;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.Worker;

public class GeoPackageElevationOverlay extends ManageableOverlay {
    private GeoPackageElevationLayer geoPackageElevationLayer;
    private String identifier;
    private TileMatrixSet tileMatrixSet;
    private GriddedCoverageAncillaryMetadata griddedCoverageAncillaryMetadata;
    private GriddedTileAncillaryMetadata griddedTileAncillaryMetadata;
    /**
     * Per-tile ancillary metadata keyed by layer name, zoom, column and row; filled lazily by
     * getStandardDeviation and getMaxDifference, and nothing in this class removes entries.
     */
    private HashMap<RasterCacheKey, GriddedTileAncillaryMetadata> ancillaryCache;
    /**
     * Per-tile maximum heights, filled by a background worker started from getImageTileHeight.
     */
    private LRUCapacityCache<RasterCacheKey, Double> heightCache;

    /**
     * Coverage-wide linear transform, elevation = raw * scale2 + offset, applied only to raw
     * values that are not NaN and not one of the no-data markers.
     */
    private double scale2;
    private double offset;
    /**
     * Optional no-data markers compared with the raw pixel value before scaling; a null marker is
     * simply not checked.
     */
    private Double dataNull;
    private Double dataMissing;
    private DataTypes dataType;
    private boolean isInt;

    private enum DataTypes {
        INTEGER, FLOAT
    }

    public GeoPackageElevationOverlay(GeoPackageElevationLayer geoPackageElevationLayer, String identifier) {
        super(identifier);
        this.geoPackageElevationLayer = geoPackageElevationLayer;
        this.identifier = identifier;

        // Created before any height lookup can run, because getImageTileHeight hands this cache to
        // the background worker.
        heightCache = new LRUCapacityCache<>(1000000);

        ancillaryCache = new HashMap<>();

        tileMatrixSet = GeoPackageManager.getInstance().getTileMatrixSet(geoPackageElevationLayer);
        griddedCoverageAncillaryMetadata = GeoPackageElevationDAO.getGriddedCoverageAncillaryMetadata(geoPackageElevationLayer);
        scale2 = griddedCoverageAncillaryMetadata.getScale();
        offset = griddedCoverageAncillaryMetadata.getOffset();
        dataNull = griddedCoverageAncillaryMetadata.getDataNull();
        dataMissing = griddedCoverageAncillaryMetadata.getDataMissing();
        // Any datatype string other than INTEGER, in any letter case, counts as FLOAT; this
        // decides whether pixels are read as int or float arrays.
        dataType = griddedCoverageAncillaryMetadata.getDatatype().equalsIgnoreCase(DataTypes.INTEGER.toString()) ? DataTypes.INTEGER : DataTypes.FLOAT;

        isInt = false;
        if (dataType == DataTypes.INTEGER) {
            isInt = true;
        } else if (dataType == DataTypes.FLOAT) {
            isInt = false;
        }
    }

    /**
     * Canvas pixels per sample along each axis; must be positive, since drawCacheable divides the
     * canvas size by it.
     */
    public static int DOWNSAMPLE_FACTOR = 2;

    /**
     * Samples the elevation at every DOWNSAMPLE_FACTOR-th canvas pixel, colors each sample, and
     * stretches the smaller bitmap over the whole canvas. With a 1000x600 canvas and factor 2,
     * 500x300 samples are taken at canvas pixels (0,0), (2,0), and so on, and the bitmap is scaled
     * back up to 1000x600. Returns DRAWN even when no tile matrix exists and nothing is painted.
     */
    @Override
    public RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapView, long when, DeferredFeatureResponse deferred, boolean synchronous) {
        MapViewport viewport = canvas.getMapViewport();
        double scale = Math.min(viewport.getScale(), viewport.getDensityAdjustedScale());
        // Divided by 0.00028 so the value can be compared with each matrix's scale denominator in
        // getTileMatrix.
        double scalePixels = scale / 0.00028;

        TileMatrixSet.TileMatrix tileMatrix = getTileMatrix(scalePixels);


        if (tileMatrix != null) {
            int tileWidth = tileMatrix.getTileWidth();
            int tileHeight = tileMatrix.getTileHeight();
            Point pixPoint = GraphicsFactory.createPoint();
            PointD mapPoint = new PointD();
            PointD elvPoint = new PointD();

            Paint drawPaint = GraphicsFactory.createPaint();
            Canvas drawCanvas = canvas.getCanvas();
            drawPaint.setAlpha(getAlpha(null));

            int canvasW = drawCanvas.getWidth();
            int canvasH = drawCanvas.getHeight();
            // The tile matrix identifier is parsed as the zoom level, so a non-numeric identifier
            // throws NumberFormatException here.
            int zoomLevel = Integer.parseInt(tileMatrix.getIdentifier());
            // Integer division drops a remainder pixel: a 1001-pixel-wide canvas gives 500
            // samples, which are still drawn across all 1001 pixels.
            int scaledW = canvasW / DOWNSAMPLE_FACTOR;
            int scaledH = canvasH / DOWNSAMPLE_FACTOR;

            Bitmap bitmap = GraphicsFactory.createBitmap(scaledW, scaledH);
            bitmap.makeMutable();

            // One color int per sample in row-major order; entries that are never assigned stay 0.
            int[] values = new int[scaledW * scaledH];



            // Advanced once per sample on every path through the loop, the skips included, so it
            // always equals y * scaledW + x.
            int index = 0;

            SRS canvasMapVPSRS = canvas.getMapViewport().getSrs();
            SRS geoPackageElevLayerSRS = geoPackageElevationLayer.getSRS();

            for (int y = 0; y < scaledH; y++) {
                for (int x = 0; x < scaledW; x++) {
                    pixPoint.setX(x * DOWNSAMPLE_FACTOR);
                    pixPoint.setY(y * DOWNSAMPLE_FACTOR);

                    canvas.getMapViewport().fromPixels(pixPoint, mapPoint);
                    // elvPoint is passed as the output buffer, and the returned point is kept as
                    // the result.
                    elvPoint = Converter.convert(canvasMapVPSRS, geoPackageElevLayerSRS, mapPoint, elvPoint);
                    int col = tileMatrix.getCol(elvPoint.x);
                    int row = tileMatrix.getRow(elvPoint.y);
                    RasterCacheKey rasterCacheKey = new RasterCacheKey(getLayerName(), zoomLevel, col, row);
                    // Loads the tile from the GeoPackage only on a cache miss. The cache is shared
                    // and keyed by layer name, zoom, column and row, so getElevation reuses tiles
                    // loaded here and the reverse.
                    if (!RasterCache.getInstance().containsKey(rasterCacheKey)) {
                        Raster raster = GeoPackageManager.getInstance().getRasterData(geoPackageElevationLayer, zoomLevel, col, row);
                        RasterCache.getInstance().put(rasterCacheKey, raster);
                    }
                    Raster raster = RasterCache.getInstance().get(rasterCacheKey);

                    // A missing tile leaves the sample at 0.
                    if(raster==null){
                        values[index] = 0;
                        index = index + 1;
                        continue;
                    }

                    double left = tileMatrix.getLeft(row, col);
                    double right = tileMatrix.getRight(row, col);
                    double top = tileMatrix.getTop(row, col);
                    double bottom = tileMatrix.getBottom(row, col);

                    // Maps the point's position inside the tile extent to a pixel: with left 0,
                    // right 100, width 256 and x 25, tileX = (25/100)*256 = 64. Y is measured down
                    // from top, matching raster row order.
                    int tileX = (int) (((elvPoint.x - left) / (right - left)) * tileWidth);
                    int tileY = (int) (((top - elvPoint.y) / (top - bottom)) * tileHeight);

                    // A point can land just outside its tile's pixel grid; such samples are
                    // skipped and stay 0.
                    if (tileX < 0 || tileX >= tileWidth || tileY < 0 || tileY >= tileHeight) {
                        index = index + 1;
                        continue;
                    }

                    double elev;
                    if (isInt) {
                        int[] pixelVal = raster.getPixel(tileX, tileY, (int[]) null);
                        elev = pixelVal[0];
                    } else {
                        float[] pixelVal = raster.getPixel(tileX, tileY, (float[]) null);
                        elev = pixelVal[0];
                    }
                    // NaN and the two no-data markers leave the sample at 0. Otherwise, for
                    // example, raw 1200 with scale 0.1 and offset -50 gives 1200*0.1-50 = 70,
                    // which is then colored.
                    if (!Double.isNaN(elev) && (dataNull == null || elev != dataNull) && (dataMissing == null || elev != dataMissing)) {
                        elev = elev * scale2 + offset;
                        values[index] = (getColor(elev) & 0xFFFFFFFF);
                    }
                    index = index + 1;
                }
            }

            // All samples are copied into the bitmap at once, then stretched onto the canvas; the
            // bitmap is recycled right after drawing.
            bitmap.setPixels(values);

            Rect srcRect = GraphicsFactory.createRect();
            srcRect.set(0, 0, scaledW, scaledH);
            Rect dstRect = GraphicsFactory.createRect();
            dstRect.set(0, 0, canvasW, canvasH);

            drawCanvas.drawBitmap(bitmap, srcRect, dstRect, drawPaint);
            bitmap.recycle();
        }
        return RenderStatus.DRAWN;
    }

    /**
     * Returns the elevation at fromPoint using the same lookup as drawCacheable, or NaN when the
     * tile is missing, the pixel falls outside the tile, or the raw value is NaN or a no-data
     * marker. The caller chooses the tile matrix and zoom level; elvPoint serves only as a scratch
     * buffer for the converted point.
     */
    public double getElevation(PointD elvPoint, TileMatrixSet.TileMatrix tileMatrix, int zoomLevel, SRS fromSRS, PointD fromPoint) {
            double elev = Double.NaN;

            elvPoint = Converter.convert(fromSRS, geoPackageElevationLayer.getSRS(), fromPoint, elvPoint);
            int col = tileMatrix.getCol(elvPoint.x);
            int row = tileMatrix.getRow(elvPoint.y);
            RasterCacheKey rasterCacheKey = new RasterCacheKey(getLayerName(), zoomLevel, col, row);
            if (!RasterCache.getInstance().containsKey(rasterCacheKey)) {
                Raster raster = GeoPackageManager.getInstance().getRasterData(geoPackageElevationLayer, zoomLevel, col, row);
                RasterCache.getInstance().put(rasterCacheKey, raster);
            }
            Raster raster = RasterCache.getInstance().get(rasterCacheKey);

            if(raster==null){
                return elev;
            }

            double left = tileMatrix.getLeft(row, col);
            double right = tileMatrix.getRight(row, col);
            double top = tileMatrix.getTop(row, col);
            double bottom = tileMatrix.getBottom(row, col);

            int tileX = (int) (((elvPoint.x - left) / (right - left)) * tileMatrix.getTileWidth());
            int tileY = (int) (((top - elvPoint.y) / (top - bottom)) * tileMatrix.getTileHeight());

            if (tileX < 0 || tileX >= tileMatrix.getTileWidth() || tileY < 0 || tileY >= tileMatrix.getTileHeight()) {
                return elev;
            }

            if (isInt) {
                int[] pixelVal = raster.getPixel(tileX, tileY, (int[]) null);
                elev = pixelVal[0];
            } else {
                float[] pixelVal = raster.getPixel(tileX, tileY, (float[]) null);
                elev = pixelVal[0];
            }
            // Unlike drawing, a rejected raw value is turned into NaN so callers can tell it apart
            // from a real elevation.
            if (!Double.isNaN(elev) && (dataNull == null || elev != dataNull) && (dataMissing == null || elev != dataMissing)) {
                elev = elev * scale2 + offset;
            }
            else{
                elev = Double.NaN;
            }
        return elev;
    }

    /**
     * Picks a tile matrix for a scale denominator, returning null only when the set has no
     * matrices. With denominators 1000, 500, 250 in that order and scale 400, it keeps 1000, then
     * 500, stops at 250 and returns 500; if the first matrix is already below the scale, the first
     * one is returned.
     */
    public TileMatrixSet.TileMatrix getTileMatrix(double scale) {
        TileMatrixSet.TileMatrix tileMatrix = null;
        // take the last matrix whose scale denominator is not below the requested scale
        for (TileMatrixSet.TileMatrix temp : tileMatrixSet.getTileMatrices()) {
            if (temp.getScaleDenominatorX() < scale) {
                break;
            }
            tileMatrix = temp;
        }
        return tileMatrix!=null? tileMatrix : tileMatrixSet.getTileMatrices().size() > 0 ? tileMatrixSet.getTileMatrices().get(0) : null;
    }

    public TileMatrixSet getTileMatrixSet() {
        return tileMatrixSet;
    }

    @ScriptCallable
    @Override
    public String getServiceEndpoint() {
        return "GEOPACKAGE";
    }

    @ScriptCallable
    @Override
    public String getLayerName() {
        return identifier;
    }

    @ScriptCallable
    @Override
    public Envelope getBounds() {
        return geoPackageElevationLayer.getBounds();
    }

    @Override
    public List<SRS> getSupportedSrsList() {
        return null;
    }

    public GeoPackageElevationLayer getElevationLayer(){
        return geoPackageElevationLayer;
    }

    /**
     * Color ramp in ascending order of minimum elevation. getColor relies on that order to find
     * the bracketing pair, and the first and last entries also cover values below and above the
     * range.
     */
    ElevationColor[] elevationColors = {
            new ElevationColor(-11000.0f, Color.rgb(56,91,140)),
            new ElevationColor(-9499.999f, Color.rgb(43,102,166)),
            new ElevationColor(-8499.999f, Color.rgb(66,124,179)),
            new ElevationColor(-6999.999f, Color.rgb(82,143,204)),
            new ElevationColor(-5999.999f, Color.rgb(98,159,217)),
            new ElevationColor(-4499.999f, Color.rgb(134,179,235)),
            new ElevationColor(-2999.999f, Color.rgb(149,188,230)),
            new ElevationColor(-999.999f, Color.rgb(170,207,242)),
            new ElevationColor(-399.999f, Color.rgb(181,215,247)),
            new ElevationColor(-149.999f, Color.rgb(191,224,255)),
            new ElevationColor(-34.999f, Color.rgb(209,233,255)),
            new ElevationColor(90f, Color.rgb(84,229,151)),
            new ElevationColor(180f, Color.rgb(97,240,130)),
            new ElevationColor(270f, Color.rgb(115,247,117)),
            new ElevationColor(360f, Color.rgb(148,254,133)),
            new ElevationColor(450f, Color.rgb(158,254,135)),
            new ElevationColor(540f, Color.rgb(173,253,136)),
            new ElevationColor(630f, Color.rgb(180,254,139)),
            new ElevationColor(720f, Color.rgb(189,254,140)),
            new ElevationColor(810f, Color.rgb(197,253,141)),
            new ElevationColor(900f, Color.rgb(207,254,144)),
            new ElevationColor(990f, Color.rgb(215,254,146)),
            new ElevationColor(1080f, Color.rgb(223,254,147)),
            new ElevationColor(1170f, Color.rgb(231,254,149)),
            new ElevationColor(1260f, Color.rgb(238,253,151)),
            new ElevationColor(1350f, Color.rgb(247,254,154)),
            new ElevationColor(1440f, Color.rgb(254,254,155)),
            new ElevationColor(1530f, Color.rgb(253,252,151)),
            new ElevationColor(1620f, Color.rgb(254,248,149)),
            new ElevationColor(1710f, Color.rgb(253,242,146)),
            new ElevationColor(1800f, Color.rgb(254,238,146)),
            new ElevationColor(1890f, Color.rgb(253,233,140)),
            new ElevationColor(1980f, Color.rgb(254,225,135)),
            new ElevationColor(2070f, Color.rgb(253,219,127)),
            new ElevationColor(2160f, Color.rgb(254,215,121)),
            new ElevationColor(2250f, Color.rgb(253,206,125)),
            new ElevationColor(2340f, Color.rgb(250,203,128)),
            new ElevationColor(2430f, Color.rgb(248,197,131)),
            new ElevationColor(2520f, Color.rgb(246,197,134)),
            new ElevationColor(2610f, Color.rgb(244,197,136)),
            new ElevationColor(2700f, Color.rgb(242,190,139)),
            new ElevationColor(2790f, Color.rgb(240,188,143)),
            new ElevationColor(2880f, Color.rgb(238,187,145)),
            new ElevationColor(2970f, Color.rgb(235,188,153)),
            new ElevationColor(3060f, Color.rgb(235,194,164)),
            new ElevationColor(3150f, Color.rgb(232,197,172)),
            new ElevationColor(3240f, Color.rgb(230,200,177)),
            new ElevationColor(3330f, Color.rgb(223,198,179)),
            new ElevationColor(3420f, Color.rgb(221,199,183)),
            new ElevationColor(3510f, Color.rgb(224,207,194)),
            new ElevationColor(3600f, Color.rgb(228,214,203)),
            new ElevationColor(3690f, Color.rgb(232,221,212)),
            new ElevationColor(3780f, Color.rgb(235,226,219)),
            new ElevationColor(3870f, Color.rgb(239,231,225)),
            new ElevationColor(3960f, Color.rgb(243,238,234)),
            new ElevationColor(4050f, Color.rgb(246,240,236)),
            new ElevationColor(4140f, Color.rgb(250,249,248)),
            new ElevationColor(4230f, Color.rgb(255,255,255)),

    };

    /**
     * Finds the last entry whose minimum the elevation reaches and the entry after it, then blends
     * their colors linearly. Elevation 100 lies between 90 and 180: percent = (100-90)/(180-90) ≈
     * 0.111, so red = 84 + 0.111*(97-84) ≈ 85.4, rounded to 85. Below the first entry, or at or
     * above the last, that single end color is returned unblended.
     */
    private int getColor(double elevation) {
        ElevationColor startColor = elevationColors[0];
        ElevationColor endColor = elevationColors[0];
        for (int i = 0; i < elevationColors.length; i++) {
            if (elevation >= elevationColors[i].getMinElevation()) {
                startColor = elevationColors[i];
                endColor = elevationColors[i];
                // Keeps scanning while the next entry is also reached; at the last entry end stays
                // equal to start, so no blending happens.
                if (((i + 1) >= elevationColors.length) || (elevation >= elevationColors[i + 1].getMinElevation())) {
                    continue;
                }
                endColor = elevationColors[i + 1];
                break;
            }
        }

        if (startColor != endColor) {
            double startR = Color.red(startColor.getColor());
            double startG = Color.green(startColor.getColor());
            double startB = Color.blue(startColor.getColor());
            double endR = Color.red(endColor.getColor());
            double endG = Color.green(endColor.getColor());
            double endB = Color.blue(endColor.getColor());

            double percent = (elevation - startColor.getMinElevation()) / (endColor.getMinElevation() - startColor.getMinElevation());

            int resultRed = (int) Math.round(startR + (percent * (endR - startR)));
            int resultGreen = (int) Math.round(startG + (percent * (endG - startG)));
            int resultBlue = (int) Math.round(startB + (percent * (endB - startB)));

            return Color.rgb(resultRed, resultGreen, resultBlue);
        }
        return startColor.getColor();
    }

    public double getScale(){
        return scale2;
    }

    public double getOffset() {
        return offset;
    }

    public Double getDataNull() {
        return dataNull;
    }

    public Double getDataMissing() {
        return dataMissing;
    }

    public boolean isIntegerType(){
        return isInt;
    }

    public String getTableName(){
        return geoPackageElevationLayer.getTableName();
    }

    @Override
    public boolean supports3D() {
        return true;
    }

    /**
     * Returns the cached maximum height of a tile, or 0.0 while it is not cached yet. Each miss
     * queues a background job that fills heightCache, so repeated calls before that job finishes
     * queue further jobs; the value shows up on a later call.
     */
    public double getImageTileHeight(final int zoomLevel, int col, int row) {
        RasterCacheKey rasterCacheKey = new RasterCacheKey(getLayerName(), zoomLevel, col, row);
        if(!heightCache.containsKey(rasterCacheKey)) {
            WorkQueue.Factory.getBackgroundWorkQueue().addWorkToQueue(new Worker() {
                @Override
                public void performWork() {
                    GeoPackageElevationDAO.getCacheableMaxHeight(heightCache, geoPackageElevationLayer, rasterCacheKey, GeoPackageElevationOverlay.this);
                }
            });

            return 0.0;
        }
        // The lock is on heightCache itself, so any writer that also locks it cannot run during
        // this read.
        synchronized (heightCache) {
            return heightCache.get(rasterCacheKey);
        }
    }
    public LRUCapacityCache<RasterCacheKey, Double> getHeightCache() {
        return heightCache;
    }

    /**
     * Looks up the tile's ancillary metadata, caching it per tile, and returns its standard
     * deviation times scale2 plus offset as a float, or 0 when the tile has no metadata. A null
     * lookup is not cached, so such a tile is queried again on every call.
     */
    public float getStandardDeviation(int zoomLevel, int col, int row) {
        RasterCacheKey rasterCacheKey = new RasterCacheKey(getLayerName(), zoomLevel, col, row);
        if (!ancillaryCache.containsKey(rasterCacheKey)) {
            // Also overwrites the griddedTileAncillaryMetadata field with the latest lookup.
            griddedTileAncillaryMetadata = GeoPackageElevationDAO.getGriddedTileAncillaryMetadata(geoPackageElevationLayer, zoomLevel, col, row);
            if (griddedTileAncillaryMetadata == null) return 0.0f;
            ancillaryCache.put(rasterCacheKey, griddedTileAncillaryMetadata);
        }
        Double stdDeviation = ancillaryCache.get(rasterCacheKey).getStdDev() * scale2;
        return Double.valueOf(stdDeviation + offset).floatValue();
    }

    /**
     * Returns the tile's scaled max minus scaled min, where the offset cancels: max 500, min 200
     * and scale 0.5 give 250 - 100 = 150. Returns 0 when the tile has no metadata.
     */
    public float getMaxDifference(int zoomLevel, int col, int row) {
        RasterCacheKey rasterCacheKey = new RasterCacheKey(getLayerName(), zoomLevel, col, row);
        if (!ancillaryCache.containsKey(rasterCacheKey)) {
            griddedTileAncillaryMetadata = GeoPackageElevationDAO.getGriddedTileAncillaryMetadata(geoPackageElevationLayer, zoomLevel, col, row);
            if (griddedTileAncillaryMetadata == null) return 0.0f;
            ancillaryCache.put(rasterCacheKey, griddedTileAncillaryMetadata);
        }
        Double max = ancillaryCache.get(rasterCacheKey).getMax() * scale2 + offset;
        Double min = ancillaryCache.get(rasterCacheKey).getMin() * scale2 + offset;
        return Double.valueOf(max - min).floatValue();
    }
}
