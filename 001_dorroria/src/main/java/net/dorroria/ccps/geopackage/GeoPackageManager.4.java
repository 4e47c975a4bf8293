package net.dorroria.ccps.geopackage;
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
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.extensions.GeopackageExtensionsDao;
import net.dorroria.ccps.geopackage.layers.GeoPackage3DTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

public class GeoPackageManager implements CCPSLoadable {

    protected static final Logger LOG = LoggerFactory.getLogger();
    protected ProgressTaskManager progressTaskManager;

    /**
     * Builds the overlay for one view. Each relation table contributes a copy of its feature
     * layer, limited to parentLayers when given. Layers with no matching feature combination are
     * dropped, and null is returned when none are left. Child overlays come from the views listed
     * under this view's id. Each child is restricted to the relations it shares with this view and
     * to this overlay's layers.
     */
    private GeoPackageViewOverlay getViewOverlay(GeoPackageView view, Map<Long, List<GeoPackageView>> views, Map<Long, GeoPackageView> viewsMap, Map<String, GeoPackageFeatureLayer> layerMap, Map<String, GeoPackageFeatureOverlay> overlays, List<GeoPackageFeatureLayer> parentLayers, SQLiteDatabase db, Map<String, Set<String>> combinations, List<String> columns) {
        List<GeoPackageFeatureLayer> layers = new ArrayList<>();
        Map<String, GeoPackageFeatureLayer> map = new LinkedHashMap<>();
        for (GeoPackageViewRelation relation : view.getRelations()) {
            if (parentLayers != null && !containsLayer(parentLayers, relation.getTable())) {
                continue;
            }
            map.put(relation.getTable(), layerMap.get(relation.getTable()).copy());
        }
        Collection<GeoPackageFeatureLayer> featureLayers = parentLayers != null ? parentLayers : map.values();
        Set<String> layersToRemove = new HashSet<>();
        for (GeoPackageFeatureLayer parentLayer : featureLayers) {
            if (!hasFeatures(parentLayer, view, db, combinations, columns)) {
                layersToRemove.add(parentLayer.getTableName());
            }
        }
        for (String layerToRemove : layersToRemove) {
            map.remove(layerToRemove);
        }
        if (map.isEmpty()) {
            return null;
        }
        layers.addAll(map.values());
        // A view without a name is titled "Undefined " plus its column.
        GeoPackageViewOverlay overlay = new GeoPackageViewOverlay(view, layers, overlays, view.getName() == null ? "Undefined " + view.getColumn() : view.getName());
        overlay.setEnabled(true);
        List<GeoPackageView> overlayViews = views.get(view.getViewId());
        Set<String> viewLayers = new HashSet<>();
        for (GeoPackageFeatureLayer layer : layers) {
            viewLayers.add(layer.getNativeIdentifier());
        }
        if(overlayViews != null && !overlayViews.isEmpty()) {
            List<ManageableOverlay> viewOverlays = new ArrayList<>();
            for(GeoPackageView overlayView : overlayViews) {
                GeoPackageView common = getCommonRelations(view, overlayView);
                if(!common.getRelations().isEmpty()) {
                    GeoPackageViewOverlay childOverlay = getViewOverlay(common, views, viewsMap, layerMap, overlays, layers, db, combinations, columns);
                    if(childOverlay != null) {
                        if (childOverlay.getGeoPackageLayers() != null) {
                            for (GeoPackageFeatureLayer layer : childOverlay.getGeoPackageLayers()) {
                                viewLayers.remove(layer.getNativeIdentifier());
                            }
                        }
                        viewOverlays.add(childOverlay);
                    }
                }
            }
            // Layers not yet covered by a child get a second pass. Among the children's own views,
            // a "%TABLE%" view named after an uncovered layer's identifier becomes a child too.
            // This is skipped when this view is itself a "%TABLE%" view. The search takes at most
            // one match per child view and stops once every layer is covered.
            if(!viewLayers.isEmpty() && (view.getColumn() == null || !view.getColumn().equalsIgnoreCase("%TABLE%"))) {
                boolean foundTableLayer = false;
                for(GeoPackageView overlayView : overlayViews) {
                    if(foundTableLayer) {
                        break;
                    }
                    List<GeoPackageView> otherViews = views.get(overlayView.getViewId());
                    if(otherViews != null) {
                        for (GeoPackageView otherView : otherViews) {
                            if (otherView.getColumn() != null && otherView.getColumn().equalsIgnoreCase("%TABLE%")) {
                                if(viewLayers.contains(otherView.getName())) {
                                    GeoPackageView common = getCommonRelations(view, otherView);
                                    if (!common.getRelations().isEmpty()) {
                                        GeoPackageViewOverlay childOverlay = getViewOverlay(common, views, viewsMap, layerMap, overlays, layers, db, combinations, columns);
                                        if (childOverlay != null) {
                                            if (childOverlay.getGeoPackageLayers() != null) {
                                                for (GeoPackageFeatureLayer layer : childOverlay.getGeoPackageLayers()) {
                                                    viewLayers.remove(layer.getNativeIdentifier());
                                                }
                                            }
                                            viewOverlays.add(childOverlay);
                                            foundTableLayer = viewLayers.isEmpty();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Children are sorted by title in descending order, e.g. "B" before "A".
            Collections.sort(viewOverlays, new Comparator<ManageableOverlay>() {
                @Override
                public int compare(ManageableOverlay o1, ManageableOverlay o2) {
                    String title1 = o1.getOverlayTitle();
                    String title2 = o2.getOverlayTitle();

                    return title2.compareTo(title1);
                }
            });
            overlay.setChildren(viewOverlays);
        }
        return overlay;
    }

    /**
     * Table names compare ignoring case.
     */
    private boolean containsLayer(List<GeoPackageFeatureLayer> parentLayers, String table) {
        for(GeoPackageFeatureLayer layer : parentLayers) {
            if(layer.getTableName().equalsIgnoreCase(table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A layer has features when its relation key is a case-insensitive prefix of one of the
     * table's stored combinations, e.g. key "a-b" matches "A-B-C". An empty key never matches.
     */
    private boolean hasFeatures(GeoPackageFeatureLayer layer, GeoPackageView view, SQLiteDatabase db, Map<String, Set<String>> combinations, List<String> columns) {
        String query = getWhereClause(view.getRelations(), layer.getTableName(), columns);
        if(query == null || query.isEmpty()) {
            return false;
        }
        for (String combo : combinations.get(layer.getTableName())) {
            if (combo.toUpperCase().startsWith(query.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the values of this table's relations with "-" in the order of columns, not of
     * relations. For example, columns [TYPE, CLASS] with CLASS=2 and TYPE=road give "road-2".
     * Table and column names compare exactly. Returns "" when nothing matches.
     */
    private String getWhereClause(Set<GeoPackageViewRelation> relations, String table, List<String> columns) {
        StringBuilder key = new StringBuilder();
        for (String column : columns) {
            for (GeoPackageViewRelation relation : relations) {
                if (relation.getTable().equals(table) && column.equals(relation.getColumn())) {
                    if (!key.toString().isEmpty()) {
                        key.append("-");
                    }
                    key.append(relation.getValue());
                }
            }
        }
        return key.toString();
    }

    /**
     * The result carries overlayView's ids, name and column. Its relations are, for every table
     * both views mention, all of overlayView's relations on that table plus view's own relation,
     * deduplicated by table, column and value. It is empty when no table is shared.
     */
    private GeoPackageView getCommonRelations(GeoPackageView view, GeoPackageView overlayView) {
        GeoPackageView common = new GeoPackageView(overlayView.getId(), overlayView.getViewId(), overlayView.getName(), overlayView.getParentId());
        common.setColumn(overlayView.getColumn());
        Map<String, GeoPackageViewRelation> relationMap = new LinkedHashMap<>();
        for (GeoPackageViewRelation relation : view.getRelations()) {
            getCommonRelations(relation, overlayView.getRelations(), relationMap);
        }
        common.getRelations().addAll(relationMap.values());
        return common;
    }

    private void getCommonRelations(GeoPackageViewRelation relation, Set<GeoPackageViewRelation> relations, Map<String, GeoPackageViewRelation> relationMap) {
        boolean hasRelation = false;
        for (GeoPackageViewRelation compare : relations) {
            if (relation.getTable().equals(compare.getTable())) {
                hasRelation = true;
                relationMap.put(compare.getTable() + "-" + compare.getColumn() + "-" + compare.getValue(), compare);
            }
        }
        if (hasRelation) {
            relationMap.put(relation.getTable() + "-" + relation.getColumn() + "-" + relation.getValue(), relation);
        }
    }

    /**
     * Only feature layers are kept, keyed by table name; a later layer with the same name replaces
     * an earlier one.
     */
    private Map<String, GeoPackageFeatureLayer> getLayerMap(List<GeoPackageLayer> layers) {
        Map<String, GeoPackageFeatureLayer> layerMap = new LinkedHashMap<>();
        for (GeoPackageLayer layer : layers) {
            if (layer instanceof GeoPackageFeatureLayer) {
                layerMap.put(layer.getTableName(), (GeoPackageFeatureLayer) layer);
            }
        }
        return layerMap;
    }

    /**
     * Load layers from the GeoPackage file.
     *
     * @param geoPackage The GeoPackage to load
     * @param gpFile     The GeoPackage database file
     * @return List of layers in the GeoPackage
     */
    public List<GeoPackageLayer> loadGeoPackageLayers(GeoPackage geoPackage, File gpFile, GeoPackageLayer geoPackageLayer) {
        // Loads with the contents pass in the background unless the file's state forces it inline,
        // with extended-contents upgrade allowed.
        return loadGeoPackageLayers(geoPackage, gpFile, geoPackageLayer, false, true);
    }

    /**
     * synchronous forces the contents pass inline. upgradeExtendedContents takes effect only when
     * UPGRADE_GEOPACKAGES is also true. A missing file yields an empty list.
     */
    public List<GeoPackageLayer> loadGeoPackageLayers(GeoPackage geoPackage, File gpFile, GeoPackageLayer geoPackageLayer, boolean synchronous, boolean upgradeExtendedContents) {
        List<GeoPackageLayer> layers = new LinkedList<>();
        Map<String, GeoPackageLayer> stagedLayers = new HashMap<>();
        if (gpFile.exists()) {
            SQLiteDatabase gpDatabase = null;
            SQLiteCursor cursor = null;
            try {
                gpDatabase = getSQLiteDatabase(gpFile);

                //MetaData
                geoPackage.setMetadataInfo(GeopackageMetadataDao.getMetadataInfo(gpDatabase));

                //Extensions
                geoPackage.setExtensionInfo(GeopackageExtensionsDao.getExtensions(gpDatabase));
                //Setup Staging
                StagedChangesHelper.setupChangeStaging(gpDatabase);
                // RevisionsDAO.init runs only when UPGRADE_GEOPACKAGES is set; the property
                // defaults to false.
                if (PropertyManager.booleanValueForKey("UPGRADE_GEOPACKAGES", false)) {
                    RevisionsDAO.init(gpDatabase);
                }
                boolean hasStagedTables = hasTable(gpDatabase, "staged", "gpkg_contents");
                if (gpDatabase != null) {
                    // Every character outside A-Z, a-z and 0-9 becomes an underscore, e.g.
                    // "roads-2.gpkg" gives "roads_2_gpkg".
                    String identifierPrefix = gpFile.getName().replaceAll("[^a-zA-Z0-9]", "_");
                    // Column order matters: indexes 0 and 1 choose the layer here, and the whole
                    // row is handed to populateLayer. Column 8 joins the upper-cased organization
                    // with its code, e.g. "epsg" and 4326 give "EPSG4326". Rows for which no layer
                    // is made, or that populateLayer rejects, are skipped.
                    cursor = gpDatabase.rawQuery("SELECT gpkg.data_type, gpkg.table_name, gpkg.identifier, gpkg.description, gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id, gpkg.srs_id, a.definition, gpkg.rowid FROM gpkg_contents gpkg LEFT OUTER JOIN gpkg_spatial_ref_sys a ON gpkg.srs_id=a.srs_id", new String[]{});
                    while (cursor.moveToNext()) {
                        GeoPackageLayer layer;
                        // When a layer is supplied, every row populates that same instance instead
                        // of a new one per row.
                        if (geoPackageLayer == null) {
                            layer = getGeoPackageLayer(cursor.getString(1), cursor.getString(0), geoPackage);
                        } else {
                            layer = geoPackageLayer;
                        }
                        if (layer != null && populateLayer(gpDatabase, gpFile, layer, cursor, identifierPrefix, geoPackage.getMetadataInfo())) {
                            layers.add(layer);
                        }
                    }
                    cursor.close();

                    cursor = null;
                    // Staged layers are never added to the result. They are kept by identifier
                    // only to widen the bounds of the matching main layer below. The staged query
                    // still resolves SRS rows from the main gpkg_spatial_ref_sys.
                    if (hasStagedTables) {
                        cursor = gpDatabase.rawQuery("SELECT gpkg.data_type, gpkg.table_name, gpkg.identifier, gpkg.description, gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id, gpkg.srs_id, a.definition, gpkg.rowid FROM staged.gpkg_contents gpkg LEFT OUTER JOIN gpkg_spatial_ref_sys a ON gpkg.srs_id=a.srs_id", new String[]{});
                        while (cursor.moveToNext()) {
                            GeoPackageLayer layer;
                            if (geoPackageLayer == null) {
                                layer = getGeoPackageLayer(cursor.getString(1), cursor.getString(0), geoPackage);
                            } else {
                                layer = geoPackageLayer;
                            }
                            if (layer != null && populateLayer(gpDatabase, gpFile, layer, cursor, identifierPrefix, geoPackage.getMetadataInfo())) {
                                stagedLayers.put(layer.getIdentifier(), layer);
                            }
                        }
                        cursor.close();
                        cursor = null;
                    }
                    //Set bounds to include staged changes if applicable
                    for (Iterator<GeoPackageLayer> it = layers.iterator(); it.hasNext(); ) {
                        GeoPackageLayer layer = it.next();
                        if (stagedLayers.containsKey(layer.getIdentifier())) {
                            GeoPackageLayer stagedLayer = stagedLayers.get(layer.getIdentifier());
                            // A layer with no bounds takes the staged bounds. Otherwise the staged
                            // bounds, when present, are merged in with include.
                            if (layer.getBounds() == null) {
                                layer.setBounds(stagedLayer.getBounds());
                            } else if (stagedLayer.getBounds() != null) {
                                if (layer.getBounds() == null) {
                                    layer.setBounds(stagedLayer.getBounds());
                                } else {
                                    layer.getBounds().include(stagedLayer.getBounds());
                                }
                            }
                        }
                        String tableName = layer.getTableName();
                        // Contents rows whose table is missing are dropped with a warning, before
                        // any per-type lookups run against that table.
                        if (!hasTable(gpDatabase, tableName)) {
                            LOG.warn(GeoPackageManager.class, "Table " + tableName + " does not exist in GeoPackage: " + gpFile.getName());
                            it.remove();
                            continue;
                        }
                        if (layer instanceof GeoPackageFeatureLayer) {
                            ((GeoPackageFeatureLayer) layer).setPkColumn(getPrimaryColumn(gpDatabase, tableName));
                            ((GeoPackageFeatureLayer) layer).setMeaning(GeopackageMetadataDao.loadGpkgTableMeaning(gpDatabase, tableName));
                            ((GeoPackageFeatureLayer) layer).setRelatedTables(populateRelatedTables(gpDatabase, ((GeoPackageFeatureLayer) layer).getTableName()));
                        } else if (layer instanceof GeoPackage3DTileLayer) {
                            ((GeoPackage3DTileLayer) layer).setRelatedTables(populateRelatedTables(gpDatabase, (GeoPackage3DTileLayer) layer));
                        } else if (layer instanceof GeoPackageVectorTileLayer) {
                            ((GeoPackageVectorTileLayer) layer).setRelatedTables(populateRelatedTables(gpDatabase, ((GeoPackageVectorTileLayer) layer).getTableName()));
                        } else if (layer instanceof GeoPackageElevationLayer) {
                            ((GeoPackageElevationLayer) layer).setRelatedTables(populateRelatedTables(gpDatabase, ((GeoPackageElevationLayer) layer).getTableName()));
                        }
                    }
                    final List<GeoPackageLayer> finalLayers = layers;
                    int extendedContentsVersion = GPExtendedContentsDAO.getExtendedContentsVersion(gpDatabase);
                    // The contents pass runs on the calling thread when the caller asks for it, or
                    // when the extended-contents version is 1 and sqlite_stat1 already exists. The
                    // pass itself creates sqlite_stat1 with ANALYZE when it is absent. Otherwise
                    // the pass runs in the background, after this method has already returned the
                    // layers.
                    final boolean runThreadSynchronously = (extendedContentsVersion == 1 && hasTable(gpDatabase, "sqlite_stat1")) || synchronous;
                    // In background mode the returned layers are still being filled in. Each layer
                    // gets setOptimized(true) only after its scale, style, geometry columns and
                    // R-tree name are set. The displayed map view, if any, is then invalidated so
                    // it redraws with them.
                    Thread extendContentsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SQLiteDatabase gpDatabase = null;
                            SQLiteCursor cursor = null;
                            ProgressTask progressTask = null;
                            try {
                                gpDatabase = getSQLiteDatabase(gpFile);
                                // A progress task is reported only for background runs, and only
                                // when a manager is set.
                                if (!runThreadSynchronously && progressTaskManager != null) {
                                    progressTask = new ProgressTask("Optimizing " + geoPackage.getName(), true, ProgressTask.TaskType.BACKGROUND);
                                    progressTaskManager.taskStarted(progressTask);
                                }
                                if (upgradeExtendedContents && PropertyManager.booleanValueForKey("UPGRADE_GEOPACKAGES", false)) {
                                    GPExtendedContentsDAO.upgradeExtendedContents(gpDatabase, extendedContentsVersion);
                                }
                                for (GeoPackageLayer layer : finalLayers) {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    boolean hasExtendedContents = hasTable(gpDatabase, "gpkgext_extended_contents");
                                    if (hasExtendedContents) {
                                        boolean hasLayerFilter = hasTableColumn(gpDatabase, "gpkgext_extended_contents", "layer_filter");
                                        // layer_filter is selected only when the column exists, so
                                        // column 3 is read only under the same hasLayerFilter
                                        // check.
                                        cursor = gpDatabase.rawQuery(hasLayerFilter ? "SELECT ec.max_scale_denom, ec.style_pkg, ec.identifiable, ec.layer_filter FROM gpkgext_extended_contents ec WHERE ec.table_name = ?" :
                                                        "SELECT ec.max_scale_denom, ec.style_pkg, ec.identifiable FROM gpkgext_extended_contents ec WHERE ec.table_name = ?",
                                                new String[]{layer.getTableName()});
                                        if (cursor.moveToNext()) {
                                            // A null max_scale_denom leaves the layer's start
                                            // scale as it was.
                                            if (!cursor.isNull(0)) {
                                                layer.setStartScale(cursor.getDouble(0));
                                            }
                                            String packageName = cursor.getString(1);
                                            if (packageName != null) {
                                                layer.setStylePackageName(packageName);
                                                if (layer instanceof GeoPackageFeatureLayer) {
                                                    GeoPackageFeatureLayer gpkgLayer = (GeoPackageFeatureLayer) layer;
                                                    // Style rules live in a table named after the
                                                    // package, e.g. "roads" gives "roads_style_rules".
                                                    String featureStyleTableName = packageName + "_style_rules";
                                                    gpkgLayer.setHasStyleTable(hasTable(gpDatabase, featureStyleTableName));
                                                    if (hasLayerFilter) {
                                                        gpkgLayer.setLayerView(cursor.getString(3));
                                                    }
                                                }
                                            }
                                            // Only a stored value of 1 marks the layer
                                            // identifiable. The cursor is released here so the
                                            // next layer starts with none open.
                                            boolean identifiable = cursor.getInt(2) == 1;
                                            cursor.close();
                                            cursor = null;

                                            if (layer instanceof GeoPackageFeatureLayer) {
                                                ((GeoPackageFeatureLayer) layer).setIdentifiable(identifiable, false);
                                            }
                                        }
                                        if (cursor != null) {
                                            cursor.close();
                                            cursor = null;
                                        }
                                    }
                                    if (layer instanceof GeoPackageFeatureLayer) {
                                        GeoPackageFeatureLayer gpkgLayer = (GeoPackageFeatureLayer) layer;
                                        //populate geo columns
                                        List<GeometryColumn> geometryColumns = getGeometryColumns(gpDatabase, gpkgLayer.getTableName());
                                        gpkgLayer.setGeometryColumns(geometryColumns);
                                        //populate supported geo types
                                        String supportedGeomTypes = GeopackageMetadataDao.loadGpkgSupportedGeomTypes(gpDatabase, gpkgLayer.getTableName());
                                        // A comma-separated value such as "POINT,LINESTRING"
                                        // becomes two entries. A null or empty value leaves the
                                        // types unset.
                                        if (supportedGeomTypes != null && !supportedGeomTypes.equals("")) {
                                            gpkgLayer.setSupportedGeomTypes(supportedGeomTypes.split(","));
                                        }
                                        // The R-tree name is looked up from the first geometry
                                        // column, or with null when the table has none.
                                        String rtreeTableName = getRtreeVirtualTableName(layer.getTableName(), geometryColumns != null && geometryColumns.size() > 0 ? geometryColumns.get(0).getColumnName() : null, gpDatabase);
                                        gpkgLayer.setRtreeVirtualTableName(rtreeTableName);
                                    }
                                    layer.setOptimized(true);
                                    if (MapPanel.getDisplayedMapPanel() != null && MapPanel.getDisplayedMapPanel().getCurrentMapView() != null) {
                                        MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
                                    }
                                }
                                // ANALYZE creates sqlite_stat1, so it runs at most once per file
                                // and only after every layer is done. Once that table exists,
                                // version-1 files take the synchronous path.
                                if (!hasTable(gpDatabase, "sqlite_stat1")) {
                                    //Analyze if it doesn't exist yet only after all layers are optimized
                                    gpDatabase.execSQL("analyze main");
                                }
                                if (progressTask != null) {
                                    progressTaskManager.taskFinished(progressTask);
                                }
                            } catch (Exception e) {
                                LOG.error(GeoPackageManager.class, "Failed to extend GeoPackage: ", e);
                                if (progressTask != null) {
                                    progressTaskManager.taskFailed(progressTask);
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                if (gpDatabase != null) {
                                    gpDatabase.close();
                                }
                            }
                        }
                    }, "Extend GeoPackage Contents");
                    // The loader's connection is closed before the contents pass starts. The pass
                    // opens its own connection from gpFile, so the two never share a handle, even
                    // when the pass runs inline.
                    gpDatabase.close();
                    gpDatabase = null;
                    if (runThreadSynchronously) {
                        // Execute this synchronously
                        extendContentsThread.run();
                    } else {
                        // Run in the background
                        extendContentsThread.start();
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and the layers collected so far are returned. The finally
                // block closes whatever cursor and connection are still open.
                LOG.error(GeoPackageManager.class, "Failed to query GeoPackage: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (gpDatabase != null) {
                    gpDatabase.close();
                }
            }
        }
        return layers;
    }

}
