package net.dorroria.ccps.geopackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.attribs.Attribute;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.attribs.AttributeValue;
import net.dorroria.ccps.geopackage.layers.GeoPackage3DTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageDCSTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileLayer;
import net.dorroria.ccps.geopackage.layers.index.GeoPackageIndexTable;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadataInfo;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationDao;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleDao;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.geopackage.views.GeneralizedTable;
import net.dorroria.ccps.graphics.FontFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Loads layers, attribute dictionaries, style rules and feature overviews from GeoPackage files.
 */
public class GeoPackageManager implements CCPSLoadable {
    private static final String TILES = "tiles";

    protected static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Each constant holds the data type string that getGeoPackageLayer compares against, ignoring
     * case.
     */
    public enum DataType {

        TILES("tiles"),
        TILES3D("3dtiles"),
        FEATURES("features"),
        ELEVATION("2d-gridded-coverage"),
        VECTORTILE("vector-tiles"),
        DCS_FEATURES("dcs-features");

        private String dataType;

        private DataType(String type) {
            dataType = type;
        }

        public String getDataType() {
            return dataType;
        }
    }

    public static class AllFeatureInfo {
        private List<String> geometryColumns;
        /**
         * The geometry columns stay null until they are set.
         */
        private final List<FeaturePointers> features = new ArrayList<>(100);

        AllFeatureInfo() {
        }

        List<String> getGeometryColumns() {
            return geometryColumns;
        }

        void setGeometryColumns(List<String> geometryColumns) {
            this.geometryColumns = geometryColumns;
        }

        public List<FeaturePointers> getFeatures() {
            return features;
        }

        /**
         * A linear scan that returns the first feature whose raw id matches, or null when none
         * does.
         */
        public FeaturePointers findByFeatureID(long id) {
            for (FeaturePointers pointer : this.features) {
                if (id == pointer.getFeature().getRawId().longValue()) {
                    return pointer;
                }
            }
            return null;
        }
    }

    /**
     * A style rule id with its else flag and rule type, as kept by FeaturePointers.
     */
    public static class FlaggedLong {

        public long ruleId;
        public boolean isElse;
        public int ruleType;

        public FlaggedLong(long ruleId, boolean isElse, int ruleType) {
            this.ruleId = ruleId;
            this.isElse = isElse;
            this.ruleType = ruleType;

        }
    }

    public static class FeaturePointers {
        private final GeoPackageFeature feature;
        private final List<FlaggedLong> styleRuleIds;
        /**
         * Null until setGeometryId is called.
         */
        private Long geometryId;

        public FeaturePointers(GeoPackageFeature feature) {
            this.feature = feature;
            this.styleRuleIds = new ArrayList<>(1);
        }

        public GeoPackageFeature getFeature() {
            return feature;
        }

        /**
         * Per rule type, else rules and ordinary rules never coexist. An else rule is added only
         * when no ordinary rule of that type is present, and adding an ordinary rule removes every
         * else rule of that type. For example, else 7 followed by rule 3 of the same type leaves
         * only rule 3, and rule 3 followed by else 7 also leaves only rule 3. Ordinary rules are
         * never deduplicated.
         */
        public void addStyleRuleId(long ruleId, boolean isElse, int ruleType) {
            if (isElse) {
                boolean foundOne = false;
                for (FlaggedLong fl : styleRuleIds) {
                    if (!fl.isElse && fl.ruleType == ruleType) {
                        foundOne = true;
                        break;
                    }
                }
                if (!foundOne) {
                    styleRuleIds.add(new FlaggedLong(ruleId, isElse, ruleType));
                }
            } else {
                // Remove any else rules that might have been added already for this rule type
                Iterator<FlaggedLong> it = styleRuleIds.iterator();
                while (it.hasNext()) {
                    FlaggedLong fl = it.next();
                    if (fl.isElse && fl.ruleType == ruleType) {
                        it.remove();
                    }
                }
                styleRuleIds.add(new FlaggedLong(ruleId, isElse, ruleType));
            }
        }

        public List<FlaggedLong> getStyleRuleIds() {
            return styleRuleIds;
        }

        public Long getGeometryId() {
            return geometryId;
        }

        public void setGeometryId(Long geometryId) {
            this.geometryId = geometryId;
        }
    }

    private GeoPackageLayer getGeoPackageLayer(String tableName, String layerType, GeoPackage geoPackage) {
        // Data types are matched against the DataType strings, ignoring case. An unrecognised type
        // is logged at debug level and yields null.
        if (layerType.equalsIgnoreCase(DataType.TILES.getDataType())) {
            // A tiles table gets the DCS layer when any one of these three extensions is
            // registered for that table itself.
            if (geoPackage.getExtensionInfo().hasExtension(tableName, "dcs_geopackage")
                    || geoPackage.getExtensionInfo().hasExtension(tableName, "sd_dcs_tiles")
                    || geoPackage.getExtensionInfo().hasExtension(tableName, "sd_encrypted_tiles")
                    ) {
                return new GeoPackageDCSTileLayer(geoPackage);
            } else {
                return new GeoPackageTileLayer(geoPackage);
            }
        } else if (layerType.equalsIgnoreCase(DataType.FEATURES.getDataType())) {
            // A DCS extension registered on gpkg_contents applies to all features tables.
            if ((geoPackage.getExtensionInfo().hasExtension(tableName, "dcs_geopackage")
                    || geoPackage.getExtensionInfo().hasExtension("gpkg_contents", "dcs_geopackage")
                    || geoPackage.getExtensionInfo().hasExtension(tableName, "sd_dcs_features")
                    || geoPackage.getExtensionInfo().hasExtension(tableName, "sd_encrypted_features")
            )) {
                return new GeoPackageDCSFeatureLayer(geoPackage);
            } else {
                return new GeoPackageFeatureLayer(geoPackage);
            }
        } else if (layerType.equalsIgnoreCase(DataType.ELEVATION.getDataType())) {
            return new GeoPackageElevationLayer(geoPackage);
        } else if (layerType.equalsIgnoreCase(DataType.TILES3D.getDataType())) {
            return new GeoPackage3DTileLayer(geoPackage);
        } else if (layerType.equalsIgnoreCase(DataType.VECTORTILE.getDataType())) {
            return new GeoPackageVectorTileLayer(geoPackage);
        } else if (layerType.equalsIgnoreCase(DataType.DCS_FEATURES.getDataType())) {
            return new GeoPackageDCSFeatureLayer(geoPackage);
        }

        LOG.debug(GeoPackageManager.class, "Unable to create geopackage layer with the type : " + layerType);

        return null;
    }

    /**
     * Related tables are gathered for the upper-cased table name and for its _TILES and
     * _TILE_MAPPING variants. A key found by a later lookup replaces the same key from an earlier
     * one, and a null result is skipped.
     */
    private Map<String, List<GeoPackageRelatedTable>> populateRelatedTables(SQLiteDatabase gpDatabase, GeoPackage3DTileLayer layer) throws SQLException {
        Map<String, List<GeoPackageRelatedTable>> relatedTables = new HashMap<>();
        Map<String, List<GeoPackageRelatedTable>> related = getRelatedTables(gpDatabase, layer.getTableName().toUpperCase());
        if (related != null) {
            relatedTables.putAll(related);
        }

        related = getRelatedTables(gpDatabase, layer.getTableName().toUpperCase() + "_TILES");
        if (related != null) {
            relatedTables.putAll(related);
        }

        related = getRelatedTables(gpDatabase, layer.getTableName().toUpperCase() + "_TILE_MAPPING");
        if (related != null) {
            relatedTables.putAll(related);
        }

        return relatedTables;
    }

    /**
     * Fills the layer from the row the cursor is on. Returns false only when the layer needs an
     * SRS and the row's srs_id is undefined.
     */
    private boolean populateLayer(SQLiteDatabase gpDatabase, File gpFile, GeoPackageLayer layer, SQLiteCursor cursor,
                                  String identifierPrefix,
                                  GeoPackageMetadataInfo metadataInfo) throws SQLException {
                layer.setGeoPackageFile(gpFile);
                String tableName = cursor.getString(1);
                String identifier = cursor.getString(2);
                layer.setTableName(tableName);
                // The title falls back to the table name when the identifier column is null.
                layer.setTitle(identifier != null ? identifier : layer.getTableName());
                // The description always starts with the file name; column 3, when present,
                // follows on a new line.
                String layerDescription = gpFile.getName();
                if (cursor.getString(3) != null) {
                    layerDescription += "\n" + cursor.getString(3);
                }
                layer.setDescription(layerDescription);
                layer.setIdentifier(identifierPrefix + "_" + identifier);
                layer.setNativeIdentifier(identifier);
                // GeoPackage reserves srs_id -1 and 0 for undefined Cartesian and undefined
                // geographic systems. A layer that needs an SRS is skipped for either value.
                int srsId = cursor.getInt(9);
                Integer rowId = cursor.getInt(11);
                if (layer.requiresSRS()) {
                    if (srsId == -1 || srsId == 0) {
                        LOG.warn(GeoPackageManager.class, "Layer: " + layer.getTitle() + " will be ignored, undefined SRS.");
                        return false;
                    }

                    SRS srs = SRS.valueOf(cursor.getString(8)); // SRS name
                    String definition = cursor.getString(10);
                    srs.setWKT(definition);
                    Envelope bounds;
                    // Bounds come from the row only when all four columns are present. A single
                    // null falls back to the full bounds of the projection.
                    if (!(cursor.isNull(4) || cursor.isNull(5) || cursor.isNull(6) || cursor.isNull(7))) {
                        bounds = new Envelope(srs,
                                cursor.getDouble(4),
                                cursor.getDouble(6),
                                cursor.getDouble(5),
                                cursor.getDouble(7));
                    } else {
                        bounds = srs.getProjectionInfo().getBounds();
                    }
                    // Clipping runs only when the CLIP_BOUNDS_TO_SRS_BOUNDS property is set and
                    // the projection info exists. A clone of the SRS envelope is passed to clip,
                    // not the projection's own instance.
                    if (PropertyManager.booleanValueForKey("CLIP_BOUNDS_TO_SRS_BOUNDS") && bounds != null && srs.getProjectionInfo() != null) {
                        // Clip the bounds to the SRS bounds if they are out of range.
                        Envelope srsBounds = srs.getProjectionInfo().getBounds();
                        if (srsBounds != null && !srsBounds.contains(bounds)) {
                            LOG.warn(GeoPackageManager.class, "Bounds was invalid for layer " + identifier);
                            bounds = bounds.clip(((Geometry) srsBounds.clone()).getEnvelope());

                            // Store the clipped bounds in the contents table
                            try {
                                // The clipped bounds are written back to gpkg_contents, or to the
                                // table name StagedChangesHelper returns for it, so the row
                                // matches what the layer uses. A failed update is only logged, and
                                // the clipped bounds are still applied in memory.
                                gpDatabase.execSQL("update " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_contents", false) + " set min_x = ?, " +
                                        "min_y = ?, max_x = ?, max_y = ? where identifier = ?",
                                        new Object[]{
                                                bounds.getMinX(),
                                                bounds.getMinY(),
                                                bounds.getMaxX(),
                                                bounds.getMaxY(),
                                                identifier
                                        });
                            } catch (SQLException e) {
                                LOG.warn(GeoPackageManager.class, "Unable to update bounds for layer : " + identifier);
                            }
                        }
                    }
                    // Bounds already on the layer are merged in, so populating the same layer
                    // again can only grow its extent.
                    if (layer.getBounds() != null) {
                        bounds.include(layer.getBounds());
                    }
                    layer.setBounds(bounds);
                }

                if (layer instanceof GeoPackageTileLayer) {
                    // The row id read from column 11 is used only for tile layers.
                    handleGeoPackageTileLayer(gpDatabase, (GeoPackageTileLayer) layer, rowId);
                } else if (layer instanceof GeoPackage3DTileLayer) {
                    handleGeoPackage3DTileLayer(gpDatabase, (GeoPackage3DTileLayer) layer);
                } else if (layer instanceof GeoPackageFeatureLayer) {
                    ((GeoPackageFeatureLayer) layer).setSrsId(srsId);
                    // Each optional extension table is checked before use, so GeoPackages without
                    // the semantic annotation, generalization or index extensions still load.
                    if (hasTable(gpDatabase, "gpkgext_semantic_annotations")) {
                        String styleMappingTable = getMappingTable(gpDatabase, "gpkgext_stylesheets", "gpkgext_semantic_annotations");
                        String layerMappingTable = getMappingTable(gpDatabase, "gpkg_contents", "gpkgext_semantic_annotations");
                        ((GeoPackageFeatureLayer) layer).setSemanticAnnotations(SemanticAnnotationDao.getSemanticAnnotationStyles(getRowId(gpDatabase, layer.getNativeIdentifier()), gpDatabase, styleMappingTable, layerMappingTable, layer.getTableName()));
                    }
                    if (hasTable(gpDatabase, "gpkgext_generalized")) {
                        ((GeoPackageFeatureLayer) layer).setGeneralizedTables(getGeneralizedTables(gpDatabase, layer.getTableName()));
                    }
                    if (hasTable(gpDatabase, "gpkgext_index")) {
                        ((GeoPackageFeatureLayer) layer).setIndexes(getIndexes(gpDatabase, layer.getTableName(), ((GeoPackageFeatureLayer) layer).getSRS()));
                    }
                } else if (layer instanceof GeoPackageElevationLayer) {
                    if (hasTable(gpDatabase, "gpkgext_semantic_annotations")) {
                        String styleMappingTable = getMappingTable(gpDatabase, "gpkgext_stylesheets", "gpkgext_semantic_annotations");
                        String layerMappingTable = getMappingTable(gpDatabase, "gpkg_contents", "gpkgext_semantic_annotations");
                        ((GeoPackageElevationLayer) layer).setSemanticAnnotations(SemanticAnnotationDao.getSemanticAnnotationStyles(getRowId(gpDatabase, layer.getNativeIdentifier()), gpDatabase, styleMappingTable, layerMappingTable, layer.getTableName()));
                    }
                }

                if (metadataInfo != null) {
                    layer.setMetadata(metadataInfo.getMetadata(layer.getTableName()));
                }
        return true;
    }

    private Set<GeoPackageIndexTable> getIndexes(SQLiteDatabase gpDatabase, String tableName, SRS srs) {
        SQLiteCursor cursor = null;
        try {
            Set<GeoPackageIndexTable> indexes = new HashSet<>();
            cursor = gpDatabase.rawQuery("select index_table_name from gpkgext_index where table_name = ?", new String[]{tableName});
            // Only the first gpkgext_index row for the table is used.
            if (cursor.moveToNext()) {
                String indexTable = cursor.getString(0);
                if ((indexTable != null) && hasTable(gpDatabase, indexTable)) {
                    // The first cursor is closed here because the variable is reused, and the
                    // finally block closes only the cursor it holds last.
                    cursor.close();
                    // Table names cannot be bound as parameters, so the name read above is
                    // concatenated into the query.
                    cursor = gpDatabase.rawQuery("select file, min_x, min_y, max_x, max_y from " + indexTable, null);
                    while (cursor.moveToNext()) {
                        GeoPackageIndexTable tableIndex = getTableIndex(gpDatabase, cursor, tableName, srs);
                        // Index files are resolved relative to the GeoPackage's directory
                        File gpkg = new File(gpDatabase.getPath());
                        File index = new File(gpkg.getParentFile(), tableIndex.getFile());
                        // An index file is kept only if it resolves inside the GeoPackage's own
                        // directory and exists. Entries such as "../x.idx", or files that are
                        // missing, are dropped without a log entry.
                        if (isInsideDirectory(gpkg.getAbsoluteFile().getParentFile(), index) && index.exists()) {
                            tableIndex.setFile(index.getAbsolutePath());
                            indexes.add(tableIndex);
                        }
                    }
                }
            }
            // Returns an empty set when there is no index entry or no index table. Null is
            // returned only on an SQL error.
            return indexes;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to retrieve index tables for the table : " + tableName, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True only when file resolves to a location under dir. A null dir, or any failure to resolve
     * either path, counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        if (dir == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
            // separator keeps a sibling such as "/data/gpkg2" from matching a base of
            // "/data/gpkg".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Column 0 is the file name and columns 1 to 4 are min_x, min_y, max_x and max_y, matching the
     * query in getIndexes.
     */
    private GeoPackageIndexTable getTableIndex(SQLiteDatabase gpDatabase, SQLiteCursor cursor, String tableName, SRS srs) {
        return new GeoPackageIndexTable(tableName, cursor.getString(0), new Envelope(srs, cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4)));
    }

    private List<GeneralizedTable> getGeneralizedTables(SQLiteDatabase gpDatabase, String tableName) {
        SQLiteCursor cursor = null;
        try {
            List<GeneralizedTable> generalized = new ArrayList<>();
            cursor = gpDatabase.rawQuery("select generalized_table, distance, provenance from gpkgext_generalized where primary_table = ?", new String[]{tableName});
            while (cursor.moveToNext()) {
                generalized.add(getGeneralizedTable(gpDatabase, cursor, tableName));
            }
            // Returns an empty list when the table has no generalized entries. Null is returned
            // only on an SQL error.
            return generalized;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to retrieve generalized tables for the table : " + tableName, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private GeneralizedTable getGeneralizedTable(SQLiteDatabase gpDatabase, SQLiteCursor cursor, String tableName) throws SQLException {
        GeneralizedTable generalized = new GeneralizedTable(tableName);
        generalized.setGeneralizedTable(cursor.getString(0));
        generalized.setGeneralizedRtreeTable(getRtreeVirtualTableName(generalized.getGeneralizedTable(), null, gpDatabase));
        generalized.setDistance(cursor.getDouble(1));
        generalized.setProvenance(cursor.getString(2));
        return generalized;
    }

    /**
     * Returns the gpkg_contents rowid for the identifier as a string, or null on an SQL error.
     */
    private String getRowId(SQLiteDatabase gpDatabase, String identifier) {
        SQLiteCursor cursor = null;
        SQLiteCursor resultSet = null;
        try {
            resultSet = gpDatabase.rawQuery("select rowid from gpkg_contents where identifier = ?", new String[]{identifier});
            return resultSet.getString(0);
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to get rowid for layer : " + identifier, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    private void handleGeoPackage3DTileLayer(SQLiteDatabase gpDatabase, GeoPackage3DTileLayer layer) {
        try {
            // The outer catch covers a failed existence check and the inner one covers the
            // descriptor query. Neither error stops the layer from loading.
            if (hasTable(gpDatabase, layer.getResourcesTableName())) {
                SQLiteCursor cursor = null;
                try {
                    cursor = gpDatabase.rawQuery("select descriptor from " + layer.getResourcesTableName(), null);
                    while (cursor.moveToNext()) {
                        layer.setHasIndoorGML("IndoorGML".equals(cursor.getString(0)));
                    }
                } catch (SQLException e) {
                    LOG.error(GeoPackageManager.class, e.getMessage(), e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to read table information.", e);
        }
    }

    /**
     * Opens its own connection to the GeoPackage file and closes it, along with the cursor, before
     * returning.
     */
    public AttributeList loadAttributeDictionary(GeoPackage geoPackage) {
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor dictCursor = null;

        try {
            gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
            AttributeList result = null;

            // Load the global attribute dictionary if its attributes table exists.
            String dictRoot = "global";
            String attribsTable = dictRoot + "_" + "attribs";
            if (hasTable(gpDatabase, attribsTable)) {
                result = new AttributeList();
                StringBuilder query = new StringBuilder();
                query.append("SELECT a.id, a.attrib, a.descr,");
                query.append(" av.code, av.label");
                query.append(" FROM ").append(attribsTable).append(" a");
                // The outer join still yields one row for an attribute with no values. Its code is
                // null, so the attribute is created with an empty code list.
                query.append(" LEFT OUTER JOIN ").append(dictRoot).append("_attrib_values av");
                query.append(" ON av.attrib_id = a.id");
                query.append(" order by a.id");

                dictCursor = gpDatabase.rawQuery(query.toString(), new String[]{});

                int numEntries = 0;
                Attribute attr = null;
                while (dictCursor.moveToNext()) {
                    int id = dictCursor.getInt(0);
                    // This grouping relies on the order by a.id: each run of rows with the same id
                    // becomes one Attribute, and a change of id starts a new one. Without that
                    // ordering, the values of one attribute could be split across several
                    // Attribute objects.
                    if (attr == null || id != attr.getId()) {
                        String name = dictCursor.getString(1);
                        String descr = dictCursor.getString(2);
                        attr = new Attribute(id, name, descr);

                        // Attributes are keyed by name, so a later attribute with the same name
                        // replaces the earlier one in the map.
                        result.getAttributes().put(name, attr);
                    }

                    String code = dictCursor.getString(3);
                    if (code != null) {
						String label = dictCursor.getString(4);
                        AttributeValue av = new AttributeValue(code, label);
                        attr.getCodeList().add(av);
                    }
                    // This counts joined rows, not attributes: an attribute with three values adds
                    // three.
                    numEntries++;
                }
                LOG.verbose(GeoPackageManager.class, "Successfully loaded " + numEntries + " dictionary entries from global_attribs");
            }

            // Null both when the global_attribs table is absent and when loading fails.
            return result;
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, "Unable to load attribute dictionary from GeoPackage", e);
            return null;
        } finally {
            if (dictCursor != null) {
                dictCursor.close();
            }
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }

    /**
     * Extracts all the style rules for a GeoPackageFeatureLayer.
     *
     * @param geoPackageLayer the layer
     * @param stylePackage    the style package to which the GeoPackage styles should be added as style rules
     */
    public void loadGeoPackageFeatureLayerStyleRules(GeoPackageFeatureLayer geoPackageLayer, StylePackage stylePackage) {
        GeoPackage geoPackage = geoPackageLayer.getGeoPackage();
        SQLiteDatabase gpDatabase = null;
        try {
            gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
            // Change staging is set up on this connection before any style or font is read from
            // it.
            StagedChangesHelper.setupChangeStaging(gpDatabase);

            GeoPackageStyleDao.loadGeoPackageStyles(gpDatabase, stylePackage, geoPackage, geoPackageLayer);
            FontFactory.loadFonts(GeoPackageStyleDao.loadGeoPackageFonts(gpDatabase));
        } catch (SQLException e) {
            // Errors are only logged, so the style package may be left partly filled.
            LoggerFactory.getLogger().error(GeoPackageManager.class, e.getMessage(), e);
        } finally {
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }


    public AllFeatureInfo loadGeoPackageFeatureOverview(GeoPackageFeatureLayer geoPackageLayer, MapViewport mapViewport) {
        // This form always includes styles.
        return loadGeoPackageFeatureOverview(geoPackageLayer, mapViewport, new GeoPackageFeatureOverviewOptions().includeStyles(true));
    }

    /**
     * Extracts an overview (name, description, ID, etc.) of the features from the layer's GeoPackage.
     *
     * @param geoPackageLayer feature layer
     * @param mapViewport     the current viewport
     * @param options         options
     * @return feature overview
     */
    public AllFeatureInfo loadGeoPackageFeatureOverview(GeoPackageFeatureLayer geoPackageLayer,
                                                                     MapViewport mapViewport,
                                                                     GeoPackageFeatureOverviewOptions options) {
        try {
            try (SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackageLayer.getGeoPackage().getGeoPackageFile())) {
                // Staging follows options.allowStaging. The try-with-resources block closes the
                // database even when the nested load throws.
                StagedChangesHelper.setupChangeStaging(gpDatabase, options.allowStaging);

                return loadGeoPackageFeatureOverview(gpDatabase, geoPackageLayer, mapViewport, options);
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to load features from GeoPackage", e);
            // On failure an empty AllFeatureInfo is returned instead of null, and its geometry
            // columns are still null.
            return new AllFeatureInfo();
        }
    }
}
