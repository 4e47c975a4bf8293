/*
 * Groups every overlay loaded from one GeoPackage under a single map group, exposing them to
 * scripts and building the 3D map layers that draw them. The constructor stores the source
 * overlays, the optional view overlays, the feature layers and the style sets, then reads the
 * saved enabled state and scale from the user database. Filter calls are passed on to each
 * matching feature overlay and also recorded in this group's own filter objects. get3DMapLayers
 * fills the shared layers3D list, which the floor-view and navigation-layer methods later edit, so
 * it must run before them.
 */
package net.dorroria.ccps.geopackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns.DataColumn;
import net.dorroria.ccps.geopackage.context.GeoPackageContext;
import net.dorroria.ccps.geopackage.context.GeoPackageContextOffering;
import net.dorroria.ccps.geopackage.context.GeoPackageContextResource;
import net.dorroria.ccps.geopackage.context.GeoPackageContextStyle;
import net.dorroria.ccps.geopackage.gdx.layers.Cslt3DTiles2DVectorMapLayer;
import net.dorroria.ccps.geopackage.gdx.providers.GeoPackageElevationImageTileProvider;
import net.dorroria.ccps.geopackage.gdx.providers.GeoPackageImageTileProvider;
import net.dorroria.ccps.geopackage.gdx.providers.GeoPackageRasterImageTileProvider;
import net.dorroria.ccps.geopackage.gdx.providers.OverlayImageTileProvider;
import net.dorroria.ccps.geopackage.gdx.tesselators.GeoPackageElevationTessellator;
import net.dorroria.ccps.geopackage.layers.GeoPackage3DTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.geopackage.layers.HasGeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.filter.FilterOperator;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageFilter;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageFilterOverlay;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageQueryDefinition;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageSubQueryDefinition;
import net.dorroria.ccps.geopackage.layers.filter.LogicOperator;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadata;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleableLayerSet;
import net.dorroria.ccps.geopackage.tiles3d.GeoPackage3DTileSetProvider;
import net.dorroria.ccps.geopackage.toc.filter.CondComparison;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.StyleableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.CCPSFeature3DAPI;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;
import net.dorroria.ccps.obj.panel.map.overlay.listener.AlphaListener;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.ElevationProvider;
import net.dorroria.map3d.context.layers.Feature3DLayer;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;

/**
 * Source overlays are the GeoPackage's own tables; the overlays shown by the group come from the
 * views instead when views exist, so methods pick getSourceOverlays or getOverlays depending on
 * which set they need.
 */
public class GeoPackageGroup extends GroupOverlay implements CCPSLoadable, GeoPackageFilterOverlay {
    /**
     * Group type for every GeoPackage group, also returned by getServiceEndpoint.
     */
    private static final String TYPE = "GEOPACKAGE";
    private List<GeoPackageFeatureLayer> featureLayers;
    /**
     * Kept apart from the displayed overlays because, when the package has views, getOverlays
     * returns the view overlays and these stay the underlying tables.
     */
    private List<Overlay> sourceOverlays;

    /**
     * Filter built up by addQuery and addSubQuery; null until the first addQuery and again after
     * clearQuery.
     */
    private GeoPackageFilter queryDefinition;
    /**
     * Built by addSubQuery with arguments, separately from queryDefinition; null until first use
     * and after clearSubQuery.
     */
    private GeoPackageSubQueryDefinition subQueryDefinition;

    /**
     * Boxed, so it stays null until a script sets it and showGlows() may return null.
     */
    private Boolean showGlows;

    private boolean isReadOnly = false;

    private boolean showWithAttachments = true;
    private boolean showWithoutAttachments = true;

    /**
     * Rebuilt from scratch on every get3DMapLayers call; removeFloorViews, addFloorViews and the
     * navigation-layer methods all edit this same list.
     */
    private List<Layer> layers3D;
    /**
     * Navigation layers that were already on when enableNavigationLayers ran, so
     * disableNavigationLayers leaves them on.
     */
    private Set<Layer> preEnabledNavLayers = new HashSet<>();

    /**
     * Style name to per-table style set; when non-empty it replaces per-overlay styles in
     * getStyles, getCurrentStyle and setCurrentStyle.
     */
    private Map<String, GeoPackageStyleableLayerSet> layerSetMap;
    /**
     * Only reported by getCurrentStyle while layerSetMap is non-empty.
     */
    private String currentStyle = "Default";
    
    /**
     * Metadata references of the "geopackage" scope, keyed by name; stays null when the package
     * has no metadata info.
     */
    private Map<String, GeoPackageMetadata> geopackageMetadata;

    /**
     * Set by the constructor and returned by getGeopPackage; getGeoPackage finds the package
     * through the overlays instead.
     */
    private GeoPackage geoPackage;

    public GeoPackageGroup() {
    }

    /**
     * hasViews decides which list is displayed: the view overlays when true, otherwise the source
     * overlays.
     */
    public GeoPackageGroup(GeoPackage geoPackage, List<Overlay> geopackageOverlays, List<Overlay> sourceOverlays, List<GeoPackageFeatureLayer> featureLayers,
            Map<String, GeoPackageStyleableLayerSet> layerSetMap, boolean hasViews, boolean isReadOnly) {
        setReadOnly(isReadOnly);
        setGroupType(TYPE);
        setGroupDescription(geoPackage.getDescription());
        setManageable(true);
        setFeatureLayers(featureLayers);
        setSourceOverlays(sourceOverlays);
        setHasViews(hasViews);
        setUniqueIdentifier(geoPackage.getGeoPackagePath());
        setLayerSetMap(layerSetMap);
       // Without metadata info the map stays null, so hasMetadata reports false.
       if (geoPackage.getMetadataInfo() != null) {
    	   setGeopackageMetadata(geoPackage.getMetadataInfo().getReferenceByScope("geopackage"));
       }
        setGeoPackage(geoPackage);

		// Overlays must be set before initConfig, because setEnabled and setScalePercent there
		// walk the overlays and feature layers.
		if (hasViews)
			setOverlays(geopackageOverlays);
		else
			setOverlays(sourceOverlays);
        // For example a package named "Roads" opened read-only gets the title "Roads (Read Only)".
        setGroupTitle(geoPackage.getName() + (isReadOnly ? " (Read Only)" : ""));
		// Runs last so that the stored settings apply to overlays and feature layers that are
		// already in place.
		initConfig(geoPackage.getGeoPackagePath());
    }

    /**
     * Looks up a saved row for this package path in the user database's service_layers table; when
     * no row exists the group is enabled, and when the user database isn't attached nothing is
     * changed.
     */
    private void initConfig(String layerName) {
		if (DataModel.getInstance().isDatabaseAttached("user")) {
			HashMap<String, Object> row = SQL.selectRow("select enabled, scale_percentage from user.service_layers " +
					"where layer_name = ?", new String[]{layerName});
			if (row == null) {
				this.setEnabled(true);
			} else {
				this.setEnabled(SQL.stringToBool(row.get("enabled").toString()));
				// The stored scale is read as text and parsed; this goes through setScalePercent,
				// which also pushes the scale to every feature overlay and feature layer.
				this.setScalePercent(Integer.valueOf(row.get("scale_percentage").toString()));
			}
		}
	}

    @Override
    @ScriptCallable
    public List<Overlay> getSourceOverlays() {
        return sourceOverlays;
    }

    @Override
    @ScriptCallable
    public List<Overlay> getSourceOverlays(Boolean supports3D) {
        supports3D = supports3D == null ? false : supports3D;
        List<Overlay> overlays = new ArrayList<>();
        for (Overlay overlay : sourceOverlays) {
            if ((supports3D && overlay.supports3D()) || !supports3D && overlay.supports2D()) {
                overlays.add(overlay);
            }
        }
        return overlays;
    }

    @Override
    @ScriptCallable
    public List<Overlay> getOverlays(Boolean supports3D) {
        supports3D = supports3D == null ? false : supports3D;
        List<Overlay> overlays = new ArrayList<>();
        for (Overlay overlay : getOverlays()) {
            if ((supports3D && overlay.supports3D()) || !supports3D && overlay.supports2D()) {
                overlays.add(overlay);
            }
        }
        return overlays;
    }

    @ScriptCallable
    @Override
    public Image getIcon() {
        // A new Image wrapping the bundled "gpkg.png" resource is built on each call.
        return new Image(new Resource("gpkg.png"));
    }

    @ScriptCallable
    @Override
    public boolean hasFeatureOverlays() {
        for (Overlay overlay : getSourceOverlays()) {
            if (overlay instanceof GeoPackageFeatureOverlay) {
                return true;
            }
        }
        return false;
    }

    @ScriptCallable
    @Override
    public boolean hasVectorTileOverlays() {
        for (Overlay overlay : getSourceOverlays()) {
            if (overlay instanceof GeoPackageVectorTileOverlay) {
                return true;
            }
        }
        return false;
    }

    @ScriptCallable
    @Override
    public boolean hasStyles() {
    	// True as soon as one styleable source overlay offers at least one style; null or empty
    	// style lists are skipped.
    	for (Overlay overlay : getSourceOverlays()) {
            if (overlay instanceof StyleableOverlay) {
            	StyleableOverlay stylesLayer = (StyleableOverlay) overlay;
                if (stylesLayer.getStyles() != null && !stylesLayer.getStyles().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @ScriptCallable
	@Override
	public boolean hasMetadata() {
		// False both when no metadata map was set and when the map is empty.
		return geopackageMetadata != null && !geopackageMetadata.isEmpty();
	}

    @ScriptCallable
    public Collection<String> getMetadata() {
        return geopackageMetadata.keySet();
    }

    @ScriptCallable
    public GeoPackageMetadata getMetadata(String metadataKey) {
        return geopackageMetadata.get(metadataKey);
    }

    @ScriptCallable
    public boolean hasStagedData() {
        GeoPackage geoPackage = getGeoPackage();
        if (geoPackage != null) {
            // try-with-resources closes the database once the check ends; an SQLException while
            // opening or checking yields false.
            try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
                StagedChangesHelper.hasStagedDb(db);
                return true;
            } catch (SQLException e) {
                return false;
            }
        }

        return false;
    }

    @ScriptCallable
    public boolean hasEditableFeatureOverlays() {
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            if (overlay.supportsFeatureEditing()) {
                return true;
            }
        }
        return false;
    }

    @ScriptCallable
    public List<GeoPackageFeatureOverlay> getFeatureOverlays() {
        List<GeoPackageFeatureOverlay> overlays = new LinkedList<>();
        for (Overlay overlay : getSourceOverlays()) {
            if (overlay instanceof GeoPackageFeatureOverlay) {
                overlays.add((GeoPackageFeatureOverlay) overlay);
            }
        }
        return overlays;
    }

    public List<GeoPackageTileOverlay> getTileOverlays() {
        List<GeoPackageTileOverlay> overlays = new LinkedList<>();
        for (Overlay overlay : getSourceOverlays()) {
            if (overlay instanceof GeoPackageTileOverlay) {
                overlays.add((GeoPackageTileOverlay) overlay);
            }
        }
        return overlays;
    }

    @ScriptCallable
    public void clearCachedFeatures() {
        List<GeoPackageFeatureOverlay> drawableFeatureOverlays = getDrawableFeatureOverlays();
        for (GeoPackageFeatureOverlay drawableFeatureOverlay : drawableFeatureOverlays) {
            drawableFeatureOverlay.clearCachedFeatures();
        }
    }

    /**
     * Unlike getFeatureOverlays this scans the displayed overlays, so with views it returns the
     * view overlays that are feature overlays.
     */
    public List<GeoPackageFeatureOverlay> getDrawableFeatureOverlays() {
        List<GeoPackageFeatureOverlay> overlays = new LinkedList<>();
        for (Overlay overlay : getOverlays()) {
            if (overlay instanceof GeoPackageFeatureOverlay) {
                overlays.add((GeoPackageFeatureOverlay) overlay);
            }
        }
        return overlays;
    }

    @ScriptCallable
    public List<GeoPackageFeatureLayer> getFeatureLayers() {
        return featureLayers;
    }

    @ScriptCallable
    public String getGeoPackagePath() {
        GeoPackage geoPackage = getGeoPackage();
        return geoPackage != null ? geoPackage.getGeoPackagePath() : null;
    }

    @ScriptCallable
    public GeoPackage getGeoPackage() {
        List<Overlay> overlays = getOverlays();
        if (!overlays.isEmpty()) {
            for (Overlay overlay : overlays) {
                if (overlay instanceof HasGeoPackageLayer) {
                    return ((HasGeoPackageLayer) overlay).getGeoPackageLayer().getGeoPackage();
                }
            }
        }

        return null;
    }

    @Override
    @ScriptCallable
    public void clearQuery() {
        this.queryDefinition = null;
    }

    @Override
    @ScriptCallable
    public Collection<DataColumn> getQueryableFields() {
        List<DataColumn> queryableColumns = new ArrayList<>();
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            queryableColumns.addAll(overlay.getGeoPackageLayer().getDataColumns().getQueryableColumns());
        }
        Collections.sort(queryableColumns, new Comparator<DataColumn>() {
            @Override
            public int compare(DataColumn dc1, DataColumn dc2) {
                return dc1.getTitle().compareTo(dc2.getTitle());
            }
        });

        Collection<DataColumn> dcs = new LinkedHashSet<>();
        dcs.addAll(queryableColumns);
        return dcs;
    }

    @Override
    @ScriptCallable
    public Collection<FilterOperator> getQueryOperators(DataColumn column, Boolean negated) {
        return CondComparison.Operator.values(negated);
    }

    @Override
    @ScriptCallable
    public Collection<MarkerFieldChoice> getFieldValues(String field) {
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            GeoPackageFeatureLayer geoPackageLayer = overlay.getGeoPackageLayer();
            Collection<MarkerType> markerTypes = geoPackageLayer.getLayerMetadata().getMarkerTypes();
            if (!markerTypes.isEmpty()) {
                // Only the first marker type of each layer is consulted.
                MarkerType type = markerTypes.iterator().next();
                if (type != null) {
                    MarkerTypeField mtField = type.getField(field);
                    if (mtField != null && mtField.getChoices() != null) {
                        return mtField.getChoices();
                    }
                }
            }
        }

        return new HashSet<MarkerFieldChoice>();
    }

    @Override
    @ScriptCallable
    public void addQuery(DataColumn column, FilterOperator operator, Map<String, MarkerFieldChoice> values, String logic) {
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            if (overlay.getGeoPackageLayer().hasDataColumn(column)) {
                overlay.addQuery(column, operator, values, logic);
            }
        }

        // The first definition carries no logic operator; later ones take logic upper-cased, so
        // "or" is looked up as "OR", and a name that matches no LogicOperator constant throws
        // IllegalArgumentException.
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
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            overlay.addSubQuery();
        }

        // For example definitions q1 and q2 become a single sub-query holding q1 and q2, and that
        // sub-query is then the filter's only definition; with no filter or no definitions nothing
        // is wrapped.
        if (queryDefinition != null && !queryDefinition.getDefinitions().isEmpty()) {
            GeoPackageSubQueryDefinition subQuery = new GeoPackageSubQueryDefinition();
            subQuery.addDefinitions(queryDefinition.getDefinitions());
            queryDefinition.clear();
            queryDefinition.addDefinition(subQuery);
        }
    }

    public void setFeatureLayers(List<GeoPackageFeatureLayer> featureLayers) {
        this.featureLayers = featureLayers;
    }

    public void setSourceOverlays(List<Overlay> sourceOverlays) {
        this.sourceOverlays = sourceOverlays;
    }

    public List<Overlay> getSources() {
        return sourceOverlays;
    }

    @Override
    @ScriptCallable
    public GeoPackageFilter getQueryDefinition() {
        return queryDefinition;
    }

    public void setQueryDefinition(GeoPackageFilter queryDefinition) {
        this.queryDefinition = queryDefinition;
    }

    @Override
    @ScriptCallable
    public void addSubQuery(DataColumn column, FilterOperator operator, Map<String, MarkerFieldChoice> values, String logic) {
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            if (overlay.getGeoPackageLayer().hasDataColumn(column)) {
                overlay.addSubQuery(column, operator, values, logic);
            }
        }

        if (subQueryDefinition == null) {
            subQueryDefinition = new GeoPackageSubQueryDefinition();
            subQueryDefinition.addDefinition(new GeoPackageQueryDefinition(column, operator,
                    values.values().iterator().next(), values.keySet(), null));
        } else {
            subQueryDefinition.addDefinition(new GeoPackageQueryDefinition(column, operator,
                    values.values().iterator().next(), values.keySet(), LogicOperator.valueOf(logic.toUpperCase())));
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

    @Override
    @ScriptCallable
    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        return getGroupType();
    }

    @ScriptCallable
    @Override
    public void setScalePercent(Integer scalePercent) {
        super.setScalePercent(scalePercent);
        for (Overlay overlay : getOverlays()) {
            if (overlay instanceof GeoPackageFeatureOverlay) {
                updateScalePercent(scalePercent, (GeoPackageFeatureOverlay)overlay);
            }
        }

        for (GeoPackageFeatureLayer featureLayer : getFeatureLayers()) {
            featureLayer.setScalePercent(scalePercent);
        }
    }

    /**
     * Recurses through the children so nested feature overlays get the same scale, and clears each
     * one's cached features so they are drawn again at the new scale.
     */
    private void updateScalePercent(Integer scalePercent, GeoPackageFeatureOverlay overlay) {
        overlay.setScalePercent(scalePercent);
        overlay.clearCachedFeatures();
        for (ManageableOverlay child : overlay.getChildren()) {
            if (child instanceof GeoPackageFeatureOverlay) {
                updateScalePercent(scalePercent, (GeoPackageFeatureOverlay) child);
            }
        }
    }

    @ScriptCallable
    public Boolean showGlows() {
        return showGlows;
    }

    @ScriptCallable
    public void setShowGlows(Boolean showGlows) {
        this.showGlows = showGlows;
    }

    @ScriptCallable
    public Boolean showWithAttachments() {
        return showWithAttachments;
    }

    @ScriptCallable
    public void setShowWithAttachments(Boolean showWithAttachments) {
        this.showWithAttachments = showWithAttachments;
    }

    @ScriptCallable
    public Boolean showWithoutAttachments() {
        return showWithoutAttachments;
    }

    @ScriptCallable
    public void setShowWithoutAttachments(Boolean showWithoutAttachments) {
        this.showWithoutAttachments = showWithoutAttachments;
    }

    @Override
    @ScriptCallable
    public boolean hasDisplayOptions() {
        for(GeoPackageFeatureOverlay overlay : getDrawableFeatureOverlays()) {
            if (overlay.getGeoPackageLayer() != null && !overlay.getGeoPackageLayer().getEditableRelatedTables().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Layer> get3DMapLayers() {
        if (this.layers3D != null) {
        }

        layers3D = new ArrayList<>();

        // The same elevation provider set is given to the draped feature layer's tessellator, so
        // features follow terrain heights.
        Set<GeoPackageElevationImageTileProvider> elevationProviders = getElevationProviders();
        if (getTileOverlays() != null) {
            for (GeoPackageTileOverlay overlay : getTileOverlays()) {
                GeoPackageRasterImageTileProvider provider = new GeoPackageRasterImageTileProvider(this, overlay);
                TiledMapLayer layer = new TiledMapLayer(provider);
                provider.setTiledMapLayer(layer);
                bindLayer(layer, overlay, layers3D);
            }
        }

        // All feature overlays are drawn into a single image tile layer draped on the terrain,
        // built only when the group supports 2D and the user preference for 3D vector rendering is
        // on.
        if (supports2D() && rendering2dEnabled() && getFeatureOverlays() != null && !getFeatureOverlays().isEmpty()) {
            GeoPackageImageTileProvider provider = new GeoPackageImageTileProvider(this);
            TiledMapLayer layer = new TiledMapLayer(provider);
            layer.setDrapeOverTerrain(true);
            layer.setEnabled(isEnabled());
            layer.setTileTessellator(new GeoPackageElevationTessellator(layer, elevationProviders, true));
            provider.setTiledMapLayer(layer);
            layers3D.add(layer);

            // addFloorViews(false) only appends the floor layers to layers3D, which is returned to
            // the caller, instead of registering them with the Context directly.
            if (floorViewsEnabled()) {
                addFloorViews(false);
            } else {
                removeFloorViews();
            }
        }

        if (supports3D()) {
            for (Overlay overlay : getSourceOverlays()) {
                if (overlay instanceof GeoPackage3DTileOverlay) {
                    final GeoPackage3DTileOverlay tile3DOverlay = (GeoPackage3DTileOverlay) overlay;
                    final Cslt3DTiles2DVectorMapLayer layer = new Cslt3DTiles2DVectorMapLayer(tile3DOverlay.getUniqueIdentifier(), tile3DOverlay.getGeoPackage3DTileLayer().getTableName(),
                            new GeoPackage3DTileSetProvider(tile3DOverlay));
                    // Overlay alpha is a percentage while the layer takes a fraction, so 50
                    // becomes 0.5.
                    layer.setAlpha(tile3DOverlay.getAlphaPercent() / 100.0);

                    // Navigation layers always start disabled, and so does their overlay;
                    // enableNavigationLayers switches them on later.
                    boolean isLayerNavigation = isLayerNavigation(layer.getDatasetName());
                    if (isLayerNavigation) {
                        layer.setEnabled(false); //other code will enabled navigation layers
                        overlay.setEnabled(false);
                    } else {
                        // Enabled only when both the group and the tile overlay are enabled.
                        layer.setEnabled(isEnabled() ? tile3DOverlay.isEnabled() : isEnabled());
                    }

                    ((GeoPackage3DTileOverlay)overlay).addEnableListener(new EnableListener() {
                        @Override
                        public void onChange(boolean enabled) {
                            // Keeps the rule that the layer is on only when the group and the
                            // overlay are both on; a terrain dataset changes the ground that other
                            // tiles are draped on, so the draped tiles are cleared.
                            layer.setEnabled(GeoPackageGroup.this.isEnabled() ? enabled : GeoPackageGroup.this.isEnabled());

                            if (layer.isTerrainDataset()) {
                                Context.getInstance().clearDrapedTiles();
                            }
                        }
                    });

                    ((GeoPackage3DTileOverlay)overlay).addAlphaListener(new AlphaListener() {
                        @Override
                        public void onChange(double alpha) {
                            layer.setAlpha(alpha / 100.0);
                        }
                    });

                    // The group-level listener mirrors the overlay listener, so toggling either
                    // side re-evaluates the same rule.
                    addEnableListener(new EnableListener() {
                        @Override
                        public void onChange(boolean enabled) {
                            layer.setEnabled(tile3DOverlay.isEnabled() ? enabled : tile3DOverlay.isEnabled());

                            if (layer.isTerrainDataset()) {
                                Context.getInstance().clearDrapedTiles();
                            }
                        }
                    });
                    layers3D.add(layer);
                } else if (overlay instanceof GeoPackageFeatureOverlay) {
                    GeoPackageFeatureOverlay overlay3D = (GeoPackageFeatureOverlay)overlay;
                    Feature3DLayer layer3D = new Feature3DLayer(new CCPSFeature3DAPI(overlay3D));
                    layer3D.setGeopackageGroup(true);
                    bindLayer(layer3D, (ManageableOverlay) overlay, layers3D);
                }
            }
        }

        // Builds a second set of elevation provider instances, separate from the set given to the
        // tessellator, and sends them to the Context only when there is at least one.
        List<ElevationProvider> elevationLayers = getElevationProviderLayers();

        if (elevationLayers != null && !elevationLayers.isEmpty()) {
            Context.getInstance().updateElevationProviders(elevationLayers);
        }

        return layers3D;
    }

    /**
     * Reads the 3D navigation metadata stored for the given table and is true only when it equals
     * "navigation", ignoring case; missing metadata or an SQLException gives false.
     */
    private boolean isLayerNavigation(String tablename) {
        try {
            String metadata = GeopackageMetadataDao.loadGpkgTableMetadata(GeoPackageManager.getInstance().getSQLiteDatabase(getGeoPackage().getGeoPackageFile()),
                    tablename, "http://www.dorroria.net/gpkg/3d/navigation"
            );

            return metadata != null && metadata.equalsIgnoreCase("navigation");
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Must run after get3DMapLayers has filled layers3D. Navigation layers that are already on are
     * remembered rather than changed, so a later disableNavigationLayers leaves them as they were.
     */
    public void enableNavigationLayers() {
        for (Layer layer : layers3D) {
            if (layer instanceof Cslt3DTiles2DVectorMapLayer) {
                if (isLayerNavigation(((Cslt3DTiles2DVectorMapLayer)layer).getDatasetName())) {
                    if (layer.isEnabled()) {
                        preEnabledNavLayers.add(layer);
                    } else {
                        layer.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Turns off only the navigation layers that enableNavigationLayers switched on; for example a
     * layer already on before enabling stays on. The remembered set is then emptied, so each
     * enable should be followed by one disable.
     */
    public void disableNavigationLayers() {
        for (Layer layer : layers3D) {
            if (layer instanceof Cslt3DTiles2DVectorMapLayer) {
                if (isLayerNavigation(((Cslt3DTiles2DVectorMapLayer) layer).getDatasetName())) {
                    if (!preEnabledNavLayers.contains(layer)) {
                        layer.setEnabled(false);
                    }
                }
            }
        }

        preEnabledNavLayers.clear();
    }

    private boolean rendering2dEnabled() {
        // Reads the flag from the user preferences table of the attached user database.
        return SQL.selectBoolean("SELECT value FROM user.preferences WHERE key='enable_vector_3d_rendering'");
    }

    /**
     * A new provider is created for each displayed elevation overlay on every call, so the result
     * holds new instances each time.
     */
    public List<ElevationProvider> getElevationProviderLayers() {
        List<ElevationProvider> elevationProviders = new ArrayList<>();
        List<GeoPackageElevationOverlay> elevationOverlays = getElevationSources(null);
        if (!elevationOverlays.isEmpty()) {
            for (GeoPackageElevationOverlay overlay : elevationOverlays) {
                elevationProviders.add(new GeoPackageElevationImageTileProvider(overlay, this));
            }
        }

        return elevationProviders;
    }

    public Set<GeoPackageElevationImageTileProvider> getElevationProviders() {
        Set<GeoPackageElevationImageTileProvider> elevationProviders = new HashSet<>();
        List<GeoPackageElevationOverlay> elevationOverlays = getElevationSources(null);
        if (!elevationOverlays.isEmpty()) {
            for (GeoPackageElevationOverlay overlay : elevationOverlays) {
                elevationProviders.add(new GeoPackageElevationImageTileProvider(overlay, this));
            }
        }

        return elevationProviders;
    }

    /**
     * The tile overlay argument isn't used; every displayed elevation overlay is returned.
     */
    private List<GeoPackageElevationOverlay> getElevationSources(GeoPackageTileOverlay tileOverlay) {
        List<GeoPackageElevationOverlay> overlays = new LinkedList<>();
        for (Overlay overlay : getOverlays()) {
            if (overlay instanceof GeoPackageElevationOverlay) {
                overlays.add((GeoPackageElevationOverlay) overlay);
            }
        }
        return overlays;
    }

    private boolean floorViewsEnabled() {
		return SQL.selectBoolean("SELECT value FROM user.preferences WHERE key='enable_building_floor_expansion'");
	}

    @ScriptCallable
	public void removeFloorViews() {
		List<GeoPackageViewOverlay> floorViews = getFloorViews();

		List<Layer> toRemove = new ArrayList<>();
		for (Layer layer : layers3D) {
			if (layer instanceof TiledMapLayer) {
				TiledMapLayer tiledLayer = (TiledMapLayer) layer;
				ImageTileProvider tileProvider = tiledLayer.getImageTileProvider();
				if (tileProvider instanceof OverlayImageTileProvider) {
					OverlayImageTileProvider overlayProvider = (OverlayImageTileProvider) tileProvider;
					if (overlayProvider != null) {
						for (GeoPackageViewOverlay floorView : floorViews) {
							// A layer matching several floor views is added more than once, which
							// removeAll still handles.
							if (overlayProvider.containsOverlay(floorView))
								toRemove.add(tiledLayer);
						}
					}
				}
			}
		}
		Context.getInstance().removeDynamicMapLayers(toRemove);
		layers3D.removeAll(toRemove);
	}

    @ScriptCallable
	public void addFloorViews() {
		addFloorViews(true);
	}

	/**
	 * Each call appends new layers, so calling it twice without removeFloorViews in between gives
	 * duplicate floor layers.
	 */
	private void addFloorViews(boolean addDirect) {
		List<GeoPackageViewOverlay> floorViews = getFloorViews();

		for (GeoPackageViewOverlay floorView : floorViews) {
			OverlayImageTileProvider provider = new OverlayImageTileProvider(floorView);
			TiledMapLayer layer = new TiledMapLayer(provider);
			provider.setTiledMapLayer(layer);
			// The estimated height lifts each floor's layer above the ground according to its
			// floor number.
			layer.setHeightEstimation(getHeightEstimation(floorView));
			layers3D.add(layer);
			if (addDirect)
				Context.getInstance().addDynamicMapLayer(layer);
		}
	}

	/**
	 * Takes the "floor" views of every displayed view overlay whose layer name contains
	 * "interior", ignoring case.
	 */
	private List<GeoPackageViewOverlay> getFloorViews() {
		List<GeoPackageViewOverlay> floorViews = new ArrayList<>();
		for (Overlay featureOverlay : getOverlays()) {
			if (featureOverlay instanceof GeoPackageViewOverlay) {
				GeoPackageViewOverlay view = (GeoPackageViewOverlay) featureOverlay;
				if (view.getLayerName().toLowerCase().contains("interior")) {
					floorViews.addAll(view.getViews("floor"));
				}
			}
		}
		return floorViews;
	}

	private Float getHeightEstimation(GeoPackageViewOverlay floorView) {
		//Only works with the expected naming convention of layers for floors.
		//eg. name of geopackageview in table floors: Floor 01, 02, 03, etc.
		String[] components = floorView.getLayerName().toLowerCase().split(" ");
		// The second word of the name is parsed as the floor number and each floor above the first
		// adds 20: "Floor 01" gives 0, "Floor 03" gives (3 - 1) * 20 = 40; a non-numeric second
		// word makes Integer.valueOf throw NumberFormatException, and a one-word name gives 0.
		if (components.length > 1) {
			String floor = components[1];
			int floorNumber = Integer.valueOf(floor) - 1;

			return floorNumber == 0 ? 0f : floorNumber * 20f;
		}
		return 0f;
	}

    @Override
    public boolean supports3D() {
        return true;
    }

    @Override
    public boolean supports2D() {
        // True when any source overlay is a feature overlay or any source overlay supports 2D.
        if (hasFeatureOverlays()) {
            return true;
        }

        if (getSourceOverlays() != null) {
            for (Overlay overlay : getSourceOverlays()) {
                if (overlay.supports2D()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    @Override
    public void setMultiThreaded(boolean multiThreaded) {
        for (Overlay overlay : getOverlays()) {
            overlay.setMultiThreaded(multiThreaded);
        }

        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            overlay.setMultiThreaded(multiThreaded);
        }
    }

    @ScriptCallable
    public String getCurrentStyle() {
    	if (layerSetMap != null && !layerSetMap.isEmpty()) {
    		return currentStyle;
    	}
        String groupStyle = null;
        for (Overlay overlay : getSourceOverlays()) {
            if (overlay instanceof StyleableOverlay) {
            	if (((StyleableOverlay) overlay).getStyles() != null && !((StyleableOverlay) overlay).getStyles().isEmpty()) {
            		String style = ((StyleableOverlay) overlay).getCurrentStyle();
	                if (!style.isEmpty() && groupStyle == null) {
	                    groupStyle = style;
	                } else if (!style.isEmpty() && !groupStyle.equals(style)) {
	                    return null;
	                }
            	}
            }
        }
        return groupStyle;
    }

    @ScriptCallable
    public Set<String> getStyles() {
    	// With layer sets the style names are the set names; otherwise all overlay styles are
    	// merged in first-seen order with duplicates dropped.
    	if (layerSetMap != null && !layerSetMap.isEmpty()) {
    		return layerSetMap.keySet();
    	}
        Set<String> styles = new LinkedHashSet<>();
        for (Overlay overlay : getSourceOverlays()) {
            if (overlay instanceof StyleableOverlay) {
                styles.addAll(((StyleableOverlay) overlay).getStyles());
            }
        }
        return styles;
    }

    @ScriptCallable
    public void setCurrentStyle(String currentStyle) {
    	// With layer sets, currentStyle must be a key of layerSetMap; each styleable source
    	// overlay whose table appears in that set gets the style mapped to its table, and the
    	// others are left unchanged.
    	if (layerSetMap != null && !layerSetMap.isEmpty()) {
    		this.currentStyle = currentStyle;
    		GeoPackageStyleableLayerSet styleSet = layerSetMap.get(currentStyle);
    		if (styleSet.getTableToStyle() != null) {
	    		for (Overlay overlay : getSourceOverlays()) {
	    			if (overlay instanceof HasGeoPackageLayer && ((HasGeoPackageLayer) overlay).getGeoPackageLayer() != null) {
	    				String tableName = ((HasGeoPackageLayer) overlay).getGeoPackageLayer().getTableName();
	    				
	    				if (styleSet.getTableToStyle().containsKey(tableName) && overlay instanceof StyleableOverlay) {
	    					((StyleableOverlay) overlay).setCurrentStyle(styleSet.getTableToStyle().get(tableName));
	    				}
	    			}
	    		}
    		}
    	} else {
	        // Without layer sets the same style name is set on every styleable source overlay.
	        for (Overlay overlay : getSourceOverlays()) {
	            if (overlay instanceof StyleableOverlay) {
	                ((StyleableOverlay) overlay).setCurrentStyle(currentStyle);
	            }
	        }
    	}
    }

    public boolean hasIndoorGML() {
        // True if any 3D tile source overlay contains IndoorGML data.
        for (Overlay overlay : sourceOverlays) {
            if (overlay instanceof GeoPackage3DTileOverlay) {
                GeoPackage3DTileOverlay overlay3d = (GeoPackage3DTileOverlay) overlay;
                if (overlay3d.hasIndoorGML()) {
                    return true;
                }
            }
        }

        return false;
    }

    public Collection<? extends GeoPackage3DTileOverlay> getIndoorGMLSources() {
        List<GeoPackage3DTileOverlay> sources = new ArrayList<>();

        for (Overlay overlay : sourceOverlays) {
            if (overlay instanceof GeoPackage3DTileOverlay) {
                GeoPackage3DTileOverlay overlay3d = (GeoPackage3DTileOverlay) overlay;
                if (overlay3d.hasIndoorGML()) {
                    sources.add(overlay3d);
                }
            }
        }
        return sources;
    }

    @ScriptCallable
    public void loadGeoPackageContext(GeoPackageContext context) {
        Set<Overlay> overlaysInContext = new HashSet<>();
        MapPanel mapPanel = MapPanel.getDisplayedMapPanel();
        if (mapPanel != null && context.getBounds() != null) {
            mapPanel.zoomToGeometry(context.getBounds());
        }

        int position = 0;
        for (GeoPackageContextResource resource : context.getContextResourcesByDrawingOrder()) {
            // Resources are matched to source overlays by title against the overlay identifier,
            // ignoring case; a resource with no match is skipped and takes no position.
            Overlay overlay = getOverlay(resource.getTitle());
            if (overlay != null) {
                overlay.setEnabled(resource.isActive());
                overlaysInContext.add(overlay);

                if (overlay instanceof StyleableOverlay) {
                    StyleableOverlay styleable = (StyleableOverlay) overlay;
                    // When several offerings have a default style, the last one applied wins.
                    for (GeoPackageContextOffering offering : resource.getResourceOfferings()) {
                        GeoPackageContextStyle style = offering.getDefaultStyle();
                        if (style != null) {
                            styleable.setCurrentStyle(style.getStyle());
                        }
                    }
                }

                if (mapPanel != null) {
                    mapPanel.updateGroupOverlayItemPosition(this, overlay, position, true);
                }

                // Only matched overlays advance the position, so positions stay consecutive from 0
                // in drawing order.
                position++;
            }
        }

        for (Overlay overlay : sourceOverlays) {
            if (!overlaysInContext.contains(overlay)) {
                overlay.setEnabled(false);
            }
        }

        if (mapPanel != null) {
            mapPanel.refreshOverlays();
        }
    }

    /**
     * Returns the first source overlay whose identifier equals the given text, ignoring case, or
     * null when none does.
     */
    private Overlay getOverlay(String identifier) {
        for (Overlay overlay : sourceOverlays) {
            if (identifier.equalsIgnoreCase(overlay.getIdentifier())) {
                return overlay;
            }
        }

        return null;
    }

    public Map<String, GeoPackageMetadata> getGeopackageMetadata() {
		return geopackageMetadata;
	}

	public void setGeopackageMetadata(Map<String, GeoPackageMetadata> geopackageMetadata) {
		this.geopackageMetadata = geopackageMetadata;
	}

    public Map<String, GeoPackageStyleableLayerSet> getLayerSetMap() {
		return layerSetMap;
	}

	public void setLayerSetMap(Map<String, GeoPackageStyleableLayerSet> layerSetMap) {
		this.layerSetMap = layerSetMap;
	}

    public void setGeoPackage(GeoPackage geoPackage) {
        this.geoPackage = geoPackage;
    }

    @ScriptCallable
    public GeoPackage getGeopPackage() {
        return geoPackage;
    }
}
