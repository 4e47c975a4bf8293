/*
 * Shows features from an OGC API Features collection as a map overlay, in 2D and in 3D. Building
 * the overlay loads the collection description and derives its CRS map, its output formats and the
 * available style packages; the format and style picked then drive each fetch. fetchFeatures turns
 * the visible viewport into a bbox, downloads the features (through a DCS token and key exchange
 * when the format is encrypted), styles each one through mapFeatureStyle and addLayerStyle, and
 * keeps only the styled ones as a cache. That cache is reused until the viewport, the window size,
 * the format or the style changes. fetch3DFeatures does the same for a globe rectangle, in
 * EPSG:4326, but stops early if the Cancellable set by setCancellable is cancelled.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wfs.v2;

import com.nimbusds.jose.JOSEException;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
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
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyle;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.sld.SLDStyle;
import net.dorroria.ccps.graphics.DisplayMetrics;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.nato.stanag4778.STANAG4778JWSParser;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.NoGuiMapView;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.EncryptedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.FormatOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.StyleableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature3DOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.openapi.OpenAPIException;
import net.dorroria.ccps.openapi.OperationResponse;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.openapi.ogc.dcs.DCSDecrypter;
import net.dorroria.ccps.openapi.ogc.dcs.DCSRequest;
import net.dorroria.ccps.openapi.ogc.dcs.EncryptedKey;
import net.dorroria.ccps.openapi.ogc.dcs.jwt.JWTObject;
import net.dorroria.ccps.openapi.ogc.feature.CollectionInfo;
import net.dorroria.ccps.openapi.ogc.feature.FeatureAPI;
import net.dorroria.ccps.openapi.openid.AuthenticationManager;
import net.dorroria.ccps.openapi.openid.AuthenticationStatus;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.Viewport;
import net.dorroria.map3d.resources.Cancellable;

public class WFSOverlayOpenAPI extends FeaturesOverlay<DisplayableFeature> implements Feature3DOverlay, EncryptedOverlay, FormatOverlay, StyleableOverlay {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Source of collection metadata, feature downloads, feature URLs and style packages; every
     * fetch in this class goes through it.
     */
    private FeatureAPI featureAPI;
    /**
     * Collection description, either passed in or loaded lazily by getCollectionInfo from the
     * overlay identifier; the bounds, links, CRS list and default style come from it.
     */
    private CollectionInfo collectionInfo;

    /**
     * SRS values the collection offers, in the order of its CRS list and without duplicates; it is
     * built together with srsMap.
     */
    private Collection<SRS> availableSrss;
    /**
     * Maps each offered SRS to the exact CRS string the collection listed, so requests send back
     * the server's own spelling; when two strings parse to the same SRS, the first one is kept.
     */
    private Map<SRS, String> srsMap;

    // media type -> value of the "f" parameter of the items link
    private Map<String, String> formatsMap;

    /**
     * Style package used to style features; null means every feature gets
     * GeoPackageManager.DEFAULT_STYLE instead.
     */
    private VectorStylePackage vectorStylePackage;
    /**
     * Style packages by name as returned by the feature API; populateStyles fills it only while it
     * is empty.
     */
    private Map<String, VectorStylePackage> styles = new LinkedHashMap<>();
    /**
     * Name of the selected style; it is also part of every style cache key, so switching styles
     * does not reuse matches found under another style.
     */
    private String currentStyle;

    /**
     * Media type of the selected format; isEncryptedFormat and requiresPublicKey compare it with
     * the DCS media types to pick the fetch path.
     */
    private String currentFormat;
    /**
     * Value of the "f" parameter for currentFormat, looked up in formatsMap; when it is null,
     * fetches ask for "json".
     */
    private String currentFormatHref;


    /**
     * Viewport of the last fetch; null forces the next fetchFeatures call to download again.
     */
    private MapViewport lastMapViewport;
    /**
     * Styled features from the last successful fetch; they are returned unchanged while the
     * viewport stays the same and are kept when a fetch yields nothing.
     */
    private Collection<DisplayableFeature> cachedFeatures=new ArrayList<>();

    /**
     * Per feature and style layer cache of the VectorStyle that produced a style, so later calls
     * skip evaluating the filter expression again.
     */
    protected Map<String, VectorStyle> cachedFeatureStyles = new HashMap<>();
    /**
     * Cache keys whose filter expression evaluated to false; addLayerStyle returns at once for
     * them. Nothing in this class removes entries from either cache.
     */
    protected Set<String> cachedIgnoredFeatureStyles = new HashSet<>();

    /**
     * Cancellation handle from setCancellable; fetch3DFeatures downloads only while it is set and
     * not cancelled.
     */
    public Cancellable cancel3D;

    /**
     * Map view width and height at the last fetch; a resize alone also counts as a viewport
     * change.
     */
    int lastWidth = -1;
    int lastHeight = -1;

    static final double OGC_DEGREE_TO_METERS = 111319.49079327358;

    /**
     * The collection is looked up by identifier through getCollectionInfo, which must run before
     * populateStyles because that method reads collectionInfo directly.
     */
    public WFSOverlayOpenAPI(String identifier, FeatureAPI featureAPI) {
        super(identifier);
        this.featureAPI = featureAPI;
        getCollectionInfo();
        setIdentifiable(true);
        populateStyles();
    }

    /**
     * With a given collection, getCollectionInfo only builds the CRS and format maps;
     * populateFormats also selects GeoJSON as the initial format.
     */
    public WFSOverlayOpenAPI(String identifier, CollectionInfo collectionInfo, FeatureAPI featureAPI) {
        super(identifier);
        this.featureAPI = featureAPI;
        this.collectionInfo = collectionInfo;
        getCollectionInfo();
        setIdentifiable(true);
        populateStyles();
    }

    /**
     * Picks the collection's default style when the returned map contains it, and otherwise the
     * first key the map yields. For example, default "night" with styles {day, night} selects
     * night; default "dusk" selects day.
     */
    private void populateStyles() {
        if(styles.isEmpty() && featureAPI != null) {
            styles = featureAPI.getStyles(getCollectionInfo().getStyleSets(), getCollectionInfo().getLinks(), false);
            if (styles != null && !styles.isEmpty()) {
                if (collectionInfo.getDefaultStyle() != null && styles.containsKey(collectionInfo.getDefaultStyle()))
                    currentStyle = collectionInfo.getDefaultStyle();
                else
                    currentStyle = styles.keySet().iterator().next();
                vectorStylePackage = styles.get(currentStyle);
            }
        }
    }

    @Override
    public Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> overlays) {
        if(collectionInfo != null && intersectsBounds(mapViewport)) {
            if (viewportChanged(mapViewport) && cacheable) {
                // Falls back to a CRS the collection offers when it does not list the map's own
                // SRS, so the bbox and the CRS parameters match.
                SRS srs = getSRS(mapViewport.getSrs());
                String bbox = getBbox(mapViewport, srs);

                List<GeoPackageVectorTileFeature> features = null;
                String mapCrs = getCrsString(srs);

                if (!CancelledOp.isCancelled()) {
                    // Encrypted formats need a fresh access token and, for the encrypted variant,
                    // an RSA key before the response can be read.
                    if (isEncryptedFormat()) {
                        try {
                            AuthenticationManager.getInstance().refreshTokenIfRequired();
                            AuthenticationStatus status = AuthenticationManager.getInstance().getStatus();
                            if (status != null && status.getToken() != null) {

                                DCSRequest request = new DCSRequest(status.getToken().getAccessToken());
                                // The key challenge and its method come from the authorisation
                                // request that produced the token and are sent along with it.
                                request.setKeyChallenge(status.getAuthorizeRequest().getCodeChallenge());
                                request.setKeyChallengeMethod(status.getAuthorizeRequest().getCodeChallengeMethod());

                                RSAPrivateKey privateKey = null;
                                // Only the encrypted format needs a key; for the signed and plain
                                // DCS formats privateKey stays null when the objects are parsed.
                                if (requiresPublicKey()) {
                                    EncryptedKey encryptedKey = DCSDecrypter.getEncryptedKey(request);
                                    request.setKeyId(encryptedKey.getKeyId());
                                    privateKey = encryptedKey.getRsaPrivateKey();
                                }

                                OperationResponse encryptedResponse = featureAPI.getFeaturesResponse(collectionInfo.getId(), 10000, null, bbox, null, null, null, null, currentFormatHref, mapCrs, mapCrs, request);
                                if (encryptedResponse.getResponse() != null) {
                                    if (!CancelledOp.isCancelled()) {
                                        // The response body is parsed as STANAG 4778 JWS objects
                                        // and then turned into features in the SRS of the
                                        // requested CRS string.
                                        List<JWTObject> objects = STANAG4778JWSParser.getObjects(encryptedResponse.getResponse().toString(), privateKey);
                                        features = DCSDecrypter.getFeatures(collectionInfo.getId(), objects, SRS.valueOf(mapCrs));
                                    }
                                } else {
                                    LOG.error(WFSOverlayOpenAPI.class, "Unable to retrieve features.");
                                }
                            } else {
                                LOG.error(WFSOverlayOpenAPI.class, "Unable to get access token to retrieve features.");
                                features = null;
                            }
                        } catch (OpenAPIException | JOSEException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e) {
                            // On any of these failures features stays null, so the previous cache
                            // is returned unchanged.
                            LOG.error(WFSOverlayOpenAPI.class, "Unable to get access token to retrieve features.", e);
                        }
                    } else {
                        // Passes the set of attributes that the current style package references,
                        // or null when there is no package.
                        Set<String> referenced = vectorStylePackage == null ? null : vectorStylePackage.getAllReferencedAttributes();
                        features = featureAPI.getFeatures(collectionInfo.getId(), 10000, null, bbox, null, null, referenced, null, currentFormatHref != null ? currentFormatHref : "json", mapCrs, mapCrs);
                    }
                }
                // Records the viewport before styling, so a call with the same viewport returns
                // the cache instead of downloading again.
                updateViewPort(mapViewport);
                double scale = mapViewport.adjustedScale();
                if (features != null) {
                    for (int i = 0; i < features.size(); i++) {
                        // Checks for cancellation at features 0, 50, 100 and so on, which keeps
                        // the check cheap on large result sets.
                        if (i % 50 == 0 && CancelledOp.isCancelled())
                            return null;
                        try {
                            // A failure styling one feature is logged and skipped; that feature
                            // then stays unstyled and is dropped below.
                            mapFeatureStyle(scale, features.get(i), vectorStylePackage, mapViewport);
                        } catch (Exception e) {
                            LOG.error(WFSOverlayOpenAPI.class, "Unable to style features.", e);
                        }
                    }
                    // The cache is replaced only after a non-null result, and only features that
                    // received a style are kept, so features filtered out by every style layer are
                    // not drawn.
                    cachedFeatures.clear();
                    for(int i=0;i<features.size();i++) {
                        if(features.get(i).getStyle()!=null) {
                            cachedFeatures.add(features.get(i));
                        }
                    }
                }
            } else if(uncacheable){
                return cachedFeatures;
            }
            return cachedFeatures;
        }
        return null;
    }

    /**
     * Builds the "minX,minY,maxX,maxY" string from the view's corner pixels converted into the
     * request SRS. For example, upper left (10, 50) and lower right (20, 40) give
     * "10.0,40.0,20.0,50.0".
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

        if(mapViewport.getSrs().equals(SRS.EPSG4326)) {
        }
        bboxBuilder.append(ul.x).append(",").append(lr.y).append(",").append(lr.x).append(",").append(ul.y);
        return bboxBuilder.toString();
    }

    @Override
    @ScriptCallable
    public String getLayerName() {
        // Prefers the collection title and falls back to the overlay identifier when the title is
        // null.
        if (collectionInfo.getTitle() != null) {
            return collectionInfo.getTitle();
        } else {
            return getIdentifier();
        }
    }

    @Override
    public List<DisplayableFeature> fetch3DFeatures(Rectangle bbox, Viewport viewport) {
        List<DisplayableFeature> features3D = new ArrayList<>();
        List<DisplayableFeature> featuresReturn = new ArrayList<>();

        SRS srs = SRS.EPSG4326;
        String mapCrs    = getCrsString(srs);
        if(cancel3D!=null && !cancel3D.isCancelled()) {
            List<GeoPackageVectorTileFeature> features = featureAPI.getFeatures(collectionInfo.getId(), 10000, null, createBbox(bbox), null, null, null, null, currentFormatHref != null ? currentFormatHref : "json", mapCrs, mapCrs);
            if (features != null) {
                features3D.addAll(features);
            }
        }
        if(cancel3D!=null && cancel3D.isCancelled())
            return null;
        if(features3D != null) {
            for (int i = 0; i< features3D.size(); i++) {
                if(i%50==0 && CancelledOp.isCancelled())
                    return null;
                try {
                    // Builds a detached 2D viewport matching the 3D view, so the styles that need
                    // a MapViewport can be evaluated for 3D rendering.
                    Envelope envelope = getViewEnvelope(bbox);

                    int width = viewport.getWidth();
                    int height = viewport.getHeight();
                    // calculate ogc scale based on width
                    MapViewport mapViewport = getMapViewport(envelope, calculateOGCScale(envelope, width) * 0.00028, width, height);
                    
                    Camera cam = Context.getInstance().getSceneController().getSceneState().getCamera();
                    Geometry geom = Converter.convert(((GeoPackageFeature)features3D.get(i)).getGeometry(), srs);
                    // The camera pixel size at a small sphere around the feature centroid gives
                    // the meters per pixel at that spot, which calculateStandardScale turns into a
                    // scale denominator.
                    Geodetic3d latLon = new Geodetic3d(0.01745329238474369 * geom.getCentroid().getY(), 0.01745329238474369 * geom.getCentroid().getX(), geom.getCentroid().getZ());
                    Vector3d geodeticSurfacePoint = Context.getInstance().getGlobe().toVector3d(latLon);
                    Sphere scratchSphere = new Sphere(geodeticSurfacePoint, 0.01);
                    double metersPerPixel = cam.getPixelSize(scratchSphere);
                    
                    mapFeatureStyle(calculateStandardScale(metersPerPixel), ((GeoPackageFeature)features3D.get(i)), vectorStylePackage, mapViewport);
                } catch (Exception e) {
                    LOG.error(WFSOverlayOpenAPI.class, "Unable to style features.", e);
                }
            }
            
            // As in 2D, only features that received a style are returned.
            ArrayList<DisplayableFeature> temp = new ArrayList<>();
            for(int i=0;i<features3D.size();i++) {
                if(features3D.get(i).getStyle()!=null) {
                    temp.add(features3D.get(i));
                }
            }
            
            featuresReturn.addAll(temp);            
        }
        return featuresReturn;        
    }

    /**
     * Turns ground meters per screen pixel into a scale denominator using the device DPI. For
     * example, with densityDpi 160 the pixel is 25.4 / 160 = 0.15875 mm, so 10 m per pixel gives
     * 10 / 0.00015875 ≈ 62,992, and multiplying by 0.28 / 0.15875 ≈ 1.764 gives ≈ 111,104.
     */
    public static double calculateStandardScale(double metersPerPixel) {
        DisplayMetrics display = GraphicsFactory.getDisplayMetrics();

        // Size of one pixel in millimetres that the result is scaled against.
        double standardPixelSize = 0.28;

        double actualPixelSize = (1.0/display.densityDpi) * 25.4;
        double actualPixelSizeMeters =  (actualPixelSize / 1000.0); //mm to m

        double actualScaleDenom = metersPerPixel/actualPixelSizeMeters;
        double scaleMultiplier = standardPixelSize/actualPixelSize; //factor to multiply scale by to make it at OGC spec

        return actualScaleDenom * scaleMultiplier;
    }

    /**
     * Scale denominator for an envelope given in degrees drawn across imageWidth pixels. For
     * example, 1 degree is 111,319.49 m; 1000 pixels at an xdpi of 100 are 0.254 m of screen,
     * which gives ≈ 438,266.
     */
    public static double calculateOGCScale(Envelope envelope, int imageWidth) {
        double width = envelope.getWidth(); //in degrees
        double widthMeters = OGC_DEGREE_TO_METERS * width;

        return widthMeters / (imageWidth / GraphicsFactory.getDisplayMetrics().xdpi * 0.0254);
    }

    /**
     * Sets up both a detached MapViewportD and the viewport of a new headless view with the same
     * SRS, a single preferred scale, the projection bounds and the envelope centre. Only the
     * detached one is returned.
     */
    private MapViewport getMapViewport(Envelope env, double scale, int width, int height) {
        MapView view = getMapView(width, height);
        MapViewportD viewportD = new MapViewportD(view);

        viewportD.setSrs(env.getSrs());
        viewportD.setPreferredMapScales(getPreferredScales(scale));
        viewportD.setScale(scale);

        viewportD.setBounds(getExtents(env.getSrs()));
        viewportD.setCenter(getCentroid(env.getCentroid()));

        view.getViewport().setSrs(env.getSrs());
        view.getViewport().setPreferredMapScales(getPreferredScales(scale));
        view.getViewport().setScale(scale);

        view.getViewport().setBounds(getExtents(env.getSrs()));
        view.getViewport().setCenter(getCentroid(env.getCentroid()));

        return viewportD;
    }


    private PointD getCentroid(Point centroid) {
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

    private MapView getMapView(int width, int height) {
        return new NoGuiMapView(width, height);
    }

    /**
     * Orders the globe rectangle as west, south, east, north in EPSG:4326 for the bbox parameter;
     * a null rectangle gives a null bbox.
     */
    private String createBbox(Rectangle rectView) {
        if(rectView!=null) {
            StringBuilder bboxBuilder = new StringBuilder();
            Envelope e = new Envelope(SRS.EPSG4326, rectView.west, rectView.south, rectView.east, rectView.north);
            bboxBuilder.append(e.minX).append(",").append(e.minY).append(",").append(e.maxX).append(",").append(e.maxY);
            return bboxBuilder.toString();
        }
        return null;
    }

    /**
     * Styles one feature from the style layers named after its layer, or from every style in the
     * package when no layer has that name. Without a package it uses the default style, added as a
     * sub-style when the feature already has a style.
     */
    private void mapFeatureStyle(double scaleDenominator, GeoPackageFeature feature, VectorStylePackage vectorStylePackage, MapViewport viewport) throws MapBoxStyleException {
        boolean disableCache = false;
        if (vectorStylePackage != null) {

            // Base of the cache keys; it ties cached results to this package and this feature id.
            String standardKey = vectorStylePackage.getName() + "-" + feature.getId();
            if(vectorStylePackage.containsLayer(feature.getLayerName()))
            {
                for(VectorStyle layerStyle:vectorStylePackage.getLayerStyles(feature.getLayerName())) {
                    addLayerStyle(layerStyle, standardKey, feature, viewport, scaleDenominator, disableCache);
                }
            }
            else
            {
                List<VectorStyle> styles = vectorStylePackage.getAllStyles();
                if(styles!=null)
                {
                    for(VectorStyle layerStyle:vectorStylePackage.getAllStyles()) {
                        addLayerStyle(layerStyle, standardKey, feature, viewport, scaleDenominator, disableCache);
                    }
                }
            }
        } else {
            Style style = GeoPackageManager.DEFAULT_STYLE;
            if (feature.getStyle() != null) {
                feature.getStyle().addSubStyle(style);
            } else {
                feature.overwriteStyle(style);
            }
        }
    }

    /**
     * Adds the style of one layer to a feature when the layer is visible and valid for the scale
     * or the zoom. Results are cached under a key built from feature, style, zoom range and layer
     * id. zoomLevel stays -1 here, so the scale test usually decides.
     */
    private void addLayerStyle(VectorStyle layerStyle, String standardKey, GeoPackageFeature feature, MapViewport viewport, double scaleDenominator, boolean disableCache) throws MapBoxStyleException {

        int zoomLevel = -1;
        if(layerStyle.isVisible() && (layerStyle.isValidScale(scaleDenominator) || layerStyle.isValidZoom(zoomLevel))){
            String cacheKey = standardKey + "-" + currentStyle + "-" + layerStyle.getMinZoom() + "-" + layerStyle.getMaxZoom() + "-" + layerStyle.getId();

            if(cachedIgnoredFeatureStyles.contains(cacheKey)) {
                return;
            }

            // A cache hit applies the stored VectorStyle again without evaluating the filter
            // expression; toStyle still runs, so styles that depend on attributes follow the
            // current feature.
            if (cachedFeatureStyles.containsKey(cacheKey) && !disableCache) {
                VectorStyle vStyle = cachedFeatureStyles.get(cacheKey);
                if (vStyle != null) {
                    Style style = vStyle.toStyle(zoomLevel, feature, vectorStylePackage,viewport, true);
                    if (feature.getStyle() != null) {
                        feature.getStyle().addSubStyle(style);
                    } else {
                        feature.overwriteStyle(style);
                    }
                }
            } else if(layerStyle.getExpression()!=null && !(Boolean)layerStyle.getExpression().evaluate(zoomLevel, feature)) {
                cachedIgnoredFeatureStyles.add(cacheKey);
            } else {
                Style style = layerStyle.toStyle(zoomLevel, feature, vectorStylePackage, viewport, true);
                if(style!=null) {
                    if (feature.getStyle() != null) {
                        feature.getStyle().addSubStyle(style);
                    } else {
                        feature.overwriteStyle(style);
                    }
                    // Only a layer that produced a non-null style is cached; one that returned
                    // null is tried again on the next call.
                    cachedFeatureStyles.put(cacheKey, layerStyle);
                }
            }
        }
    }

    /**
     * True for any of the three DCS geo media types, which send fetchFeatures down the token and
     * decryption path.
     */
    private boolean isEncryptedFormat() {
        return currentFormat != null && (currentFormat.equals(MimeType.dcs_geo.getContentType()) || currentFormat.equals(MimeType.dcs_geo_signed.getContentType()) || currentFormat.equals(MimeType.dcs_geo_encrypted.getContentType()));
    }

    @Override
    public boolean hasDeferredLabels() {
        return true;
    }

    /**
     * Only the encrypted DCS type needs an RSA key to read the response; the signed type is parsed
     * without one.
     */
    private boolean requiresPublicKey() {
        return currentFormat != null && currentFormat.equals(MimeType.dcs_geo_encrypted.getContentType());
    }

    private String getLayerParameter(List<WFSOverlayOpenAPI> wfsOverlays) {
        if (wfsOverlays != null) {
            StringBuilder layers = new StringBuilder();
            for (WFSOverlayOpenAPI overlay : wfsOverlays) {
                if (!layers.toString().isEmpty()) {
                    layers.append(",");
                }
                layers.append(overlay.getIdentifier());
            }
            return layers.toString();
        }
        return null;
    }

    private List<WFSOverlayOpenAPI> getWFSOverlays(List<Overlay> overlays) {

        if (overlays != null) {
            List<WFSOverlayOpenAPI> overlaysToDraw = new ArrayList<>();
            for (Overlay overlay : overlays) {
                if (overlay instanceof WFSOverlayOpenAPI) {
                    overlaysToDraw.add((WFSOverlayOpenAPI) overlay);
                } else {
                    LOG.error(WFSOverlayOpenAPI.class, "Non WFS layer passed in for rendering.");
                }
            }
            return overlaysToDraw;
        }
        return null;
    }

    @Override
    @ScriptCallable
    public Image getIcon() {
        return new Image(new Resource("wms.png"));
    }

    /**
     * A null lastMapViewport never equals the current one, so clearing it forces a download even
     * when the size is unchanged.
     */
    protected boolean viewportChanged(MapViewport mapViewport) {
        return !mapViewport.equals(lastMapViewport) || lastWidth != mapViewport.getMapView().getWidth() || lastHeight != mapViewport.getMapView().getHeight();
    }

    /**
     * Stores a separate MapViewportD filled by copy(), together with the pixel size, instead of
     * keeping the caller's object.
     */
    protected void updateViewPort(MapViewport mapViewport) {
        lastMapViewport = new MapViewportD(mapViewport.getMapView());
        lastMapViewport.copy(mapViewport);

        lastWidth = mapViewport.getMapView().getWidth();
        lastHeight = mapViewport.getMapView().getHeight();
    }

    /**
     * Converts the view corners into the SRS of the collection bounds and orders them into min and
     * max, because converting can swap which corner is larger on an axis.
     */
    private boolean intersectsBounds(MapViewport mapViewport) {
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
     * Returns the server's own string for the SRS, or else the first value the HashMap yields;
     * this needs at least one entry, which populateSrsMap ensures unless the collection reports an
     * empty CRS list.
     */
    private String getCrsString(SRS srs) {
        if(srsMap.containsKey(srs)) {
            return srsMap.get(srs);
        }
        return srsMap.values().iterator().next().toString();
    }

    /**
     * Same fallback as getCrsString, so both return one matching SRS and string pair when the map
     * holds a single entry.
     */
    private SRS getSRS(SRS srs) {
        if(srsMap.containsKey(srs)) {
            return srs;
        }
        return srsMap.keySet().iterator().next();

    }

    private LinkedHashMap<String, GeoPackageFeatureData> getData(Map<String, Object> properties) {
        LinkedHashMap<String, GeoPackageFeatureData> data = new LinkedHashMap<>();
        if(properties!=null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                data.put(entry.getKey(), new GeoPackageFeatureData(entry.getKey(), entry.getValue().toString()));
            }
        }
        return data;
    }

    @Override
    public boolean clipFeaturesAtMapBounds() {
        return false;
    }

    @Override
    public boolean checkViewEnvelopeIntersect() {
        return true;
    }

    @Override
    @ScriptCallable
    public Envelope getBounds() {
        // The bounds are the spatial bbox of the collection extent; with no extent the result is
        // null.
        if (collectionInfo.getExtent() != null && collectionInfo.getExtent().getSpatial() != null) {
            return collectionInfo.getExtent().getSpatial().getBbox();
        }
        return null;
    }

    @Override
    public Collection<SRS> getSupportedSrsList() {
        // Built on first use when getCollectionInfo has not already built it.
        if(availableSrss == null) {
            populateSrsMap();
        }
        return availableSrss;
    }

    /**
     * Loads the collection on first use and then builds the CRS and format maps once each; the
     * constructors rely on this before styling.
     */
    public CollectionInfo getCollectionInfo() {
        if(collectionInfo == null) {
            collectionInfo = featureAPI.getCollection(getIdentifier());
        }
        if(srsMap == null) {
            populateSrsMap();
        }
        if(formatsMap == null) {
            populateFormats();
        }
        return collectionInfo;
    }

    /**
     * Maps each "items" link type to everything after "f=" in its href, so a link ending in
     * "items?f=geojson" maps to "geojson". It then selects GeoJSON, which also clears the viewport
     * and refreshes the displayed panel.
     */
    private void populateFormats() {
        formatsMap = new HashMap<>();
        for (Link link : collectionInfo.getLinks()) {
            if (link.getRel().equalsIgnoreCase("items")) {
                String href = link.getHref();
                String fValue = href.substring(href.indexOf("f=") + 2, href.length());
                formatsMap.put(link.getType(), fValue);
            }
        }
        setCurrentFormat(MimeType.geojson.getContentType());
    }

    /**
     * When the collection lists no CRS at all, EPSG:4326 is offered under its own string form, so
     * both lookups have an entry.
     */
    private void populateSrsMap() {
        List<String> availableCrss = collectionInfo.getCrs();
        availableSrss =  new LinkedHashSet<>();
        srsMap = new HashMap<>();
        if(availableCrss!= null) {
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
    public Boolean requiresAuthentication() {
        return true;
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
        // Null-safe, because formatsMap is still null until getCollectionInfo has run.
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

    @Override
    @ScriptCallable
    public void setCurrentStyle(String currentStyle) {
        this.currentStyle = currentStyle;

        if(styles.containsKey(this.currentStyle)) {
            vectorStylePackage = styles.get(this.currentStyle);
        } else if(styles.containsKey(currentStyle + SLDStyle.getStyleSuffix())) {
            vectorStylePackage = styles.get(currentStyle + SLDStyle.getStyleSuffix());
        } else if(styles.containsKey(currentStyle + MapBoxStyle.getStyleSuffix())) {
            vectorStylePackage = styles.get(currentStyle + MapBoxStyle.getStyleSuffix());
        }

        // Forces a new fetch, since cached features carry styles from the previous package.
        lastMapViewport = null;

        if(MapPanel.getDisplayedMapPanel() != null) {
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
        return getStyles() != null && !getStyles().isEmpty();
    }

    @Override
    @ScriptCallable
    public boolean hasFormat(String format) {
        // Accepts any format without checking formatsMap.
        return true;
    }

    @ScriptCallable
    public void downloadGeoPackage() {
        String url = getDownloadTemplate("application/gpkg+dcs");
        AuthenticationStatus status = AuthenticationManager.getInstance().getStatus();
        if (status != null && url != null) {
            try {

                DCSRequest request = new DCSRequest(AuthenticationManager.getInstance().getToken().getAccessToken());
                EncryptedKey encryptionKey = DCSDecrypter.getEncryptedKey(request);

                String keyId = encryptionKey.getKeyId();

                File downloadDir = new File(EnvironmentFactory.getExternalStorageDirectory(), "geopackage");
                File downloadFile = new File(downloadDir, "tiger_poi" + UUID.randomUUID().toString() + ".gpkg");

                String downloadUrl = url + "&key_challenge=secret&key_challenge_method=plain&access_token=" + request.getAuthorizationBearer() + "&kek_kid=" + keyId;

                File gpkgFile = FileDownloader.downloadFileFromUrl(downloadUrl, downloadFile, true);
                Functions.callFunction("OpenKnownGeoPackageAndAlert", gpkgFile.getAbsolutePath(), true);

            } catch (Exception e) {
                LOG.error(AuthenticationManager.class, "Unable to add key information to request url.", e);
            }
        }
    }

    /**
     * Uses the CRS of the displayed map panel's current viewport, so a panel must be displayed; a
     * null format asks for "json".
     */
    private String getDownloadTemplate(String format) {
        MapViewport mapViewport = MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport();

        String mapCrs    = getCrsString(mapViewport.getSrs());
        return featureAPI.getFeaturesUrl(collectionInfo.getId(), 10000, null, null, null, null, null, null, format != null ? format : "json", mapCrs, mapCrs);
    }



    @Override
    public boolean supports3D() {
        return true;
    }

    @Override
    public List<Layer> get3DMapLayers(ImageTileProvider provider, TiledMapLayer mapLayer, boolean forceEnable) {

        return null;
    }

    @Override
    public Cancellable getCancellable() {
        // Same handle that fetch3DFeatures checks before and after downloading.
        return cancel3D;
    }

    @Override
    public void setCancellable(Cancellable cancellable) {
        cancel3D = cancellable;
    }

    @Override
    public String getLayerIdentifier() {
        return getIdentifier();
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        // Returns a fixed "WFS" label instead of a URL.
        return "WFS";
    }
}
