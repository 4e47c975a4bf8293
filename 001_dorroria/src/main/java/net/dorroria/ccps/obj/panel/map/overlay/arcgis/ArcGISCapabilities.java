package net.dorroria.ccps.obj.panel.map.overlay.arcgis;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionManager;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Capabilities;
import net.dorroria.ccps.obj.panel.map.overlay.CapabilitiesLayerFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed capabilities of one ArcGIS map service. The tile grid fields, LODs, extent, unit and
 * tileset are set only when the service reports singleFusedMapCache. Otherwise they keep their
 * defaults: zero, null or an empty list.
 */
public class ArcGISCapabilities extends Capabilities {
    private List<ArcGISLayer> layers;
    private Envelope bounds;

    private boolean singleFuseMapCache = false;
    private int rowSize;
    private int colSize;
    private double dpi;
    private String format;
    private double xorigin;
    private double yorigin;
    private String srs;
    private List<LOD> lods = new ArrayList<LOD>();
    private String unit;

    private double extentXMin;
    private double extentYMin;
    private double extentXMax;
    private double extentYMax;

    private TileMatrixSet tileset;

    private static final String LAYERS_KEY = "layers";
    private static final String SINGLE_FUSED_MAP_CACHE_KEY = "singleFusedMapCache";
    private static final String TILE_INFO_KEY = "tileInfo";
    private static final String TILE_DPI_KEY = "dpi";
    private static final String TILE_ROWS_KEY = "rows";
    private static final String TILE_COLUMNS_KEY = "cols";
    private static final String TILE_FORMAT_KEY = "format";
    private static final String TILE_ORIGIN_KEY = "origin";
    private static final String TILE_ORIGIN_X_KEY = "x";
    private static final String TILE_ORIGIN_Y_KEY = "y";
    private static final String SPATIAL_REFERENCE_KEY = "spatialReference";
    private static final String SPATIAL_REFERENCE_LATEST_WKID_KEY = "latestWkid";
    private static final String SPATIAL_REFERENCE_WKID_KEY = "wkid";
    private static final String LODS_KEY = "lods";
    private static final String LODS_LEVEL_KEY = "level";
    private static final String LODS_RESOLUTION_KEY = "resolution";
    private static final String LODS_SCALE_KEY = "scale";
    private static final String UNITS_KEY = "units";
    private static final String FULL_EXTENT_KEY = "fullExtent";
    private static final String EXTENT_MINX_KEY = "xmin";
    private static final String EXTENT_MINY_KEY = "ymin";
    private static final String EXTENT_MAXX_KEY = "xmax";
    private static final String EXTENT_MAXY_KEY = "ymax";

    /**
     * Constructor for the ArcGISCapabilities class
     * 
     * @param capabilitiesUrl The url used to retrieve the capabilities
     */
    public ArcGISCapabilities(String capabilitiesUrl) {
        super(capabilitiesUrl);

        // The default bounds are the full Web Mercator square. populateFromJSON never replaces
        // them, so they stay this value unless setBounds is called.
        layers = new LinkedList<ArcGISLayer>();
        // Default bounds
        bounds = new Envelope(SRS.EPSG3857, -20037508.34278920d, -20037508.34278920d, 20037508.34278920d,
                20037508.34278920d);
    }

    /**
     * @return the bounds for which this mapserver ArcGISCapabilities can cover
     */
    public Envelope getBounds() {
        return bounds;
    }

    /**
     * @param bounds the bounds for which this mapserver ArcGISCapabilities can
     *               cover
     */
    public void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    /**
     * @return List of layers that are supported by this capabilities
     */
    public List<ArcGISLayer> getLayers() {
        return layers;
    }

    /**
     * @return whether this service represents a mapserver image service
     */
    public boolean isSingleFuseMapCache() {
        return singleFuseMapCache;
    }

    /**
     * @return whether this service supports the image map request
     */
    @Override
    public boolean isImageMapSupported() {
        // Image map is allowed if the service is a single fused map cache and the
        // service crs matches that of the displayed map panel, or if no map panel
        // is currently displayed.
        return singleFuseMapCache && (MapPanel.getDisplayedMapPanel() == null || SRS.valueOf(srs)
                .equals(MapPanel.getDisplayedMapPanel().getSrs()));
    }

    /**
     * @return the size of pixel rows
     */
    public int getRowSize() {
        return rowSize;
    }

    /**
     * @return the size of pixel columns
     */
    public int getColSize() {
        return colSize;
    }

    /**
     * @return the dpi for the image
     */
    public double getDpi() {
        return dpi;
    }

    /**
     * @return the image format
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return x origin
     */
    public double getXorigin() {
        return xorigin;
    }

    /**
     * @return y origin
     */
    public double getYorigin() {
        return yorigin;
    }

    /**
     * @return current spatial reference SRS for this server
     */
    public String getSrs() {
        return srs;
    }

    /**
     * @return the LOD list
     */
    public List<LOD> getLods() {
        return lods;
    }

    /**
     * @return the unit of measure
     */
    public String getUnit() {
        return unit;
    }

    public double getExtentXMin() {
        return extentXMin;
    }

    public double getExtentYMin() {
        return extentYMin;
    }

    public double getExtentXMax() {
        return extentXMax;
    }

    public double getExtentYMax() {
        return extentYMax;
    }

    public TileMatrixSet getTileSet() {
        return tileset;
    }

    /**
     * Populates the instance variables from a json capabilities object
     *
     * @param jsonObject JSON object containing the parameters for the capabilities
     * @throws JSONException JSON error
     */
    @Override
    public void populateFromJSON(JSONObject jsonObject) throws JSONException {
        super.populateFromJSON(jsonObject);

        if (jsonObject != null) {
            // The top-level spatialReference with a wkid is required even for uncached services; a
            // missing key throws JSONException. For cached services this value may be overwritten
            // below by the tileInfo reference.
            srs = "EPSG:" + jsonObject.getJSONObject(SPATIAL_REFERENCE_KEY).getInt(SPATIAL_REFERENCE_WKID_KEY);

            // An absent key counts as false, so no tile grid is parsed and tileset stays null.
            singleFuseMapCache = jsonObject.optBoolean(SINGLE_FUSED_MAP_CACHE_KEY, false);
            if (singleFuseMapCache) {
                JSONObject tileInfo = jsonObject.getJSONObject(TILE_INFO_KEY);
                rowSize = tileInfo.getInt(TILE_ROWS_KEY);
                colSize = tileInfo.getInt(TILE_COLUMNS_KEY);
                dpi = tileInfo.getDouble(TILE_DPI_KEY);
                format = tileInfo.getString(TILE_FORMAT_KEY);

                JSONObject origin = tileInfo.getJSONObject(TILE_ORIGIN_KEY);
                xorigin = origin.getDouble(TILE_ORIGIN_X_KEY);
                yorigin = origin.getDouble(TILE_ORIGIN_Y_KEY);
                // latestWkid takes precedence over wkid. If tileInfo has neither, the top-level
                // wkid set above is kept.
                if (tileInfo.has(SPATIAL_REFERENCE_KEY)) {
                    if (tileInfo.getJSONObject(SPATIAL_REFERENCE_KEY).has(SPATIAL_REFERENCE_LATEST_WKID_KEY)) {
                        srs = "EPSG:"
                                + tileInfo.getJSONObject(SPATIAL_REFERENCE_KEY).getInt(SPATIAL_REFERENCE_LATEST_WKID_KEY);
                    } else if (tileInfo.getJSONObject(SPATIAL_REFERENCE_KEY).has(SPATIAL_REFERENCE_WKID_KEY)) {
                        srs = "EPSG:"
                                + tileInfo.getJSONObject(SPATIAL_REFERENCE_KEY).getInt(SPATIAL_REFERENCE_WKID_KEY);
                    }
                }

                // In the cached branch, fullExtent and units are mandatory. A missing key throws,
                // leaving the fields parsed so far already assigned.
                JSONObject fullExtent = jsonObject.getJSONObject(FULL_EXTENT_KEY);
                extentXMax = fullExtent.getDouble(EXTENT_MAXX_KEY);
                extentXMin = fullExtent.getDouble(EXTENT_MINX_KEY);
                extentYMax = fullExtent.getDouble(EXTENT_MAXY_KEY);
                extentYMin = fullExtent.getDouble(EXTENT_MINY_KEY);

                unit = jsonObject.getString(UNITS_KEY);

                double metersPerUnit = 1.0; // Assume projected SRS with metric units
                // This must run after srs is final, because the tileInfo reference above can
                // change whether the SRS is geodetic.
                if (ProjectionManager.isGeodeticSRS(srs)) {
                    metersPerUnit = 111319.49079327355; // Meters per degree at the equator: PI / 180 * earth radius
                }

                List<TileMatrixSet.TileMatrix> tiles = new ArrayList<TileMatrixSet.TileMatrix>();

                // lods is never cleared, so calling populateFromJSON a second time appends a
                // duplicate set of levels.
                JSONArray lodsArray = tileInfo.getJSONArray(LODS_KEY);
                for (int i = 0; i < lodsArray.length(); i++) {
                    JSONObject lod = lodsArray.getJSONObject(i);
                    LOD l = new LOD(lod.getInt(LODS_LEVEL_KEY), lod.getDouble(LODS_RESOLUTION_KEY),
                            lod.getDouble(LODS_SCALE_KEY));
                    lods.add(l);
                    // Converts the service's scale, based on its own dpi, to a scale denominator
                    // based on a 0.28 mm pixel. For example, at 96 dpi a pixel is 25.4 / 96 =
                    // 0.26458 mm, giving a factor of 0.94494, and scale 591657527.59 becomes
                    // 559082264.03. A dpi of zero makes the factor infinite.
                    double esriMMPerPixel = 1.0 / dpi * 25.4;
                    double scaleFactor = esriMMPerPixel / 0.28;
                    // Each value is a whole-tile count from the origin to an extent edge. top and
                    // left are counted to the upper and left edges, rows and cols to the lower and
                    // right edges. The pixel sizes passed here are the same ones handed to
                    // TileMatrix below as tileWidth=colSize and tileHeight=rowSize.
                    int top = getTileCount(yorigin, extentYMax, l.getResolution(), colSize);
                    int left = getTileCount(xorigin, extentXMin, l.getResolution(), rowSize);
                    int rows = getTileCount(yorigin, extentYMin, l.getResolution(), colSize);
                    int cols = getTileCount(xorigin, extentXMax, l.getResolution(), rowSize);

                    tiles.add(new TileMatrixSet.TileMatrix(Integer.toString(l.getLevel()), l.getScale() * scaleFactor,
                            xorigin, yorigin, top, left, colSize, rowSize, rows, cols, metersPerUnit));
                }
                // Every parsed set gets the identifier "0". The list is handed over without being
                // copied.
                tileset = new TileMatrixSet("0", srs, metersPerUnit, tiles);
            }

            // Layers are parsed whether or not the service is a fused cache.
            if (jsonObject.has(LAYERS_KEY)) {
                JSONArray layersArray = jsonObject.getJSONArray(LAYERS_KEY);
                if (layersArray != null) {
                    CapabilitiesLayerFetcher.populate(layersArray, this, layers, ArcGISLayer.class);
                }
            }
        }
    }

    /**
     * Uses the absolute distance, so the count is the same on either side of the origin. The
     * result truncates toward zero: a distance of 1,000,000 at resolution 1000 with 256-pixel
     * tiles gives 3.906, which becomes 3. A resolution of zero gives Integer.MAX_VALUE, and NaN
     * gives 0.
     */
    private int getTileCount(double ordinateValue1, double ordinateValue2, double resolution, int tileSizePixels) {
        // Number of whole tiles between the two ordinates, truncated toward zero.
        Double distanceInMeters = Math.abs(ordinateValue2 - ordinateValue1);
        Double tileCountDouble = distanceInMeters / resolution / new Double(tileSizePixels);
        return tileCountDouble.intValue();
    }
}
