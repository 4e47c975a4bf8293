/*
 * Displays map tiles from an OGC API tiles service as a map overlay, and uses the inherited WMTS
 * behaviour whenever capabilities layers are loaded. Collection metadata, tile matrix sets,
 * formats and styles are fetched lazily on first use and cached in fields. The layer info feeds
 * all the others, and getFormats also decides whether the collection serves vector tiles, which
 * later style handling relies on. To draw, setCurrentImageTiles picks a tile matrix for the
 * viewport scale, then fills a URL template for each tile, chosen by SRS and selected format. The
 * same templates back feature lookup on taps and an authenticated download of an encrypted
 * GeoPackage.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts.v2;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.geopackage.vectortiles.VectorTile;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.EncryptedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSStyle;
import net.dorroria.ccps.openapi.OpenAPIParser;
import net.dorroria.ccps.openapi.ogc.OGCAPI;
import net.dorroria.ccps.openapi.ogc.OGCOpenAPI;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.dcs.DCSDecrypter;
import net.dorroria.ccps.openapi.ogc.dcs.DCSRequest;
import net.dorroria.ccps.openapi.ogc.dcs.EncryptedKey;
import net.dorroria.ccps.openapi.ogc.image.ImageAPI;
import net.dorroria.ccps.openapi.ogc.style.StyleAPI;
import net.dorroria.ccps.openapi.ogc.tiles.CollectionInfo;
import net.dorroria.ccps.openapi.ogc.tiles.TilesAPI;
import net.dorroria.ccps.openapi.openid.AuthenticationManager;
import net.dorroria.ccps.openapi.openid.AuthenticationStatus;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.StringUtils;

public class WMTSOverlayOpenAPI extends WMTSOverlay implements CCPSLoadable, EncryptedOverlay {

    private static final Logger LOG = LoggerFactory.getLogger();

    private StyleAPI styleAPI;

    private ImageAPI imageAPI;

    private OGCOpenAPI openAPI;

    /**
     * Cached collection metadata from getLayerInfo; it is null until the first lookup, and
     * refreshStyles resets it to null so it is fetched again.
     */
    private CollectionInfo layerInfo;

    /**
     * Tile matrix sets loaded lazily by getSupportedSrsList; getTileMatrixSet searches this list
     * by identifier or by SRS.
     */
    private List<TileMatrixSet> tmss;

    private TilesAPI tilesAPI;

    /**
     * Distinct tile formats in link order, built once by getFormats; null means they are not
     * loaded yet.
     */
    private Collection<String> tileFormats;

    /**
     * Tile URL templates keyed first by an 'EPSG:code' string taken from the link href (or by null
     * when the href names no code) and then by format, as filled by addToTileTemplates.
     */
    private Map<String, Map<String, String>> tileTemplates;

    /**
     * Set by getFormats to whether any format is vector (MVT or GeoJSON); it is null until formats
     * are loaded, and populateStyles and setCurrentStyle read it unboxed.
     */
    private Boolean isVectorTile = null;

    /**
     * Uses a standalone tiles API; the style and image APIs stay unset until setAPIs is called.
     */
    public WMTSOverlayOpenAPI(TilesAPI tilesAPI) {
        this.tilesAPI = tilesAPI;
    }

    /**
     * Uses one combined API, which the getters below prefer over the separate ones.
     */
    public WMTSOverlayOpenAPI(OGCOpenAPI openAPI) {
        this.openAPI = openAPI;
    }

    /**
     * Loads the cached metadata in dependency order: layer info comes first because every other
     * step reads it, and formats come before styles because getFormats sets isVectorTile, which
     * populateStyles reads.
     */
    private void init() {
        getLayerInfo();
        getSupportedSrsList();
        getFormats();
        getStyles();
    }

    /**
     * Runs the inherited enabling, then preloads metadata for the newly enabled layer and returns
     * the inherited result.
     */
    @Override
    public boolean enableLayerWithId(String enabledLayerName) {
        boolean result = super.enableLayerWithId(enabledLayerName);
        init();
        return result;
    }

    /**
     * Uses the inherited bounds when capabilities layers exist or no API is attached; otherwise
     * returns the spatial bbox of the collection extent.
     */
    @ScriptCallable
    @Override
    public Envelope getBounds() {
        if (layers != null && !layers.isEmpty()) {
            return super.getBounds();
        } else if (openAPI == null && tilesAPI == null) {
            return super.getBounds();
        }
        return getLayerInfo().getExtent().getSpatial().getBbox();
    }

    @ScriptCallable
    @Override
    public boolean hasStyles() {
        return true;
    }

    /**
     * Lazily loads the tile matrix sets from whichever API is set, with openAPI taking precedence.
     * It goes through the collection's tile matrix set links when the collection has tile info,
     * and by collection otherwise. The result lists each distinct CRS once, so two sets in the
     * same SRS give one entry. When neither API is set, the list stays empty.
     */
    @Override
    public List<SRS> getSupportedSrsList() {
        if (layers != null && !layers.isEmpty()) {
            return super.getSupportedSrsList();
        } else if (tmss == null) {
            tmss = new ArrayList<>();
            if (openAPI != null) {
                CollectionInfo collection = getLayerInfo();
                if (collection.getTiles() != null) {
                    tmss = openAPI.getTileMatrixSets(collection.getTiles().getTileMatrixSetLinks());
                } else {
                    tmss.addAll(openAPI.getTileMatrixSets(collection));
                }
            } else if (tilesAPI != null) {
                CollectionInfo collection = getLayerInfo();
                if (collection.getTiles() != null) {
                    tmss = tilesAPI.getTileMatrixSets(collection.getTiles().getTileMatrixSetLinks());
                } else {
                    tmss.addAll(tilesAPI.getTileMatrixSets(collection));
                }
            }
        }

        Set<SRS> supported = new HashSet<>();
        if (tmss != null) {
            for (TileMatrixSet tms : tmss) {
                supported.add(tms.getSupportedCrs());
            }
        }

        return new ArrayList<>(supported);
    }

    /**
     * Resolves and caches the collection for the enabled layer ids. Each id is first requested
     * directly. If that gives null, the full collection list is scanned for a matching id of the
     * tiles CollectionInfo type, and a hit is returned at once. If nothing is found after all ids,
     * the first listed collection is used, so with no enabled ids the overlay shows that one.
     */
    private CollectionInfo getLayerInfo() {
        if (layerInfo == null) {
            OGCAPI commonAPI = getOGCCollectionAPI();
            for (String layerId : enabledLayerIds) {
                layerInfo = commonAPI.getCollection(layerId);
                if (layerInfo == null) {
                    for (net.dorroria.ccps.openapi.ogc.common.CollectionInfo layer : commonAPI.getCollections().getCollections()) {
                        if (layerId.equals(layer.getId()) && layer instanceof CollectionInfo) {
                            layerInfo = (CollectionInfo) layer;
                            return layerInfo;
                        }
                    }
                }
            }
            if (layerInfo == null) {
                layerInfo = (CollectionInfo) commonAPI.getCollections().getCollections().get(0);
            }
        }
        return layerInfo;
    }

    /**
     * True when any format equals the MVT content type, its alternate, or the GeoJSON content
     * type; null or empty input gives false.
     */
    private Boolean hasVectorTileFormat(Collection<String> formats) {
        if (formats != null) {
            for (String format : formats) {
                if (MimeType.mvt.getContentType().equals(format) || MimeType.mvt.getAltContentType().equals(format)
                        || MimeType.geojson.getContentType().equals(format)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Source for style requests: openAPI first, then styleAPI, then tilesAPI; null when none is
     * set.
     */
    private OGCAPI getOGCCommonAPI() {
        if (openAPI != null) {
            return openAPI;
        } else if (styleAPI != null) {
            return styleAPI;
        } else if (tilesAPI != null) {
            return tilesAPI;
        }
        return null;
    }

    private OGCAPI getOGCTileAPI() {
        if (openAPI != null) {
            return openAPI;
        } else if (tilesAPI != null) {
            return tilesAPI;
        }
        return null;
    }

    /**
     * Source for collection metadata: openAPI if set, otherwise tilesAPI, or null when neither is
     * set.
     */
    private OGCAPI getOGCCollectionAPI() {
        if (openAPI != null) {
            return openAPI;
        } else if (tilesAPI != null) {
            return tilesAPI;
        }
        return null;
    }

    /**
     * Returns the selected server URL of openAPI, else of tilesAPI, and takes the first listed
     * server when none is selected; the inherited endpoint is used only when neither API is set.
     */
    @ScriptCallable
    @Override
    public String getServiceEndpoint() {
        if (openAPI != null) {
            if (openAPI.getSelectedServer() != null) {
                return openAPI.getSelectedServer().getUrl();
            }
            return openAPI.getServers().get(0).getUrl();
        } else if (tilesAPI != null) {
            if (tilesAPI.getSelectedServer() != null) {
                return tilesAPI.getSelectedServer().getUrl();
            }
            return tilesAPI.getServers().get(0).getUrl();
        }
        return super.getServiceEndpoint();
    }

    /**
     * Returns the first enabled id that appears among the API's collections, checking ids in
     * enabled order; otherwise returns the inherited name.
     */
    @ScriptCallable
    @Override
    public String getLayerName() {
        if (layers != null && !layers.isEmpty()) {
            return super.getLayerName();
        }
        OGCAPI commonAPI = getOGCCollectionAPI();
        if (commonAPI != null) {
            for (String layerId : enabledLayerIds) {
                for (net.dorroria.ccps.openapi.ogc.common.CollectionInfo layer : commonAPI.getCollections().getCollections()) {
                    if (layerId.equals(layer.getId())) {
                        return layer.getId();
                    }
                }
            }
        }
        return super.getLayerName();
    }

    /**
     * Builds the style, tiles and image clients from three API definition files read from local
     * disk. It then points the image API at the capabilities URL with every '?' removed and
     * '/wmts/1.0.0' appended, so 'base?' becomes 'base/wmts/1.0.0'. A read failure is printed and
     * leaves the APIs after it unset.
     */
    public WMTSOverlayOpenAPI(WMTSCapabilities capabilities) {
        super(capabilities);
        try {
            String openAPI = new String(Files.readAllBytes(Paths.get("/opt/data/TestBed15/APIV1/style-api.yaml")));
            styleAPI = OpenAPIParser.parseStyleAPI(openAPI, "openapi.yaml");
            openAPI = new String(Files.readAllBytes(Paths.get("/opt/data/TestBed15/APIV1/tiles-api.yaml")));
            tilesAPI = OpenAPIParser.parseTilesAPI(openAPI, "openapi.yaml");
            openAPI = new String(Files.readAllBytes(Paths.get("/opt/data/TestBed15/APIV1/image-api.yaml")));
            imageAPI = OpenAPIParser.parseImageAPI(openAPI, "openapi.yaml");
            String url = capabilities.getGetCapabilitiesUrl();
            url = url.replace("?", "");
            imageAPI.getSelectedServer().setUrl(url + "/wmts/1.0.0");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public WMTSOverlayOpenAPI(String capabilitiesUrl) {
        super(capabilitiesUrl);
    }

    /**
     * The combined openAPI serves styles when present; otherwise the separate style API does.
     */
    @ScriptCallable
    public OGCAPI getStyleAPI() {
        return openAPI != null ? openAPI : styleAPI;
    }

    @ScriptCallable
    public OGCAPI getImageAPI() {
        return openAPI != null ? openAPI : imageAPI;
    }

    public void setImageAPI(ImageAPI imageAPI) {
        this.imageAPI = imageAPI;
    }

    public OGCOpenAPI getOpenAPI() {
        return openAPI;
    }

    public void setOpenAPI(OGCOpenAPI openAPI) {
        this.openAPI = openAPI;
    }

    @ScriptCallable
    public TilesAPI getTilesAPI() {
        return tilesAPI;
    }

    /**
     * Replaces all three separate APIs, then fills styles, which only happens if no styles are
     * loaded yet.
     */
    public void setAPIs(TilesAPI tilesAPI, StyleAPI styleAPI, ImageAPI imageAPI) {
        this.tilesAPI = tilesAPI;
        this.styleAPI = styleAPI;
        this.imageAPI = imageAPI;
        populateStyles();
    }

    /**
     * Fills styles from the common API once, and only while the map is empty; it needs
     * isVectorTile set by getFormats. The first key becomes the current style. For raster styles
     * the identifier is the entry's name; for vector styles the key serves as both id and
     * identifier, and its entry is kept as vectorStylePackage.
     */
    private void populateStyles() {
        if (styles.isEmpty()) {
            OGCAPI commonAPI = getOGCCommonAPI();
            if (commonAPI != null) {
                styles = commonAPI.getStyles(getLayerInfo().getStyleSets(), getLayerInfo().getLinks(), isVectorTile);
                if (styles != null && !styles.isEmpty()) {
                    if (!isVectorTile) {
                        currentStyle = new WMTSStyle(styles.keySet().iterator().next(), styles.get(styles.keySet().iterator().next()).getName());
                    } else {
                        currentStyle = new WMTSStyle(styles.keySet().iterator().next(), styles.keySet().iterator().next());
                        vectorStylePackage = styles.get(styles.keySet().iterator().next());
                    }
                }
            }
        }
    }

    /**
     * Loads formats first when needed, because getFormats also sets the default selected format on
     * the layer info.
     */
    @ScriptCallable
    @Override
    public String getCurrentFormat() {
        if (layers != null && !layers.isEmpty()) {
            return super.getCurrentFormat();
        } else if (tileFormats == null) {
            getFormats();
        }
        return getLayerInfo().getSelectedFormat();
    }

    @ScriptCallable
    @Override
    public void setCurrentFormat(String currentFormat) {
        if (layers != null && !layers.isEmpty()) {
            super.setCurrentFormat(currentFormat);
        } else {
            getLayerInfo().setSelectedFormat(currentFormat);
        }
    }

    /**
     * For raster styles the identifier becomes the style entry's name; for vector styles the style
     * package is swapped. lastCenter and the ready tiles are cleared, the tiles under a lock on
     * that set, so tiles drawn in the old style are not reused. The displayed panel is then
     * refreshed.
     */
    @ScriptCallable
    @Override
    public void setCurrentStyle(String currentStyle) {
        if (layers != null && !layers.isEmpty()) {
            super.setCurrentStyle(currentStyle);
        }
        this.currentStyle = new WMTSStyle(currentStyle, currentStyle);
        if (isVectorTile) {
            vectorStylePackage = styles.get(currentStyle);
        } else {
            this.currentStyle.setIdentifier(styles.get(currentStyle).getName());
        }
        lastCenter = null;
        synchronized (readyImageTiles) {
            readyImageTiles.clear();
        }
        if (MapPanel.getDisplayedMapPanel() != null) {
            MapPanel.getDisplayedMapPanel().refreshOverlays();
        }
    }

    /**
     * Builds the format list once, from the collection's tile links when present and from its own
     * links otherwise. Links with rel tile or tiles add their type, and so does rel item among
     * tile links. Tile-link rels starting with 'tilematrix' add 'rel-type', so rel
     * 'tilematrixset-dcs' with type 'a/b' gives 'tilematrixset-dcs-a/b'. Each added link also
     * registers its href template. A type containing the marker substring checked below becomes
     * the selected format, otherwise the first format does, and isVectorTile is set last. Callers
     * get a new list each time.
     */
    @ScriptCallable
    @Override
    public Collection<String> getFormats() {
        if (layers != null && !layers.isEmpty()) {
            return super.getFormats();
        }
        if (tileFormats == null) {
            Set<String> uniqueFormats = new LinkedHashSet<>();
            tileFormats = new LinkedHashSet<>();
            tileTemplates = new HashMap<>();
            String preferredFormat = null;
            CollectionInfo layerInfo = getLayerInfo();
            if (layerInfo.getTiles() != null && layerInfo.getTiles().getLinks() != null) {
                for (Link link : layerInfo.getTiles().getLinks()) {
                    if ("tile".equalsIgnoreCase(link.getRel()) || "tiles".equalsIgnoreCase(link.getRel()) || "item".equalsIgnoreCase(link.getRel())) {
                        uniqueFormats.add(link.getType());
                        addToTileTemplates(link, link.getType());
                        if (link.getType().contains("mapbox")) {
                            preferredFormat = link.getType();
                        }
                    } else if (link.getRel().startsWith("tilematrix")) {
                        String format = link.getRel() + "-" + link.getType();
                        uniqueFormats.add(format);
                        addToTileTemplates(link, format);
                    }
                }
            } else {
                for (Link link : layerInfo.getLinks()) {
                    if ("tile".equalsIgnoreCase(link.getRel()) || "tiles".equalsIgnoreCase(link.getRel())) {
                        uniqueFormats.add(link.getType());
                        addToTileTemplates(link, link.getType());
                        if (link.getType().contains("mapbox")) {
                            preferredFormat = link.getType();
                        }
                    }
                }
            }

            tileFormats.addAll(uniqueFormats);
            if (preferredFormat != null) {
                setCurrentFormat(preferredFormat);
            } else {
                setCurrentFormat(tileFormats.iterator().next());
            }
            isVectorTile = hasVectorTileFormat(tileFormats);
            return new ArrayList<>(tileFormats);
        } else {
            return new ArrayList<>(tileFormats);
        }
    }

    /**
     * Keys the href by the first four characters after 'EPSG:', so an href with 'EPSG:4326/...'
     * gives 'EPSG:4326', and a code starting with '900913' gives 'EPSG:3857'. Hrefs without a code
     * go under the null key, which getTemplates uses as a fallback. A later link with the same key
     * and format replaces the earlier href.
     */
    private void addToTileTemplates(Link link, String linkFormat) {
        String key = null;
        if (link.getHref().contains("EPSG")) {
            String[] pieces = link.getHref().split("EPSG:");
            if (pieces.length > 1) {
                String code = pieces[1].substring(0, 4);
                if (pieces[1].startsWith("900913")) {
                    code = "3857";
                }
                key = "EPSG:" + code;
            }
        }
        if (!tileTemplates.containsKey(key)) {
            tileTemplates.put(key, new HashMap<>());
        }
        tileTemplates.get(key).put(linkFormat, link.getHref());
    }

    @ScriptCallable
    @Override
    public boolean supportsPutStyle() {
        return true;
    }

    @ScriptCallable
    @Override
    public boolean supportsDeleteStyle() {
        return true;
    }

    @ScriptCallable
    @Override
    public List<String> getStyles() {
        if (layers != null && !layers.isEmpty()) {
            return super.getStyles();
        }
        populateStyles();
        if (styles != null) {
            return new ArrayList<>(styles.keySet());
        }
        return new ArrayList<>();
    }

    @Override
    protected boolean hasLayers() {
        return getLayerInfo() != null;
    }

    @Override
    protected boolean shouldCache() {
        return false;
    }

    /**
     * Fills the template for the selected format with the set id, matrix id and tile numbers,
     * replacing both the {tilingSchemeId}/{level}/{row}/{col} and the
     * {tileMatrixSetId}/{tileMatrix}/{tileRow}/{tileCol} placeholders. Returns null when no
     * template exists for the format, which makes callers skip the tile. The layer, zoomLevel and
     * quadTreeId arguments do not affect the URL.
     */
    protected ImageTile getImageTile(CollectionInfo layer, String tileMatrixSetId, String tileMatrixId, int zoomLevel, int curCol, int curRow,
            String quadTreeId) {

        ImageTile imageTile = new ImageTile(tileMatrixSetId, tileMatrixId, curCol, curRow);
        Map<String, Map<String, String>> templatesMap = getLayerTemplates();
        Map<String, String> templates = getTemplates(tileMatrixSetId, templatesMap);
        if (templates != null && templates.containsKey(getLayerInfo().getSelectedFormat())) {
            String template = templates.get(getLayerInfo().getSelectedFormat());
            try {
                template = template.replace("{tilingSchemeId}", URLEncoder.encode(tileMatrixSetId, "UTF-8"));
                template = template.replace("{level}", URLEncoder.encode(tileMatrixId, "UTF-8"));
                template = template.replace("{row}", curRow + "");
                template = template.replace("{col}", curCol + "");
                template = template.replace("{tileMatrixSetId}", URLEncoder.encode(tileMatrixSetId, "UTF-8"));
                template = template.replace("{tileMatrix}", URLEncoder.encode(tileMatrixId, "UTF-8"));
                template = template.replace("{tileRow}", curRow + "");
                template = template.replace("{tileCol}", curCol + "");
                String styleId = getCurrentStyleIdentifier();
                // Style ids ending in -SLD or -MBS are sent without that suffix, so 'roads-SLD'
                // becomes 'roads'.
                if (styleId.endsWith("-SLD") || styleId.endsWith("-MBS")) {
                    styleId = styleId.replace("-SLD", "");
                    styleId = styleId.replace("-MBS", "");
                }
                template = template.replace("{styleId}", URLEncoder.encode(styleId, "UTF-8"));
            } catch (Exception e) {

            }
            // Relative templates get the tiles server base as a prefix, and a '?' is appended when
            // the URL has none.
            String imageUrl = template;
            if (tilesAPI != null && !template.startsWith(tilesAPI.getSelectedServerBase())) {
                imageUrl = tilesAPI.getSelectedServerBase() + template;
            }
            if (!imageUrl.contains("?")) {
                imageUrl = imageUrl + "?";
            }
            imageTile.setImageUrl(imageUrl);
            return imageTile;
        }
        return null;
    }

    /**
     * Looks up templates by the tile matrix set id and falls back to those stored under the null
     * key; since templates are keyed by 'EPSG:code', a set id only matches directly when it has
     * that form.
     */
    private Map<String, String> getTemplates(String tileMatrixSetId, Map<String, Map<String, String>> templatesMap) {
        if (templatesMap.containsKey(tileMatrixSetId)) {
            return templatesMap.get(tileMatrixSetId);
        } else if (templatesMap.containsKey(null)) {
            return templatesMap.get(null);
        }
        return null;
    }

    /**
     * Case-insensitive match on the identifier; returns null when none matches.
     */
    @Override
    public TileMatrixSet getTileMatrixSet(String identifier) {
        if (layers != null && !layers.isEmpty()) {
            return super.getTileMatrixSet(identifier);
        }
        for (TileMatrixSet tms : tmss) {
            if (tms.getIdentifier().equalsIgnoreCase(identifier)) {
                return tms;
            }
        }
        return null;
    }

    @Override
    protected String getWMTSFetchName() {
        if (layers != null && !layers.isEmpty()) {
            return super.getWMTSFetchName();
        }
        return openAPI != null ? openAPI.getSelectedServerBase() : tilesAPI.getSelectedServerBase();
    }

    private Map<String, Map<String, String>> getLayerTemplates() {
        return tileTemplates;
    }

    /**
     * Makes sure styles are loaded before the inherited getter reads the current style.
     */
    @ScriptCallable
    @Override
    public String getCurrentStyle() {
        populateStyles();
        return super.getCurrentStyle();
    }

    /**
     * Loads styles if needed; the empty string stands for no current style.
     */
    public String getCurrentStyleIdentifier() {
        populateStyles();
        return currentStyle == null ? "" : currentStyle.getIdentifier();
    }

    /**
     * Converts the viewport's corners to CRS coordinates, then picks the tile matrix set for the
     * viewport SRS and the tile matrix for the current scale. The smaller of the plain and
     * density-adjusted scales is divided by 0.00028 so it can be compared with the matrices' scale
     * denominators. Returns false when no set matches the SRS, when no matrix is coarse enough, or
     * when the view is zoomed past the finest usable matrix and overzooming is not allowed.
     */
    @Override
    protected boolean setCurrentImageTiles(MapViewport viewport, int width, int height) {
        if (layers != null && !layers.isEmpty()) {
            return super.setCurrentImageTiles(viewport, width, height);
        }
        brPixelBounds.set(width, height);
        viewport.fromPixels(tlPixelBounds, tlCrsBounds);
        viewport.fromPixels(brPixelBounds, brCrsBounds);

        currentImageTiles.clear();

        SRS srs = viewport.getSrs();
        double scale = Math.min(viewport.getScale(), viewport.getDensityAdjustedScale()) / 0.00028;

        currentTMS = getTileMatrixSet(srs);
        if (currentTMS == null) {
            return false;
        }
        // Walks the matrices until one's denominator falls below the scale, keeping the last one
        // at or above it. With denominators 500000, 250000 and 125000 and a scale of 300000, the
        // walk stops at 250000, so i is 0 and the 500000 matrix is used. If even the first matrix
        // is below the scale, tileMatrix stays null and i is -1.
        double lastScale = 0;
        TileMatrixSet.TileMatrix tileMatrix = null;
        int i = -1;
        for (TileMatrixSet.TileMatrix temp : currentTMS.getTileMatrices()) {
            if (temp.getScaleDenominatorX() < scale) {
                break;
            }
            i++;
            tileMatrix = temp;
            lastScale = temp.getScaleDenominatorX();
        }
        currentZoomLevel = i;
        // Past that threshold, tiles are stretched only when the chosen matrix is the last one and
        // the AllowOverzooming property is true.
        if (scale < (lastScale / SCALE_ALLOWANCE)) { // Beyond the most detailed usable tile matrix scale
            if ((i < (currentTMS.getTileMatrices().size() - 1))
                    || !PropertyManager.booleanValueForKey("AllowOverzooming", false)) {
                return false; // Don't allow overzooming
            } // Stretching image tiles
        }

        if (tileMatrix != null) {
            // The visible column and row range is widened by the buffer tiles on each side and
            // clamped to the matrix, so visible columns 10 to 12 with a buffer of 1 give 9 to 13,
            // cut down to cols-1 at the right edge.
            int buffer = getBufferTiles();
            int startCol = tileMatrix.getCol(tlCrsBounds.x) - buffer;
            int endCol = tileMatrix.getCol(brCrsBounds.x) + buffer;
            int startRow = tileMatrix.getRow(tlCrsBounds.y) - buffer;
            int endRow = tileMatrix.getRow(brCrsBounds.y) + buffer;

            startCol = Math.max(startCol, 0);
            endCol = Math.min(endCol, tileMatrix.getCols() - 1);
            startRow = Math.max(startRow, 0);
            endRow = Math.min(endRow, tileMatrix.getRows() - 1);

            addCurrentImageTiles(getLayerInfo(), currentTMS, tileMatrix, startRow, startCol, endRow, endCol);

            return true;
        }
        currentTMS = null;
        return false;
    }

    /**
     * Recurses on the range shrunk by one on each side until it is empty, then adds the border of
     * each range as the calls return. For rows and columns 0 to 2, the centre (1,1) is added
     * first, then the eight tiles around it: columns 0 and 2 for each row, then (0,1) and (2,1).
     * The startCol < endCol and startRow < endRow checks keep one-wide ranges from adding a tile
     * twice.
     */
    protected void addCurrentImageTiles(CollectionInfo layer, TileMatrixSet tileMatrixSet, TileMatrixSet.TileMatrix tileMatrix, int startRow, int startCol,
            int endRow, int endCol) {

        // Inner rings are added first, then the outer ring of this range
        if (startRow <= endRow && startCol <= endCol) {
            addCurrentImageTiles(layer, tileMatrixSet, tileMatrix, startRow + 1, startCol + 1, endRow - 1, endCol - 1);
        }
        for (int i = startRow; i <= endRow; i++) {
            addCurrentImageTile(layer, tileMatrixSet, tileMatrix, i, startCol);
            if (startCol < endCol) {
                addCurrentImageTile(layer, tileMatrixSet, tileMatrix, i, endCol);
            }
        }
        for (int j = startCol + 1; j <= endCol - 1; j++) {
            addCurrentImageTile(layer, tileMatrixSet, tileMatrix, startRow, j);
            if (startRow < endRow) {
                addCurrentImageTile(layer, tileMatrixSet, tileMatrix, endRow, j);
            }
        }
    }

    /**
     * i is the row and j the column. A tile is kept only if it meets the layer bbox converted into
     * the tile's SRS, and tiles with no URL template are dropped. A kept tile is stored under its
     * quad-tree id when the set supports one, otherwise under an id built from server base, layer
     * id, row, column, set, matrix and format, so adding the same tile again overwrites the one
     * entry.
     */
    protected void addCurrentImageTile(CollectionInfo layer, TileMatrixSet tileMatrixSet, TileMatrixSet.TileMatrix tileMatrix, int i, int j) {
        Envelope bounds = tileMatrix.getBounds(i, j);
        Envelope layerBounds = layer.getExtent().getSpatial().getBbox();
        Geometry convertedBounds = Converter.convert(layerBounds, bounds.getSrs()).getEnvelope();
        // Only add tiles that intersect the layer bounds
        if (bounds.intersects(convertedBounds)) {
            String quadTreeId = null;
            if (tileMatrixSet.canUseQuadTreeIds()) {
                quadTreeId = getQuadTreeId(tileMatrix.getRows(), tileMatrix.getCols(), i, j);
            }
            // getImageTile takes the column before the row, hence j then i.
            ImageTile imageTile = getImageTile(layer, tileMatrixSet.getIdentifier(), tileMatrix.getIdentifier(), currentZoomLevel, j, i, quadTreeId);
            if (imageTile == null) {
                return;
            }
            imageTile.setId(
                    sb.append(openAPI != null ? openAPI.getSelectedServerBase() : tilesAPI.getSelectedServerBase()).append(":").append(getLayerInfo().getId()).append(":")
                    .append(i).append(",").append(j).append("[").append(tileMatrixSet.getIdentifier()).append(":")
                    .append(tileMatrix.getIdentifier()).append(":").append(layer.getSelectedFormat()).append("]")
                    .toString());
            StringUtils.clear(sb);
            imageTile.setQuadTreeId(quadTreeId != null ? sb.append(getLayerInfo().getId()).append(quadTreeId).toString() : null);
            StringUtils.clear(sb);
            imageTile.setBounds(tileMatrix.getBounds(i, j));
            currentImageTiles.put(imageTile.getQuadTreeId() != null ? imageTile.getQuadTreeId() : imageTile.getId(), imageTile);
        }
    }

    /**
     * Only vector formats yield features. The current zoom level selects the matrix, and the last
     * matrix is used when the level is out of range. The envelope's max Y gives the first row and
     * its min Y the last, because rows count downward. Each tile in that range is fetched and
     * decoded, its features are styled, and those meeting the envelope are collected; a tile that
     * fails to download is logged and skipped.
     */
    @Override
    public List<DisplayableFeature> locateFeatures(Envelope mapEnvelope, Point tapPoint, MapView mapView) {
        if (layers != null && !layers.isEmpty()) {
            return super.locateFeatures(mapEnvelope, tapPoint, mapView);
        }
        List<DisplayableFeature> tappedFeatures = new ArrayList<>();
        if (isVectorTileFormat(getCurrentFormat(), null)) {
            Envelope bounds = Converter.convert(getBounds(), mapEnvelope.getSrs()).getEnvelope();
            if (!bounds.intersects(mapEnvelope)) {

            }
            TileMatrixSet tms = getTileMatrixSet(mapView.getViewport().getSrs());
            TileMatrixSet.TileMatrix tileMatrix = tms.getTileMatrices()
                    .get(getCurrentZoomLevel() >= 0 && getCurrentZoomLevel() < tms.getTileMatrices().size() ? getCurrentZoomLevel() : tms.getTileMatrices().size() - 1);
            if (tileMatrix.getBounds(mapView.getViewport().getSrs()).intersects(mapEnvelope)) {
                int zoom = getCurrentZoomLevel();
                int startCol = tileMatrix.getCol(mapEnvelope.getMinX());
                int endCol = tileMatrix.getCol(mapEnvelope.getMaxX());
                int startRow = tileMatrix.getRow(mapEnvelope.getMaxY());
                int endRow = tileMatrix.getRow(mapEnvelope.getMinY());

                startCol = Math.max(startCol, 0);
                endCol = Math.min(endCol, tileMatrix.getCols() - 1);
                startRow = Math.max(startRow, 0);
                endRow = Math.min(endRow, tileMatrix.getRows() - 1);

                for (int i = startRow; i <= endRow; i++) {
                    for (int j = startCol; j <= endCol; j++) {
                        String quadTreeId = null;
                        if (tms.canUseQuadTreeIds()) {
                            quadTreeId = getQuadTreeId(tileMatrix.getRows(), tileMatrix.getCols(), i, j);
                        }
                        ImageTile imageTile = getImageTile(getLayerInfo(), tms.getIdentifier(), tileMatrix.getIdentifier(), zoom, j, i, quadTreeId);
                        if (isVectorTileFormat(getCurrentFormat(), imageTile)) {
                            try {
                                VectorTile vectorTile = getVectorTile(imageTile);
                                Envelope tileBounds = tileMatrix.getBounds(i, j);
                                tileBounds.setSrs(tms.getSupportedCrs());
                                if (vectorTile != null) {
                                    // Without a vector style package, the global and per-layer
                                    // styles are applied during decoding; with one, mapStyles
                                    // applies it afterwards.
                                    LinkedHashMap<String, List<GeoPackageVectorTileFeature>> featuresMap = vectorTile.getFeatures(tileBounds, vectorStylePackage == null ? globalStyle : null, tms.getSupportedCrs(), mapView.getViewport().getSrs(),
                                            vectorStylePackage == null ? layerStyles : null, true, null);
                                    List<GeoPackageVectorTileFeature> features = getFeatures(featuresMap);
                                    addAttributes(features, vectorTile, true);
                                    if (vectorStylePackage != null) {
                                        mapStyles(zoom, vectorStylePackage, features, mapViewport);
                                    }
                                    if (features != null) {
                                        for (GeoPackageVectorTileFeature feature : features) {
                                            if (mapEnvelope.intersects(feature.getGeometry())) {
                                                tappedFeatures.add(feature);
                                            }
                                        }
                                    }
                                }
                            } catch (HttpClientException | IOException e) {
                                LOG.error(WMTSOverlay.class, "Unable to retrieve vector tile from : " + imageTile.getImageUrl());
                            }
                        }
                    }
                }
            }
        }
        return tappedFeatures;
    }

    /**
     * Exact SRS match against each loaded set's CRS; the first match wins, and null means no set
     * fits.
     */
    @Override
    public TileMatrixSet getTileMatrixSet(SRS srs) {
        if (layers != null && !layers.isEmpty()) {
            return super.getTileMatrixSet(srs);
        }
        for (TileMatrixSet tms : tmss) {
            if (tms.getSupportedCrs().equals(srs)) {
                return tms;
            }
        }
        return null;
    }

    /**
     * Forces a reload of layer info and styles while keeping the user's choices. The selected
     * format and current style id are saved, the cached layer info and styles are dropped, and the
     * format is put back on the fresh layer info. The API's style cache is then cleared and styles
     * are fetched again. The previous style is restored only if it still exists; otherwise the
     * default from populateStyles stays.
     */
    @ScriptCallable
    @Override
    public void refreshStyles() {
        String currentFormat = layerInfo.getSelectedFormat();
        String currentStyle = this.currentStyle.getIdentifier();
        layerInfo = null;
        styles.clear();
        getLayerInfo().setSelectedFormat(currentFormat);
        getOGCCommonAPI().clearStyles();
        populateStyles();
        if (styles.containsKey(currentStyle)) {
            this.currentStyle = new WMTSStyle(currentStyle, currentStyle);
            vectorStylePackage = styles.get(currentStyle);
        }
        super.refreshStyles();
    }

    /**
     * Any format containing 'dcs', such as the 'tilematrixset-dcs-...' keys built by getFormats,
     * marks the overlay as needing authentication.
     */
    @ScriptCallable
    @Override
    public Boolean requiresAuthentication() {
        Collection<String> formats = getFormats();
        if (formats != null) {
            for (String format : formats) {
                if (format.contains("dcs")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefix match against each loaded format; formats are loaded first if needed.
     */
    @ScriptCallable
    @Override
    public boolean hasFormat(String formatPrefix) {
        if (getFormats() != null) {
            for (String format : getFormats()) {
                if (format.startsWith(formatPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs only when an authentication status exists and the current SRS has a DCS template. It
     * requests the encryption key using the current access token, then downloads from the template
     * URL extended with key-challenge parameters, the bearer token and the key id. The file is
     * saved under a unique .gpkg name in a 'geopackage' folder in external storage and opened
     * through a script function. Any failure is logged, and nothing is opened.
     */
    @ScriptCallable
    public void downloadGeoPackage() {
        String url = getDownloadTemplate();
        AuthenticationStatus status = AuthenticationManager.getInstance().getStatus();
        if (status != null && url != null) {
            try {
                DCSRequest request = new DCSRequest(AuthenticationManager.getInstance().getToken().getAccessToken());

                String keyId = "00000000-0000-0000-0000-000000000000";
                EncryptedKey encryptionKey = DCSDecrypter.getEncryptedKey(request);
                keyId = encryptionKey.getKeyId();
                File downloadDir = new File(EnvironmentFactory.getExternalStorageDirectory(), "geopackage");
                File downloadFile = new File(downloadDir, "tiger_poi" + UUID.randomUUID().toString() + ".gpkg");
                String downloadUrl = url + "&key_challenge=secret&key_challenge_method=plain&access_token="
                        + request.getAuthorizationBearer() + "&kek_kid=" + keyId;
                File gpkgFile = FileDownloader.downloadFileFromUrl(downloadUrl, downloadFile, true);
                Functions.callFunction("OpenKnownGeoPackageAndAlert", gpkgFile.getAbsolutePath(), true);
            } catch (Exception e) {
                LOG.error(AuthenticationManager.class, "Unable to add key information to request url.", e);
            }
        }
    }

    /**
     * Finds the template stored under 'tilematrixset-dcs-' plus the current format, for the tile
     * matrix set that matches the displayed panel's SRS; returns null when the set, its templates
     * or that key are missing.
     */
    private String getDownloadTemplate() {
        TileMatrixSet tileMatrixSet = getTileMatrixSet(MapPanel.getDisplayedMapPanel().getSrs());
        if (tileMatrixSet != null) {
            Map<String, Map<String, String>> templatesMap = getLayerTemplates();
            Map<String, String> templates = getTemplates(tileMatrixSet.getIdentifier(), templatesMap);
            if (templates != null && templates.containsKey("tilematrixset-dcs-" + getCurrentFormat())) {
                return templates.get("tilematrixset-dcs-" + getCurrentFormat());
            }
        }
        return null;
    }
}
