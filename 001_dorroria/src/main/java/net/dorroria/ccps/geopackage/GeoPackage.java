/*
 * Holds one GeoPackage file in memory: its layers keyed by identifier in insertion order, its edit
 * and read-only state, flags for which data to include, and an attribute dictionary loaded on
 * demand. GeoPackageManager provides the writeability check at construction, the attribute
 * dictionary, and the database access used to look up symbols. The meaning-based lookups scan
 * feature layers, and sometimes their related tables, for columns that carry a given meaning.
 * clearCachedFeatures empties loaded feature data under each layer's write lock, both in this
 * package's own layers and in the layers behind the owning group's drawable overlays.
 */
package net.dorroria.ccps.geopackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.extensions.GeoPackageExtensionInfo;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadataInfo;
import net.dorroria.ccps.geopackage.style.GeoPackageSymbol;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.script.I18N;

public class GeoPackage {

    private static final Logger LOG = LoggerFactory.getLogger();

    private File geoPackageFile;
    private final Map<String, GeoPackageLayer> layers;
    /**
     * Defaults to 2; this class only stores and returns it.
     */
    private int styleVersion = 2;
    private Set<String> viewFields = new HashSet<>();
    private AttributeList attributeDict; // many vector features refer to the same shared dictionary of custom attributes
    /**
     * A separate flag, so that a dictionary which loaded as null is not requested again.
     */
    private boolean attributeDictLoaded;
    /**
     * Only counts together with isReadOnly; use hasEditPermission() for the effective answer.
     */
    private boolean hasEditPermission = true;
    private GeoPackageGroup geoPackageGroup;
    /**
     * All three inclusion flags start true; this class only stores them.
     */
    private boolean includeOriginalData = true;
    private boolean includeUnreviewedData = true;
    private boolean includeReviewedData = true;
    /**
     * Set once at construction from the writeability check; setGeoPackageFile does not recompute
     * it.
     */
    private boolean isReadOnly = false;

    private GeoPackageMetadataInfo metadataInfo;
    private GeoPackageExtensionInfo extensionInfo;

    /**
     * Starts with edit permission, but a file that is not writeable still makes
     * hasEditPermission() return false.
     */
    public GeoPackage(File geoPackageFile) {
        this(geoPackageFile, true);
    }

    public GeoPackage(File geoPackageFile, boolean hasEditPermission) {
        this.geoPackageFile = geoPackageFile;
        this.isReadOnly = !GeoPackageManager.getInstance().isWriteable(geoPackageFile);
        this.layers = new LinkedHashMap<>();
        this.attributeDict = null;
        this.attributeDictLoaded = false;
        this.hasEditPermission = hasEditPermission;
    }

    @ScriptCallable
    public File getGeoPackageFile() {
        return geoPackageFile;
    }

    public void setGeoPackageFile(File geoPackageFile) {
        this.geoPackageFile = geoPackageFile;
    }

    @ScriptCallable
    public String getGeoPackagePath() {
        return geoPackageFile.getAbsolutePath();
    }

    @ScriptCallable
    public String getName() {
        return geoPackageFile.getName();
    }

    @ScriptCallable
    public String getDescription() {
        // Builds the localized "layers" word, then ": ", then the layer titles separated by commas
        // in insertion order, e.g. "Layers: Roads, Rivers". With no layers, only the label and the
        // colon remain.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(I18N.getString("layers"));
        stringBuilder.append(": ");
        boolean first = true;
        for (final GeoPackageLayer geoPackageLayer : layers.values()) {
            if (first) {
                first = false;
            } else {
                stringBuilder.append(", ");
            }
            stringBuilder.append(geoPackageLayer.getTitle());
        }
        return stringBuilder.toString();
    }

    @ScriptCallable
    public Collection<GeoPackageLayer> getLayers() {
        // Returns a copy, so callers can change the collection without changing the layer map; the
        // layer objects themselves are shared.
        return new ArrayList<>(layers.values());
    }

    public GeoPackageLayer getLayer(String layerIdentifier) {
        // Returns null when no layer has this identifier.
        return layers.get(layerIdentifier);
    }

    public void add(GeoPackageLayer layer) {
        // A layer with an identifier already present replaces the earlier one but keeps its
        // original position in the iteration order.
        layers.put(layer.getIdentifier(), layer);
    }

    /**
     *
     * @param meaning the meaning of a column in a table
     * @return the tables
     */
    public Set<String> getTablesWithMeaning(String meaning) {
        // Only feature layers are checked and other layer types are skipped; a set is used, so a
        // table name appears once even if several layers use it.
        Set<String> tables = new HashSet<>();
        for (GeoPackageLayer gpkgLayer : this.getLayers()) {
            if (gpkgLayer instanceof GeoPackageFeatureLayer) {
                GeoPackageFeatureLayer featureLayer = (GeoPackageFeatureLayer) gpkgLayer;
                if (featureLayer.getDataColumns().getColumnWithMeaning(meaning) != null) {
                    tables.add(featureLayer.getTableName());
                }
            }
        }
        return tables;
    }

    public Set<String> getRelatedForeignTablesWithMeaning(String meaning) {
        // Adds the foreign table of each related table whose data columns return a non-null result
        // for the meaning, then adds the layer's own table if one of its columns has the meaning;
        // the set removes duplicates.
        Set<String> tables = new HashSet<>();
        for (GeoPackageLayer gpkgLayer : this.getLayers()) {
            if (gpkgLayer instanceof GeoPackageFeatureLayer) {
                GeoPackageFeatureLayer featureLayer = (GeoPackageFeatureLayer) gpkgLayer;

                // Check related tables
                if (featureLayer.getRelatedTables() != null) {
                    for (Map.Entry<String, List<GeoPackageRelatedTable>> relatedTableEntry : featureLayer.getRelatedTables().entrySet()) {
                        for (GeoPackageRelatedTable relatedTable : relatedTableEntry.getValue()) {
                            if (relatedTable.getDataColumns().getColumnsWithMeaning(meaning) != null) {
                                tables.add(relatedTable.getForeignTable());
                            }
                        }
                    }
                }

                // Check the layer's own table as well
                if (featureLayer.getDataColumns().getColumnWithMeaning(meaning) != null) {
                    tables.add(featureLayer.getTableName());
                }

            }
        }
        return tables;
    }

    public GeoPackageFeatureLayer getFeatureLayerWithMeaning(String meaning) {
        // Returns the first feature layer in insertion order whose own meaning equals the
        // argument, ignoring case. A null meaning, or no match, returns null.
        for (GeoPackageLayer gpkgLayer : this.getLayers()) {
            if (gpkgLayer instanceof GeoPackageFeatureLayer) {
                GeoPackageFeatureLayer featureLayer = (GeoPackageFeatureLayer) gpkgLayer;
                if (meaning != null && meaning.equalsIgnoreCase(featureLayer.getMeaning())) {
                    return featureLayer;
                }
            }
        }
        return null;
    }

    /**
     * Clears in two passes: first this package's feature layers, then the layers behind the
     * group's drawable overlays.
     */
    public void clearCachedFeatures() {
        if (this.layers != null) {
            for (GeoPackageLayer layer : this.layers.values()) {
                if (layer instanceof GeoPackageFeatureLayer) {
                    GeoPackageFeatureLayer featureLayer = (GeoPackageFeatureLayer) layer;
                    // The write lock keeps other users of the lock out while the features are
                    // emptied and the cache and bounds are reset; the finally block releases it
                    // even if a step throws.
                    Lock writeLock = featureLayer.getFeatureLock().writeLock();
                    writeLock.lock();
                    try {
                        List<DisplayableFeature> allFeatures = featureLayer.getFeatures();
                        if (allFeatures != null) {
                            for (DisplayableFeature displayableFeature : allFeatures) {
                                if (displayableFeature instanceof GeoPackageFeature) {
                                    GeoPackageFeature geoPackageFeature = (GeoPackageFeature) displayableFeature;
                                    geoPackageFeature.clearData();

                                }
                            }
                        }
                        featureLayer.clearCache();
                        // Bounds are recomputed only after the cache is cleared, so they reflect
                        // the cleared state.
                        featureLayer.updateBounds();
                    } finally {
                        writeLock.unlock();
                    }

                }

            }
        }

        if (geoPackageGroup != null) {
            Collection<GeoPackageFeatureOverlay> overlays = geoPackageGroup.getDrawableFeatureOverlays();
            if (overlays != null && !overlays.isEmpty()) {
                for (GeoPackageFeatureOverlay overlay : overlays) {
                    Collection<GeoPackageFeatureLayer> layers;
                    // A view overlay can draw several layers, while any other overlay has at most
                    // one; both cases are gathered into one collection so the same clearing loop
                    // handles them.
                    if (overlay instanceof GeoPackageViewOverlay) {
                        layers = ((GeoPackageViewOverlay) overlay).getGeoPackageLayers();
                    } else {
                        layers = new LinkedList<>();
                        GeoPackageFeatureLayer layer = overlay.getGeoPackageLayer();
                        if (layer != null) {
                            layers.add(layer);
                        }
                    }
                    if (!layers.isEmpty()) {
                        for (GeoPackageFeatureLayer layer : layers) {
                            Lock writeLock = layer.getFeatureLock().writeLock();
                            writeLock.lock();
                            try {
                                List<DisplayableFeature> allFeatures = layer.getFeatures();
                                if (allFeatures != null) {
                                    for (DisplayableFeature displayableFeature : allFeatures) {
                                        if (displayableFeature instanceof GeoPackageFeature) {
                                            GeoPackageFeature geoPackageFeature = (GeoPackageFeature) displayableFeature;
                                            geoPackageFeature.clearData();
                                        }
                                    }
                                }
                                layer.clearCache();
                                layer.updateBounds();
                            } finally {
                                writeLock.unlock();
                            }
                        }
                    }
                    // The overlay's own cache is cleared after its layers, and also when it has no
                    // layers.
                    overlay.clearCachedFeatures();
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GeoPackage) {
            // Equality depends only on the file's absolute path, so two instances with different
            // edit permission or filters are still equal; any non-GeoPackage, including null,
            // gives false.
            return ((GeoPackage) o).getGeoPackageFile().getAbsolutePath().equals(this.getGeoPackageFile().getAbsolutePath());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return this.getGeoPackageFile().hashCode();
    }

    public AttributeList getAttributeDict() {
        /* This method will not read the database, but it will not return a
         * useful AttributeList until prepareAttributeDictionary() has been called.
         */
        return this.attributeDict;
    }

    public AttributeList prepareAttributeDictionary() {
        /* Loads the dictionary from the database on the first call only. */
        if (!this.attributeDictLoaded) {
            // The result is stored even if it is null, and the flag is set only afterwards, so if
            // the load throws, the next call tries again.
            this.attributeDict = GeoPackageManager.getInstance().loadAttributeDictionary(this);
            this.attributeDictLoaded = true;
        }
        return this.attributeDict;
    }

    @ScriptCallable
    public GeoPackageGroup getGeoPackageGroup() {
        return geoPackageGroup;
    }

    public void setGeoPackageGroup(GeoPackageGroup geoPackageGroup) {
        this.geoPackageGroup = geoPackageGroup;
    }

    public int getStyleVersion() {
        return styleVersion;
    }

    public void setStyleVersion(int styleVersion) {
        this.styleVersion = styleVersion;
    }

    @ScriptCallable
    public void setHasEditPermission(boolean hasEditPermission) {
        this.hasEditPermission = hasEditPermission;
    }

    public boolean hasEditPermission() {
        // Both conditions must allow editing; for example, permission true on a read-only file
        // gives false.
        return hasEditPermission && !isReadOnly;
    }

    public Set<String> getViewFields() {
        return viewFields;
    }

    public void setViewFields(Set<String> viewFields) {
        this.viewFields = viewFields;
    }

    public void invalidateOverlay(String tableName) {
        // Matches feature layers by table name, ignoring case, and handles every layer on that
        // table; a null tableName matches nothing. Each matching feature overlay drops its cached
        // features before it is invalidated.
        for (GeoPackageLayer layer : this.getLayers()) {
            if (layer instanceof GeoPackageFeatureLayer && layer.getTableName().equalsIgnoreCase(tableName)) {
                ManageableOverlay overlay = layer.getOverlay();
                if (overlay instanceof GeoPackageFeatureOverlay) {
                    ((GeoPackageFeatureOverlay) overlay).clearCachedFeatures();
                    ((GeoPackageFeatureOverlay) overlay).invalidateOverlay();
                }
            }
        }
    }

    @ScriptCallable
    public boolean isIncludeOriginalData() {
        return includeOriginalData;
    }

    @ScriptCallable
    public void setIncludeOriginalData(boolean includeOriginalData) {
        this.includeOriginalData = includeOriginalData;
    }

    @ScriptCallable
    public boolean isIncludeUnreviewedData() {
        return includeUnreviewedData;
    }

    @ScriptCallable
    public void setIncludeUnreviewedData(boolean includeUnreviewedData) {
        this.includeUnreviewedData = includeUnreviewedData;
    }

    @ScriptCallable
    public boolean isIncludeReviewedData() {
        return includeReviewedData;
    }

    @ScriptCallable
    public void setIncludeReviewedData(boolean includeReviewedData) {
        this.includeReviewedData = includeReviewedData;
    }

    public GeoPackageSymbol getSymbol(String symbolId) {
        SQLiteDatabase db = null;
        try {
            // Opens a database handle for this file on each call and closes it in the finally
            // block whether or not the lookup succeeds; an SQLException is logged and results in
            // null.
            db = GeoPackageManager.getInstance().getSQLiteDatabase(this.getGeoPackageFile(), true);
            return GeoPackageManager.getInstance().getGeoPackageSymbol(db, symbolId);
        } catch (SQLException e) {
            LOG.error(GeoPackage.class, e.getMessage(), e);
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public GeoPackageMetadataInfo getMetadataInfo() {
        return metadataInfo;
    }

    public void setMetadataInfo(GeoPackageMetadataInfo metadataInfo) {
        this.metadataInfo = metadataInfo;
    }

    /**
     * Returns true at the first feature layer found; no layers, or only non-feature layers, give
     * false.
     */
    public boolean isSyncableGeoPackage() {
        if (this.getLayers() != null && !this.getLayers().isEmpty()) {
            for (GeoPackageLayer layer : this.getLayers()) {
                if (layer instanceof GeoPackageFeatureLayer) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public GeoPackageExtensionInfo getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(GeoPackageExtensionInfo extensionInfo) {
        this.extensionInfo = extensionInfo;
    }

}
