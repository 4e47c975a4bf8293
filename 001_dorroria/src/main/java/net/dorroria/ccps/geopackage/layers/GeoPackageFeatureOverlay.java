/*
 * Shows the features of one GeoPackage feature layer as a map overlay, for flat map viewports and
 * for a 3D globe. fetchFeatures does the main work. When the viewport has changed, it builds an
 * SQL WHERE clause from three sources: the user filter, the package group's attachment settings
 * and the active vector style. It then loads feature overviews through GeoPackageManager, styles
 * them, and stores them in the layer under its write lock. Finally it splits the stored features
 * into cacheable and uncacheable results, applying per-feature overrides. fetch3DFeatures derives
 * a scale from the globe camera and feeds it into the same path. The shared state is styles,
 * currentStyle and vectorStylePackage, together with the two style caches keyed partly by
 * currentStyle.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.filter.FilterOperator;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageExtendedQuery;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageFilter;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageFilterOverlay;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageQueryDefinition;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageSubQueryDefinition;
import net.dorroria.ccps.geopackage.layers.filter.LogicOperator;
import net.dorroria.ccps.geopackage.layers.index.GeoPackageIndexTable;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadata;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyle;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.sld.SLDStyle;
import net.dorroria.ccps.geopackage.toc.filter.CondComparison;
import net.dorroria.ccps.graphics.DisplayMetrics;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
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
import net.dorroria.ccps.obj.panel.map.overlay.StyleableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature3DOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.Viewport;
import net.dorroria.map3d.resources.Cancellable;

/**
 * Relies on inherited state (layerName, lastMapViewport and the last-features map behind
 * getLastFeatures/setLastFeatures) and on viewportChanged/updateViewPort to decide when the stored
 * features must be reloaded.
 */
public class GeoPackageFeatureOverlay extends AbstractGeoPackageFeatureOverlay implements CCPSLoadable, Feature3DOverlay, HasGeoPackageLayer, GeoPackageFilterOverlay, StyleableOverlay {
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * The only layer this overlay shows. fetchFeatures briefly points its table name and
     * GeoPackage file at index tables, then restores them.
     */
    protected GeoPackageFeatureLayer geoPackageLayer;
    /**
     * User-built filter, where null means no filter. getExtendedQuery turns it into the extra
     * WHERE clause and columns on the next fetch; clearQuery resets it to null.
     */
    private GeoPackageFilter queryDefinition;
    /**
     * Separate filter filled by the four-argument addSubQuery. The fetch path in this class reads
     * only queryDefinition.
     */
    private GeoPackageSubQueryDefinition subQueryDefinition;
    /**
     * Active style package. When it is non-null (and style documents exist), fetchFeatures styles
     * features from it instead of from the layer's rule-based StylePackage.
     */
    protected VectorStylePackage vectorStylePackage;
    /**
     * Every style package by name, as loaded in populateStyles. Keys may carry an SLD or MapBox
     * suffix, which is why setCurrentStyle also tries those suffixed forms.
     */
    protected Map<String, VectorStylePackage> styles = new HashMap<>();
    /**
     * Name of the active style. It is part of every key in the two style caches, so switching
     * styles never reuses another style's cache entries.
     */
    private String currentStyle;
    /**
     * Cancellation handle for 3D fetching. fetch3DFeatures returns an empty list unless this has
     * been set and is not cancelled.
     */
    public Cancellable cancel3D;
    /**
     * Maps a cache key from addLayerStyle to the VectorStyle that matched that feature, so the
     * style expression is not evaluated again for it.
     */
    protected Map<String, VectorStyle> cachedFeatureStyles = new HashMap<>();
    /**
     * Cache keys whose style expression evaluated to false. addLayerStyle returns at once for
     * these, so a rejected style is never re-evaluated for the same feature and style.
     */
    protected Set<String> cachedIgnoredFeatureStyles = new HashSet<>();

    /**
     * Gives the overlay a random UUID as its title. It leaves geoPackageLayer null and styles
     * empty, so methods that check for a null layer fall back to false or null.
     */
    protected GeoPackageFeatureOverlay() {
        super(UUID.randomUUID().toString());
    }
    
    /**
     * geoPackageLayer must be assigned before populateStyles runs, because populateStyles reads
     * its annotations and style packages.
     */
    public GeoPackageFeatureOverlay(GeoPackageFeatureLayer geoPackageLayer, String layerName) {
        super(geoPackageLayer.getTitle());
        this.geoPackageLayer = geoPackageLayer;
        this.layerName = layerName;

        // The description is the layer description plus the SRS text, for example "Roads - "
        // followed by the SRS string.
        setOverlayDescription(geoPackageLayer.getDescription() + " - " + geoPackageLayer.getSRS().toString());
        populateStyles();
    }

    @ScriptCallable
    public SRS getSRS() {
        return geoPackageLayer.getSRS();
    }

    /**
     * Copies every style package from the layer and makes the first one active. The map is a
     * LinkedHashMap, so "first" means the first inserted. Any exception is logged and leaves
     * styles empty and vectorStylePackage null, which sends fetchFeatures down the rule-based
     * styling path.
     */
    private void populateStyles() {
        if (hasStyleDocuments()) {
            try {
                LinkedHashMap<String, VectorStylePackage> vectorStyles = geoPackageLayer.findVectorStylePackage();
                if (vectorStyles != null && !vectorStyles.isEmpty()) {
                    styles.putAll(vectorStyles);
                    // The same first key is read twice, so vectorStylePackage and currentStyle
                    // always name the same entry.
                    vectorStylePackage = vectorStyles.get(vectorStyles.keySet().iterator().next());
                    currentStyle = vectorStyles.keySet().iterator().next();
                }
            } catch (Exception e) {
                LOG.error(GeoPackageVectorTileOverlay.class, "Unable to load Vector Tile styles. Using default styling.", e);
            }
        }
    }

    /**
     * Style documents are judged present only when the layer's semantic annotations are non-null
     * and non-empty. A null layer gives false.
     */
    public boolean hasStyleDocuments() {
        if (geoPackageLayer != null) {
            return geoPackageLayer.getSemanticAnnotations() != null && !geoPackageLayer.getSemanticAnnotations().isEmpty();
        }
        return false;
    }

    @Override
    @ScriptCallable
    public void setAlphaPercent(Integer percent) {
        super.setAlphaPercent(percent);
    }

    @Override
    @ScriptCallable
    public Integer getAlphaPercent() {
        return super.getAlphaPercent();
    }

    @Override
    @ScriptCallable
    public String getLayerName() {
        return layerName;
    }

    @Override
    public String getFeatureName() {
        // Turns a plural title into a singular by dropping one trailing lowercase "s", so "Roads"
        // becomes "Road" and "Bus" becomes "Bu". Titles without that ending are returned
        // unchanged.
        String title = geoPackageLayer.getTitle();
        if (title.endsWith("s")) {
            title = title.substring(0, title.length()-1);
        }
        return title;
    }

    @Override
    @ScriptCallable
    public String getUniqueIdentifier() {
        // Joins the GeoPackage file path and this overlay's path from the root with a dash, so the
        // same layer under two tree positions gets two identifiers.
        return geoPackageLayer.getGeoPackage().getGeoPackagePath() + "-" + getPathFromRoot();
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        return "GEOPACKAGE";
    }

    @Override
    @ScriptCallable
    public Envelope getBounds() {
        return geoPackageLayer.getBounds();
    }

    @Override
    public boolean detectHit(PointD mapPointD, MapView mapView) {
        // Delegates hit testing to the inherited three-argument form, bound to this overlay's
        // single layer.
        return detectHit(mapPointD, mapView, geoPackageLayer);
    }

    @ScriptCallable
    public List<GeoPackageFeatureLayer> getGeoPackageLayers() {
        // Builds a fresh one-element list on each call, so changes callers make to the list do not
        // affect the overlay.
        List<GeoPackageFeatureLayer> layers = new ArrayList<>();
        layers.add(geoPackageLayer);

        return layers;
    }

    @Override
    public Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> overlays) {
        // The public entry passes no envelope or scale override, so the scale comes from the
        // viewport itself.
        return fetchFeatures(mapViewport, cacheable, uncacheable, geoPackageLayer, overlays, null, null);
    }

    protected Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, GeoPackageFeatureLayer geoPackageLayer, List<Overlay> overlays) {
        return fetchFeatures(mapViewport, cacheable, uncacheable, geoPackageLayer, overlays, null, null);
    }

    /**
     * Returns null when the layer is not optimized or the current operation is cancelled;
     * otherwise it returns a list that may be empty. With cacheable set it may reload and returns
     * displayable cacheable features. With uncacheable set it adds displayable uncacheable ones
     * from the last stored features. Both flags may be true in one call.
     */
    protected Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, GeoPackageFeatureLayer geoPackageLayer, List<Overlay> overlays, Envelope requestEnvelopeOverride, Double scaleOverride) {
        if (!geoPackageLayer.isOptimized()) {
            return null;
        } else if (CancelledOp.isCancelled()) {
            return null;
        }

        // Read once per call. When false, the per-feature override lookups below are skipped
        // entirely.
        boolean hasOverrides = GeoPackageFeatureOverrides.hasOverrides(geoPackageLayer);
        List<DisplayableFeature> list = new ArrayList<>();
        if (cacheable) {
            // The explicit override comes first, then the viewport's adjusted scale, and with
            // neither a scale of 0.0. Zero always passes the start-scale check below.
            double scale = scaleOverride != null ? scaleOverride : mapViewport == null ? 0.0 : mapViewport.adjustedScale();

            // Divides the scale by the layer factor. For example, a factor of 2 turns a viewport
            // scale of 50000 into 25000 for every comparison and style filter that follows.
            double scaleFactor = 1.0 / geoPackageLayer.getScaleDenominatorFactor();
            scale = scale * scaleFactor;

            // Fills the start scale from the style's maximum scale denominator only while it is
            // still null. Once set, later style changes do not replace it here.
            if (geoPackageLayer.getStartScale() == null && vectorStylePackage != null) {
                geoPackageLayer.setStartScale(vectorStylePackage.getMaxScaleDenominator(geoPackageLayer.getNativeIdentifier()));
            }

            // A null start scale means no limit. With a start scale of 100000, a scale of 25000
            // proceeds, while 200000 skips the cacheable branch and contributes nothing.
            if (geoPackageLayer.getStartScale() == null || scale <= geoPackageLayer.getStartScale()) {
                // Serialises the refresh: the viewport check, the temporary rewrite of the layer's
                // table name and file, and the feature reload must not interleave between threads.
                synchronized (this) {
                    // An unchanged viewport skips the database work and reuses the features
                    // already stored in the layer.
                    if (viewportChanged(mapViewport)) {
                        if (isEnabled(geoPackageLayer)) {
                            GeoPackageExtendedQuery extendedQuery = getExtendedQuery(geoPackageLayer);
                            String attachmentQuery = getAttachmentQuery(geoPackageLayer);

                            String extraWhere = null;
                            if (extendedQuery != null) {
                                extraWhere = extendedQuery.getWhere();
                            }
                            if (attachmentQuery != null) {
                                // Joins clauses with AND, wrapping the earlier part in
                                // parentheses. For example, "a=1" plus an attachment clause X
                                // becomes "(a=1) AND X".
                                extraWhere = extraWhere == null ? attachmentQuery : "(" + extraWhere + ") AND " + attachmentQuery;
                            }

                            if (vectorStylePackage != null) {
                                // The style contributes its own filter for this layer at the
                                // adjusted scale, wrapped in parentheses before being joined.
                                String styleWhere = vectorStylePackage.getFilterAsSQL(geoPackageLayer.getNativeIdentifier(), scale);
                                if (styleWhere != null) {
                                    extraWhere = extraWhere == null ? styleWhere : "(" + extraWhere + ") AND (" + styleWhere + ")";
                                }
                            }

                            // Carries the overrides, the combined WHERE clause, the query's
                            // columns and the package's include flags for original, reviewed and
                            // unreviewed data into the loader.
                            GeoPackageManager.GeoPackageFeatureOverviewOptions options =
                                    new GeoPackageManager.GeoPackageFeatureOverviewOptions()
                                            .setScaleOverride(scaleOverride)
                                            .setRequestEnvelopeOverride(requestEnvelopeOverride)
                                            .setExtraWhereClause(extraWhere)
                                            .setAttributes(extendedQuery == null ? null : extendedQuery.getColumns())
                                            .setScaleFactor(scaleFactor)
                                            .includeOriginalData(geoPackageLayer.getGeoPackage().isIncludeOriginalData())
                                            .includeReviewedData(geoPackageLayer.getGeoPackage().isIncludeReviewedData())
                                            .includeUnreviewedData(geoPackageLayer.getGeoPackage().isIncludeUnreviewedData());

                            // With style documents, the attributes the style references replace
                            // the filter's column list. If the package has no entry for this
                            // layer's identifier, attributes referenced by all its styles are
                            // requested.
                            if (hasStyleDocuments() && vectorStylePackage != null) {
                                if (vectorStylePackage.containsLayer(geoPackageLayer.getNativeIdentifier())) {
                                    options.setAttributes(vectorStylePackage.getReferencedAttributes(geoPackageLayer.getNativeIdentifier()));
                                } else {
                                    options.setAttributes(vectorStylePackage.getAllReferencedAttributes());
                                }
                            }

                            long start = System.currentTimeMillis();
                            Set<GeoPackageIndexTable> indexes = geoPackageLayer.getIndexes();
                            GeoPackageManager.AllFeatureInfo allInfo = null;

                            // Each index whose bounds, converted to the viewport SRS, intersect
                            // the viewport is queried by pointing the layer at that index's table
                            // and file. Indexes without bounds are skipped. This branch reads
                            // mapViewport's bounds, so it needs a viewport.
                            if (indexes != null && !indexes.isEmpty()) {
                                String tableName = geoPackageLayer.getTableName();
                                File gpkg = geoPackageLayer.getGeoPackage().getGeoPackageFile();

                                for (GeoPackageIndexTable index : indexes) {
                                    if (index.getBounds() != null) {
                                        Envelope mapBounds = mapViewport.getBounds();
                                        Envelope indexBounds = Converter.convert(index.getBounds(), mapBounds.getSrs()).getEnvelope();

                                        if (indexBounds.intersects(mapBounds)) {
                                            geoPackageLayer.setTableName(index.getTableName());
                                            geoPackageLayer.getGeoPackage().setGeoPackageFile(new File(index.getFile()));

                                            GeoPackageManager.AllFeatureInfo indexInfo = GeoPackageManager.getInstance().
                                                    loadGeoPackageFeatureOverview(geoPackageLayer, mapViewport, options);

                                            if (indexInfo != null) {
                                                if (allInfo == null) {
                                                    allInfo = indexInfo;
                                                } else {
                                                    // Results from later indexes are appended to the
                                                    // first result's feature list, so allInfo ends up
                                                    // holding every intersecting index's features.
                                                    allInfo.getFeatures().addAll(indexInfo.getFeatures());
                                                }
                                            }
                                        }
                                    }
                                }

                                // Reset to main geopackage
                                geoPackageLayer.setTableName(tableName);
                                // Restores the original file alongside the table name so later
                                // loads, and other code reading the layer, see the main GeoPackage
                                // again.
                                geoPackageLayer.getGeoPackage().setGeoPackageFile(gpkg);

                                // When no index intersects, an empty set is returned before
                                // updateViewPort. The stored features stay as they were, and the
                                // next call with this viewport tries the load again.
                                if (allInfo == null) {
                                    LOG.debug(GeoPackageFeatureOverlay.class,
                                            "No indexes intersect the bounds of the main GeoPackage for layer : " + geoPackageLayer.getNativeIdentifier());
                                    return new HashSet<>();
                                }
                            } else {
                                allInfo = GeoPackageManager.getInstance().loadGeoPackageFeatureOverview(
                                        geoPackageLayer, mapViewport, options);
                            }
                            // Checked after loading but before the stored features are touched, so
                            // a cancelled load leaves the previous features in place.
                            if (CancelledOp.isCancelled()) {
                                return null;
                            }

                            // Styled path: all stored features are cleared first. Each loaded
                            // feature has its style reset and rebuilt from the vector styles, and
                            // only features that end up with a style are stored.
                            if (hasStyleDocuments() && vectorStylePackage != null) {

                                Lock writeLock = geoPackageLayer.getFeatureLock().writeLock();
                                writeLock.lock();

                                try {
                                    geoPackageLayer.clearAllFeatures();
                                    start = System.currentTimeMillis();
                                    // Collects the IDs of the style layers applied during this
                                    // pass. It shadows the styles field within this block.
                                    Set<String> styles = new HashSet<>();

                                    for (GeoPackageManager.FeaturePointers fp : allInfo.getFeatures()) {
                                        try {
                                            fp.getFeature().overwriteStyle(null);
                                            // Passes the fixed zoom level -999 through to
                                            // isValidZoom, expression evaluation and toStyle,
                                            // together with the adjusted scale.
                                            mapFeatureStyle(-999, scale, fp.getFeature(), vectorStylePackage, mapViewport, styles);
                                        } catch (MapBoxStyleException e) {
                                            LOG.error(GeoPackageFeatureOverlay.class, "Unable to get style for feature : " + fp.getFeature().getRawId(), e);
                                        }

                                        if (fp.getFeature().getStyle()!=null) {
                                            geoPackageLayer.addFeature(fp.getFeature());
                                        }
                                    }
                                    // Orders stored features by raw id, with null ids first and
                                    // two null ids treated as equal. The casts assume every stored
                                    // feature is a GeoPackageFeature.
                                    Collections.sort(geoPackageLayer.getFeatures(), new Comparator<DisplayableFeature>() {
                                        @Override
                                        public int compare(DisplayableFeature lhs, DisplayableFeature rhs) {
                                            GeoPackageFeature g1 = ((GeoPackageFeature)lhs);
                                            GeoPackageFeature g2 = ((GeoPackageFeature)rhs);

                                            if (g1.getRawId()==null) {
                                                if (g2.getRawId()==null) {
                                                    return 0;
                                                }
                                                return -1;
                                            } else {
                                                return g1.getRawId().compareTo(g2.getRawId());
                                            }
                                        }
                                    });
                                } finally {
                                    writeLock.unlock();
                                }
                            } else {
                                // Rule-based path: stored features missing from the new result are
                                // removed, each loaded feature gets the style for each of its rule
                                // ids, and every loaded feature is stored whether or not a style
                                // was found.
                                StylePackage stylePackage = geoPackageLayer.findStylePackage();

                                Lock writeLock = geoPackageLayer.getFeatureLock().writeLock();
                                writeLock.lock();

                                try {
                                    // The third argument is whether a previous viewport was
                                    // recorded. setCurrentStyle clears that record to force a full
                                    // reload.
                                    deleteInvisible(geoPackageLayer.getFeatures(), allInfo, lastMapViewport != null);

                                    for (GeoPackageManager.FeaturePointers fp : allInfo.getFeatures()) {
                                        for (GeoPackageManager.FlaggedLong styleIDlong : fp.getStyleRuleIds()) {
                                            long styleID = styleIDlong.ruleId;
                                            Style style = stylePackage.getAvailableStyle(styleID);
                                            // Styles are copied before scaling so the shared style
                                            // in the package is not changed. For example, a null
                                            // or NaN image scale counts as 1.0; with a factor of
                                            // 1.5 it becomes 1.5, and an existing 2.0 becomes 3.0.
                                            if (style != null && geoPackageLayer.getScaleImageFactor() != 1.0) {
                                                style = new Style(style);
                                                double imgScale = (style.getImageScale() != null && !style.getImageScale().equals(Double.NaN) ? style.getImageScale() : 1.0);
                                                imgScale *= geoPackageLayer.getScaleImageFactor();
                                                style.setImageScale(imgScale);
                                            }
                                            // Called once per rule id, so a feature with several
                                            // rule ids receives several style updates. A null
                                            // style is passed through when no style matches that
                                            // id.
                                            fp.getFeature().updateStyle(fp.getFeature().getRawId(), style);
                                        }
                                        geoPackageLayer.addFeature(fp.getFeature());
                                    }
                                    Collections.sort(geoPackageLayer.getFeatures(), new Comparator<DisplayableFeature>() {
                                        @Override
                                        public int compare(DisplayableFeature lhs, DisplayableFeature rhs) {
                                            GeoPackageFeature g1 = (GeoPackageFeature)lhs;
                                            GeoPackageFeature g2 = (GeoPackageFeature)rhs;

                                            if (g1.getRawId()==null) {
                                                if (g2.getRawId()==null) {
                                                    return 0;
                                                }
                                                return -1;
                                            } else {
                                                return g1.getRawId().compareTo(g2.getRawId());
                                            }
                                        }
                                    });
                                } finally {
                                    writeLock.unlock();
                                }
                            }

                        } else {
                            // A disabled layer has its stored features cleared, so this call
                            // returns nothing from the cacheable branch.
                            geoPackageLayer.clearAllFeatures();
                        }

                        // Records the viewport so a repeat call with the same viewport skips the
                        // reload above.
                        updateViewPort(mapViewport);
                    }

                    // The features are copied under the read lock and iterated outside it, so
                    // override handling does not hold the lock while other threads reload.
                    Lock readLock = geoPackageLayer.getFeatureLock().readLock();
                    readLock.lock();

                    List<DisplayableFeature> _features;
                    try {
                        _features = new LinkedList<>(geoPackageLayer.getFeatures());
                    } finally {
                        readLock.unlock();
                    }
                    // Features without overrides, or when no overrides exist, are marked
                    // cacheable. The local isCacheable keeps the value read before that reset, so
                    // the reset first affects the result on a later call.
                    for (DisplayableFeature feature : _features) {
                        if (feature != null) {
                            boolean isCacheable = feature.isCacheable();
                            boolean shouldDisplay = true;

                            if (hasOverrides) {

                                GeoPackageFeatureOverrides overrides = GeoPackageFeatureOverrides.
                                        getOverrides((GeoPackageFeature)feature);

                                if (overrides != null) {
                                    if (overrides.getCacheable() != null) {
                                        isCacheable = overrides.getCacheable();
                                        ((GeoPackageFeature)feature).setCacheable(isCacheable);
                                    }

                                    if (overrides.getShouldDisplay() != null) {
                                        shouldDisplay = overrides.getShouldDisplay();
                                    }

                                    if (overrides.getGeometry() != null) {
                                        ((GeoPackageFeature)feature).setGeometry(overrides.getGeometry());
                                    }

                                } else {
                                    ((GeoPackageFeature)feature).setCacheable(true);
                                }
                            } else {
                                ((GeoPackageFeature)feature).setCacheable(true);
                            }

                            // Only features that are displayable and cacheable are returned here.
                            // Uncacheable ones are left for the uncacheable branch.
                            if (shouldDisplay && isCacheable) {
                                list.add(feature);
                            }
                        }
                    }

                    // Stores the full copy, including hidden and uncacheable features. The
                    // uncacheable branch and updateFeatureCache both read this stored list.
                    setLastFeatures(geoPackageLayer, _features);
                }
            }
        }

        if (uncacheable) {
            // Reads the list stored by this call or by an earlier one, so a call with only
            // uncacheable set serves the features of the last refresh.
            List<DisplayableFeature> lastFeatures = getLastFeatures(geoPackageLayer);
            if (lastFeatures != null && !lastFeatures.isEmpty()) {
                for (DisplayableFeature feature : lastFeatures) {
                    if (feature != null) {
                        boolean isCacheable = feature.isCacheable();
                        boolean shouldDisplay = true;

                        if (hasOverrides) {

                            GeoPackageFeatureOverrides overrides = GeoPackageFeatureOverrides.
                                    getOverrides((GeoPackageFeature)feature);

                            if (overrides != null) {
                                if (overrides.getCacheable() != null) {
                                    isCacheable = overrides.getCacheable();
                                    ((GeoPackageFeature)feature).setCacheable(isCacheable);

                                    // Features forced uncacheable by an override also lose
                                    // collision detection on their style, so other labels do not
                                    // collide against them.
                                    if (!isCacheable && feature.getStyle() != null) {
                                        feature.getStyle().setSupportsCollisionDetection(false);
                                    }
                                }

                                if (overrides.getShouldDisplay() != null) {
                                    shouldDisplay = overrides.getShouldDisplay();
                                }

                                if (overrides.getGeometry() != null) {
                                    ((GeoPackageFeature)feature).setGeometry(overrides.getGeometry());
                                }
                            } else {
                                ((GeoPackageFeature)feature).setCacheable(true);
                            }
                        } else {
                            ((GeoPackageFeature)feature).setCacheable(true);
                        }

                        // This branch adds only displayable uncacheable features, the complement
                        // of the cacheable branch, so a feature never appears twice in one result.
                        if (shouldDisplay && !isCacheable) {
                            list.add(feature);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds the per-feature part of the cache key from package name and feature id, and tags the
     * feature with this layer's identifier. It applies the package's styles for this layer if it
     * has any, and otherwise every style in the package. disableCache is always false in this
     * method.
     */
    private void mapFeatureStyle(int zoomLevel, double scaleDenominator, GeoPackageFeature feature, VectorStylePackage vectorStylePackage, MapViewport viewport, Set<String> styles) throws MapBoxStyleException {
        boolean disableCache = false;
        String standardKey = vectorStylePackage.getName() + "-" + feature.getId();
        feature.setLayerName(geoPackageLayer.getNativeIdentifier());

        if (vectorStylePackage.containsLayer(geoPackageLayer.getNativeIdentifier())) {
            for (VectorStyle layerStyle : vectorStylePackage.getLayerStyles(geoPackageLayer.getNativeIdentifier())) {
                addLayerStyle(layerStyle, standardKey, feature, viewport, scaleDenominator, zoomLevel, disableCache, styles);
            }
        } else {
            for (VectorStyle layerStyle : vectorStylePackage.getAllStyles()) {
                addLayerStyle(layerStyle, standardKey, feature, viewport, scaleDenominator, zoomLevel, disableCache, styles);
            }
        }
    }

    /**
     * Only visible styles valid for the scale or the zoom are applied. The cache key adds the
     * current style, zoom range and style id. For example, package "streets", feature 42, style
     * "day", zooms 5 to 12 and id "roads" give "streets-42-day-5-12-roads". Nothing in this class
     * removes cache entries.
     */
    private void addLayerStyle(VectorStyle layerStyle, String standardKey, GeoPackageFeature feature, MapViewport viewport, double scaleDenominator, int zoomLevel, boolean disableCache, Set<String> styles) throws MapBoxStyleException {
        if (layerStyle.isVisible() && (layerStyle.isValidScale(scaleDenominator) || layerStyle.isValidZoom(zoomLevel))) {
            String cacheKey = standardKey + "-" + currentStyle + "-" + layerStyle.getMinZoom() + "-" + layerStyle.getMaxZoom() + "-" + layerStyle.getId();

            if (cachedIgnoredFeatureStyles.contains(cacheKey)) {
                return;
            }

            // A cached match reuses the VectorStyle without evaluating its expression again, but
            // still calls toStyle so the result reflects this feature and viewport.
            if (cachedFeatureStyles.containsKey(cacheKey) && !disableCache) {
                VectorStyle vStyle = cachedFeatureStyles.get(cacheKey);

                if (vStyle != null) {
                    styles.add(vStyle.getId());
                    Style style = vStyle.toStyle(zoomLevel, feature, vectorStylePackage, viewport, true);

                    if (feature.getStyle()!=null) {
                        feature.getStyle().addSubStyle(style);
                    } else {
                        feature.overwriteStyle(style);
                    }
                }
            } else if (layerStyle.getExpression()==null || (Boolean)(layerStyle.getExpression().evaluate(zoomLevel, feature))) {
                Style style = layerStyle.toStyle(zoomLevel, feature, vectorStylePackage, viewport, true);

                if (style != null) {
                    styles.add(layerStyle.getId());

                    // The first matching style becomes the feature's style and each later match is
                    // added as a sub-style, so style order in the package sets the layering.
                    if (feature.getStyle()!=null) {
                        feature.getStyle().addSubStyle(style);
                    } else {
                        feature.overwriteStyle(style);
                    }

                    // Only successful styles are cached. When toStyle returns null, nothing is
                    // cached and the expression is evaluated again next time.
                    cachedFeatureStyles.put(cacheKey, layerStyle);
                }
            } else {
                // A false expression is remembered, so this feature is never checked against this
                // style again while currentStyle is unchanged.
                cachedIgnoredFeatureStyles.add(cacheKey);
            }
        }
    }

    /**
     * Builds a WHERE fragment that keeps features with, or without, attachments in each editable
     * related table, depending on the package group. The database opened here is closed by
     * try-with-resources. On SQLException, the clauses built so far, or null, are returned.
     */
    private String getAttachmentQuery(GeoPackageFeatureLayer geoPackageLayer) {
        boolean hasStagedTable = true;
        StringBuffer where = null;

        try (SQLiteDatabase gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackage().getGeoPackageFile())) {
            // Staging is set up before the table check, so the "staged" schema exists when
            // hasTable looks in it.
            StagedChangesHelper.setupChangeStaging(gpDatabase, true);
            // Staged rows are only queried when both the staged feature table and its staged
            // "_geometries" table exist.
            hasStagedTable = GeoPackageManager.hasTable(gpDatabase, "staged", geoPackageLayer.getTableName()) &&
                    GeoPackageManager.hasTable(gpDatabase, "staged", geoPackageLayer.getTableName() + "_geometries");

            List<GeoPackageRelatedTable> tables = geoPackageLayer.getEditableRelatedTables();

            if (tables != null && !tables.isEmpty()) {
                GeoPackageGroup group = geoPackageLayer.getGeoPackage().getGeoPackageGroup();

                for (GeoPackageRelatedTable table : tables) {
                    String sql = null;
                    List<GeoPackageRelatedTable> relations = geoPackageLayer.getRelatedTables().get(table.getForeignTable());

                    // Only the first relation recorded for the foreign table is used to decide
                    // whether a mapping table links the two.
                    GeoPackageRelatedTable mappingRelation = (relations != null && relations.size() > 0) ?
                            relations.iterator().next() : null;

                    boolean hasMappingTable = mappingRelation != null && mappingRelation.getMappingTableName() != null && !mappingRelation.getMappingTableName().isEmpty();

                    // A clause is only produced when the group hides one kind of feature. With no
                    // group, or with both kinds shown, this table adds nothing.
                    if (group != null && (!group.showWithAttachments() || !group.showWithoutAttachments())) {
                        if (group.showWithAttachments()) {
                            if (hasMappingTable) {
                                // Through a mapping table, a feature has an attachment when a
                                // mapping row with base_id equal to the outer row's (ft) primary
                                // column points via related_id at a row of the foreign table.
                                sql = "(EXISTS(SELECT 1 FROM " + table.getForeignTable() + " attach JOIN " +
                                            mappingRelation.getMappingTableName() + " mnt on (ft." +
                                            table.getPrimaryColumn() + " = mnt.base_id) WHERE attach." + mappingRelation.getForeignColumn() +
                                            " = mnt.related_id)) " + (hasStagedTable ? "OR (EXISTS(SELECT 1 FROM " + table.getForeignTable() +
                                            " attach JOIN " + mappingRelation.getMappingTableName() + " mnt on (ft." +
                                            table.getPrimaryColumn() + " = mnt.base_id) WHERE attach." + mappingRelation.getForeignColumn() +
                                            " = mnt.related_id)) " : "");
                            } else {
                                // Without a mapping table, the foreign column must equal the outer
                                // row's primary column. When staged tables exist, a staged
                                // attachment also counts, joined with OR.
                                sql = "(EXISTS(SELECT 1 FROM " + table.getForeignTable() +
                                        " attach WHERE ft." + table.getPrimaryColumn() + " = attach." + table.getForeignColumn() + ")) " +
                                        (hasStagedTable ? "OR (EXISTS(SELECT 1 FROM staged." + table.getForeignTable() + " attach WHERE ft." +
                                        table.getPrimaryColumn() + " = attach." + table.getForeignColumn() + "))" : "");
                            }
                        } else if (group.showWithoutAttachments()) {
                            if (hasMappingTable) {
                                // The negated form requires no attachment: both the main and, when
                                // present, the staged lookups must fail, joined with AND.
                                sql = "(NOT EXISTS(SELECT 1 FROM " + table.getForeignTable() + " attach JOIN " +
                                        mappingRelation.getMappingTableName() + " mnt on (ft." +
                                        table.getPrimaryColumn() + " = mnt.base_id) WHERE attach." + mappingRelation.getForeignColumn() +
                                        " = mnt.related_id)) " + (hasStagedTable ? "AND (NOT EXISTS(SELECT 1 FROM " + table.getForeignTable() +
                                        " attach JOIN " + mappingRelation.getMappingTableName() + " mnt on (ft." +
                                        table.getPrimaryColumn() + " = mnt.base_id) WHERE attach." + mappingRelation.getForeignColumn() +
                                        " = mnt.related_id)) " : "");
                            } else {
                                sql = "(NOT EXISTS(SELECT 1 FROM " + table.getForeignTable() +
                                        " attach WHERE ft." + table.getPrimaryColumn() + " = attach." + table.getForeignColumn() + "))" +
                                        (hasStagedTable ? " AND (NOT EXISTS(SELECT 1 FROM staged." + table.getForeignTable() + " attach WHERE ft." +
                                        table.getPrimaryColumn() + " = attach." + table.getForeignColumn() + "))" : "");
                            }
                        }

                        // Clauses for several related tables are joined with AND, so a feature
                        // must satisfy the attachment rule for every one of them.
                        if (where == null) {
                            where = new StringBuffer(sql);
                        } else {
                            where.append(" AND " + sql);
                        }
                    }
                }

            }
        } catch (SQLException e) {
            hasStagedTable = false;
        }

        return where == null ? null : where.toString();
    }

    /**
     * Returns the filter's query with its WHERE clause combined with the layer view when the layer
     * has one. The combined text is written back into the same query object that queryDefinition
     * returns.
     */
    protected GeoPackageExtendedQuery getExtendedQuery(GeoPackageFeatureLayer geoPackageLayer) {
        GeoPackageExtendedQuery query = queryDefinition == null ? null : queryDefinition.getQuery();

        if (query != null) {
            String where = query.getWhere();

            if (geoPackageLayer != null && geoPackageLayer.getLayerView() != null) {
                where = geoPackageLayer.getLayerView() + ") AND (" + where + " )";
            }
            query.setWhere(where);
        }
        return query;
    }

    @Override
    @ScriptCallable
    public boolean isIdentifiable() {
        return geoPackageLayer.isIdentifiable();
    }

    @Override
    @ScriptCallable
    public void setIdentifiable(boolean identifiable) {
        // The script-facing setter always persists the change to the database.
        setIdentifiable(identifiable, true);
    }

    /**
     * writeToDb is passed to the layer unchanged. With a null layer nothing happens.
     */
    public void setIdentifiable(boolean identifiable, boolean writeToDb) {
        if (geoPackageLayer != null) {
            geoPackageLayer.setIdentifiable(identifiable, writeToDb);
        }
    }

    @Override
    public boolean locateFeaturesOnDown() {
        return true;
    }

    @Override
    public boolean hasDeferredLabels() {
        return true;
    }

    @Override
    public boolean checkViewEnvelopeIntersect() {
        return true;
    }

    @Override
    @ScriptCallable
    public GeoPackageFeatureLayer getGeoPackageLayer() {
        return geoPackageLayer;
    }

    @Override
    @ScriptCallable
    public void clearQuery() {
        queryDefinition = null;
    }

    @Override
    @ScriptCallable
    public Collection<GeoPackageDataColumns.DataColumn> getQueryableFields() {
        // Columns come from the layer's data-column metadata, filtered to those marked queryable.
        return getGeoPackageLayer().getDataColumns().getQueryableColumns();
    }

    @Override
    @ScriptCallable
    public Collection<FilterOperator> getQueryOperators(GeoPackageDataColumns.DataColumn column, Boolean negated) {
        // The negated flag selects which comparison operators are offered. The column argument
        // does not affect the result.
        return CondComparison.Operator.values(negated);
    }

    @Override
    @ScriptCallable
    public Collection<MarkerFieldChoice> getFieldValues(String field) {
        GeoPackageFeatureLayer geoPackageLayer = getGeoPackageLayer();

        // Only the first marker type is consulted. An empty collection of marker types, a missing
        // field or a field without choices all yield an empty set.
        Collection<MarkerType> markerTypes = geoPackageLayer.getLayerMetadata().getMarkerTypes();
        if (!markerTypes.isEmpty()) {
            MarkerType type = markerTypes.iterator().next();
            if (type != null) {
                MarkerTypeField mtField = type.getField(field);
                if (mtField != null && mtField.getChoices() != null) {
                    return mtField.getChoices();
                }
            }
        }
        return new HashSet<>();
    }

    @Override
    @ScriptCallable
    public void addQuery(GeoPackageDataColumns.DataColumn column, FilterOperator operator, Map<String, MarkerFieldChoice> values, String logic) {
        // The first definition has no logic operator and later ones parse logic case-insensitively
        // with Enum.valueOf, which throws for unknown names. Only the map's first value is used,
        // while all its keys are passed. An empty map throws from next().
        if (queryDefinition == null) {
            queryDefinition = new GeoPackageFilter();

            queryDefinition.addDefinition(new GeoPackageQueryDefinition(column, operator,
                    values.values().iterator().next(), values.keySet(), null));
        } else {
            queryDefinition.addDefinition(new GeoPackageQueryDefinition(column, operator,
                    values.values().iterator().next(), values.keySet(), LogicOperator.valueOf(logic.toUpperCase())));
        }
    }

    @Override
    @ScriptCallable
    public void addSubQuery() {
        // Groups every current definition into one sub-query that replaces them. For example, "A
        // AND B" becomes "(A AND B)", so the next addQuery combines with the group as a whole.
        // Definitions are added to the sub-query before the filter is cleared.
        if (queryDefinition != null && !queryDefinition.getDefinitions().isEmpty()) {
            GeoPackageSubQueryDefinition subQuery = new GeoPackageSubQueryDefinition();
            subQuery.addDefinitions(queryDefinition.getDefinitions());

            queryDefinition.clear();
            queryDefinition.addDefinition(subQuery);
        }
    }

    @ScriptCallable
    public boolean supportsFeatureEditing() {
        // Editing needs a layer that has edit permission and is writeable. A null layer gives
        // false.
        return geoPackageLayer!=null && geoPackageLayer.hasEditPermission() && geoPackageLayer.isWriteable();
    }

    @Override
    @ScriptCallable
    public GeoPackageFilter getQueryDefinition() {
        return queryDefinition;
    }

    @Override
    @ScriptCallable
    public void addSubQuery(GeoPackageDataColumns.DataColumn column, FilterOperator operator, Map<String, MarkerFieldChoice> values, String logic) {
        // Builds the separate sub-query by the same rules as addQuery: no logic operator on the
        // first definition and a parsed, upper-cased operator on later ones.
        if (subQueryDefinition == null) {
            subQueryDefinition = new GeoPackageSubQueryDefinition();
            subQueryDefinition.addDefinition(new GeoPackageQueryDefinition(column, operator,
                    values.values().iterator().next(),
                    values.keySet(), null));
        } else {
            subQueryDefinition.addDefinition(new GeoPackageQueryDefinition(column, operator,
                    values.values().iterator().next(), values.keySet(),
                    LogicOperator.valueOf(logic.toUpperCase())));
        }
    }

    @Override
    @ScriptCallable
    public GeoPackageSubQueryDefinition getSubQueryDefinition() {
        return subQueryDefinition;
    }

    @Override
    public void clearSubQuery() {
        subQueryDefinition = null;
    }

    @ScriptCallable
    public boolean hasEditPermission() {
        return geoPackageLayer.hasEditPermission();
    }

    @Override
    public void setScalePercent(Integer scalePercent) {
        // The layer receives the scale percent before the superclass, and only when a layer
        // exists.
        if (geoPackageLayer != null) {
            geoPackageLayer.setScalePercent(scalePercent);
        }

        super.setScalePercent(scalePercent);
    }

    /**
     * Keeps the stored last features in step with an edit. A deletion removes every entry with the
     * same id from the stored list in place. An update replaces entries with matching ids, or
     * appends the feature when none match, and stores the new list.
     */
    public void updateFeatureCache(GeoPackageFeature feature, boolean featureDeleted) {
        if (feature != null) {
            List<DisplayableFeature> latestFeatures = lastFeaturesMap.get(getFeaturesKey(feature.getGeoPackageFeatureLayer()));
            // With nothing stored yet, a deletion works on a throwaway empty list and has no
            // effect, while an update stores a one-element list.
            latestFeatures = latestFeatures == null ? new ArrayList<DisplayableFeature>() : latestFeatures;

            if (featureDeleted) {
                Iterator<DisplayableFeature> it = latestFeatures.iterator();

                while (it.hasNext()) {
                    if (it.next().getId().equals(feature.getId())) {
                        it.remove();
                    }
                }
            } else {
                List<DisplayableFeature> updatedFeatures = new ArrayList<DisplayableFeature>();
                boolean foundFeature = false;

                for (DisplayableFeature overlayFeature : latestFeatures) {
                    if (overlayFeature.getId().equals(feature.getId())) {
                        updatedFeatures.add(feature);
                        foundFeature = true;
                    } else {
                        updatedFeatures.add(overlayFeature);
                    }
                }

                if (!foundFeature) {
                    updatedFeatures.add(feature);
                }

                setLastFeatures(feature.getGeoPackageFeatureLayer(), updatedFeatures);
            }
        }
    }

    @Override
    public boolean supports3D() {
        return true;
    }

    public boolean containsLayer(GeoPackageFeatureLayer featureLayer) {
        // Matching is by layer identifier, not object identity, so a separately loaded copy of the
        // same layer still counts.
        for (GeoPackageFeatureLayer layer : getGeoPackageLayers()) {
            if (featureLayer.getIdentifier().equals(layer.getIdentifier())) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    @ScriptCallable
    public boolean hasStyles() {
        return hasStyleDocuments();
    }

    @Override
    @ScriptCallable
    public String getCurrentStyle() {
        return currentStyle;
    }

    @Override
    @ScriptCallable
    public void setCurrentStyle(String currentStyle) {
        // Tries the name as given, then with the SLD suffix, then with the MapBox suffix. If none
        // match, the previous package stays active while currentStyle changes, which still changes
        // the cache keys.
        this.currentStyle = currentStyle;
        if (styles.containsKey(currentStyle)) {
            vectorStylePackage = styles.get(currentStyle);
        } else if (styles.containsKey(currentStyle + SLDStyle.getStyleSuffix())) {
            vectorStylePackage = styles.get(currentStyle + SLDStyle.getStyleSuffix());
        } else if (styles.containsKey(currentStyle + MapBoxStyle.getStyleSuffix())) {
            vectorStylePackage = styles.get(currentStyle + MapBoxStyle.getStyleSuffix());
        }
        // Clearing the recorded viewport forces the next fetch to reload and restyle, even for an
        // unchanged view.
        lastMapViewport = null;
        if (MapPanel.getDisplayedMapPanel() != null) {
            MapPanel.getDisplayedMapPanel().refreshOverlays();
        }
    }

    @Override
    @ScriptCallable
    public Collection<String> getStyles() {
        // Returns the map's own key view, so callers see later changes and should not modify it.
        return styles.keySet();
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
    public boolean hasMetadata() {
        // Reports metadata only when the layer exists and its metadata map is non-null and
        // non-empty.
        if (geoPackageLayer != null) {
            return geoPackageLayer.getMetadata() != null && !geoPackageLayer.getMetadata().isEmpty();
        }
        return false;
    }

    @ScriptCallable
    public Collection<String> getMetadata() {
        if (geoPackageLayer != null) {
            // Returns the key view of the layer's metadata map, or null without a layer.
            return geoPackageLayer.getMetadata().keySet();
        }
        return null;
    }

    @ScriptCallable
    public GeoPackageMetadata getMetadata(String metadataKey) {
        return geoPackageLayer.getMetadata().get(metadataKey);
    }

    @Override
    public Cancellable getCancellable() {
        return cancel3D;
    }

    @Override
    public void setCancellable(Cancellable cancellable) {
        this.cancel3D =cancellable;
    }

    /**
     * Estimates a map scale for the 3D view and runs the cacheable fetch over the view envelope.
     * Without a set and live cancel3D, the result is empty. A null fetch result also gives an
     * empty list.
     */
    @Override
    public List<DisplayableFeature> fetch3DFeatures(Rectangle bbox, Viewport viewport) {
        List<DisplayableFeature> features3D = new ArrayList<>();

        if (cancel3D !=null && !cancel3D.isCancelled()) {
            Envelope envelope = getViewEnvelope(bbox);

            int width = viewport.getWidth();
            int height = viewport.getHeight();

            Camera cam = Context.getInstance().getSceneController().getSceneState().getCamera();
            Ellipsoid globe = Context.getInstance().getGlobe();

            // The eye is projected down to zero height, giving the surface point directly below
            // the camera.
            Geodetic3d camSurfaceGeodetic = Context.getInstance().getGlobe().toGeodetic3d(cam.getEye());
            camSurfaceGeodetic.setHeight(0.0);
            Vector3d camSurfacePoint = Context.getInstance().getGlobe().toVector3d(camSurfaceGeodetic);

            // Casts a ray through the centre pixel. The result is null when the centre of the view
            // misses the globe, which triggers the fallback below.
            Vector3d viewCenterSurfacePoint = cam.getPointOnEllipsoid(width/2, height/2, globe);

            Double scaleOverride = null;
            if (viewCenterSurfacePoint != null) {
                // A tiny sphere at the view centre lets the camera report how many meters one
                // pixel covers at that spot.
                Sphere viewCenterSphere = new Sphere(viewCenterSurfacePoint, 0.01);
                double viewCenterMetersPerPixel = cam.getPixelSize(viewCenterSphere);

                //find how much of an offset from the camera's position based on the camera's angle and model the heights
                //use the cosine of the angle of the curve/camera and view centre - just as a normalization factor
                double camSurfaceToCamEyeDist = (camSurfacePoint.dst(cam.getEye()));
                double camSurfaceToViewCenterDist = (camSurfacePoint.dst(viewCenterSurfacePoint));
                double viewCenterToCamEyeDist = (viewCenterSurfacePoint.dst(cam.getEye()));

                // The law of cosines gives the angle at the eye between the points below the eye
                // and at the view centre. Looking straight down makes those points coincide, so
                // the cosine is 1, the angle 0 and the bias 0.
                double cameraAngle = 57.2957763671875 * Math.acos (
                        (Math.pow(camSurfaceToCamEyeDist, 2) + Math.pow(viewCenterToCamEyeDist, 2) - Math.pow(camSurfaceToViewCenterDist, 2))
                                / (2.0 * camSurfaceToCamEyeDist * viewCenterToCamEyeDist));

                //bias the scale in proportion to the camera angle relative to 90 degrees
                double scaleValueBias = camSurfaceToCamEyeDist * (cameraAngle/90.0);
                // The bias grows with tilt. For example, an eye 1000 m up at 45 degrees adds 1000
                // × 0.5 = 500 to the standard scale.
                scaleOverride = calculateStandardScale(viewCenterMetersPerPixel) + scaleValueBias;
            }

            if (scaleOverride == null) {
                //if that fails use the center of the envelope as a reference and apply the
                //absolute distance to the entire query view
                //These angles are in Radians
                double envLon = 0.01745329238474369 * envelope.getCentroid().getX();
                double envLat = 0.01745329238474369 * envelope.getCentroid().getY();
                // Geodetic2d takes latitude first, so the converted Y is passed before X.
                Geodetic2d envCentroid = new Geodetic2d(envLat, envLon);

                Vector3d envCentroidPoint = Context.getInstance().getGlobe().toVector3d(envCentroid);
                Sphere envCentroidSphere = new Sphere(envCentroidPoint, 0.01);
                double envCentroidMetersPerPixel = cam.getPixelSize(envCentroidSphere);

                scaleOverride = calculateStandardScale(envCentroidMetersPerPixel);
            }

            // The viewport scale comes from the OGC scale of the envelope width times 0.00028. The
            // fetch itself uses the camera-derived scaleOverride and the envelope as the request
            // area.
            MapViewport mapViewport = getMapViewport(envelope, calculateOGCScale(envelope, width) * 0.00028, width, height);
            Collection<DisplayableFeature> features = fetchFeatures(mapViewport, true, false, geoPackageLayer, null, envelope, scaleOverride);

            if (features != null) {
                features3D.addAll(features);
            }
        }
        return features3D;
    }

    /**
     * Meters per degree, used to turn an envelope width in degrees into ground meters.
     */
    final static double OGC_DEGREE_TO_METERS = 111319.49079327358;

    /**
     * Converts a ground resolution in meters per pixel to a scale denominator comparable
     * to one rendered with the OGC standard pixel size of 0.28 mm.
     */
    public static double calculateStandardScale(double metersPerPixel) {
        // For example, at 160 dpi a pixel is 25.4 / 160 = 0.15875 mm. One meter per pixel then
        // gives 6299.2 × (0.28 / 0.15875) ≈ 11111.
        DisplayMetrics display = GraphicsFactory.getDisplayMetrics();

        double standardPixelSize = 0.28;
        double actualPixelSize = (1.0/display.densityDpi) * 25.4; //in mm
        double actualPixelSizeMeters = actualPixelSize / 1000; //in meters

        double actualScaleDenom = metersPerPixel / actualPixelSizeMeters;

        //now apply the ratio of the pointSize to the standard value so that
        //we get a comparable scale to an OGC rendered value of a standard 0.28 mm pixel size
        double scaleMultiplier = standardPixelSize / actualPixelSize;
        return actualScaleDenom * scaleMultiplier;
    }

    /**
     * Treats the envelope width as degrees. For example, 1 degree is 111319.49 m, a 1000 px image
     * at 100 dpi gives 10 × 0.0254 = 0.254, and the ratio is about 438266.
     */
    public static double calculateOGCScale(Envelope envelope, int imageWidth) {
        double width = envelope.getWidth();
        double widthMeters = OGC_DEGREE_TO_METERS * width;
        double widthMillimeters = imageWidth / GraphicsFactory.getDisplayMetrics().xdpi * 0.0254D;
        return widthMeters / widthMillimeters;
    }

    /**
     * Configures a headless map view and a separate MapViewportD with the same SRS, single
     * preferred scale, bounds and centre, and returns the MapViewportD. The bounds are the whole
     * projection extent, not the envelope.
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

    /**
     * A one-element array, so the given scale is the only preferred scale.
     */
    private double[] getPreferredScales(double scale) {
        double[] scales = new double[1];
        scales[0] = scale;
        return scales;
    }

    private MapView getMapView(int width, int height) {
        return new NoGuiMapView(width, height);
    }

    @Override
    public String getLayerIdentifier() {
        // The layer identifier is the overlay's own identifier, not the native identifier of the
        // GeoPackage layer.
        return getIdentifier();
    }
}
