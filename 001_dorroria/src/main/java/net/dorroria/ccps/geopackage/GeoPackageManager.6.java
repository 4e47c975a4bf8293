package net.dorroria.ccps.geopackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.dorroria.ccps.db.OperationCanceledException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.geopackage.views.GeneralizedTable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageManager implements CCPSLoadable {

    protected static final Logger LOG = LoggerFactory.getLogger();

    public static final Style DEFAULT_STYLE = new Style();

    /**
     * This holds the result of one overview load: the layer's geometry columns and one
     * FeaturePointers per feature, in query order.
     */
    public static class AllFeatureInfo {
        private List<String> geometryColumns;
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
         * This is a linear scan that returns the first match. A main and a staged feature can
         * share a raw id, and then the one added first wins.
         */
        public FeaturePointers findByFeatureID(final long id) {
            for (FeaturePointers pointer : features) {
                if (id == pointer.getFeature().getRawId()) {
                    return pointer;
                }
            }
            return null;
        }
    }

    // This method fetches information about all features visible under the given map viewport.
    // Returns null if the operation is cancelled while reading the rows.
    public AllFeatureInfo loadGeoPackageFeatureOverview(SQLiteDatabase gpDatabase, GeoPackageFeatureLayer geoPackageLayer,
                                                        MapViewport mapViewport, GeoPackageFeatureOverviewOptions options) {
        AllFeatureInfo allInfo = new AllFeatureInfo();

        // With no viewport the scale starts at 0, then is multiplied by scaleFactor, and
        // scaleOverride replaces the result outright. Example: an adjusted scale of 50000 with
        // factor 2 gives 100000, and an override of 25000 gives 25000.
        double scaleDenom = mapViewport == null ? 0 : mapViewport.adjustedScale();
        scaleDenom *= options.scaleFactor;
        if (options.scaleOverride != null) {
            scaleDenom = options.scaleOverride;
        }

        List<GeoPackageRouteFeature> routeFeatures = new LinkedList<>();
        List<GeoPackageRoutePointFeature> routePointFeatures = new LinkedList<>();

        try {
            SQLiteCursor featureDataCursor = null;
            try {
                List<String> geometryColumns = geoPackageLayer.getGeometryColumnNames();
                allInfo.setGeometryColumns(geometryColumns);
                // Data columns are loaded on first use so the meaning lookups below can find the
                // route columns.
                if (!geoPackageLayer.hasDataColumnsPopulated()) {
                    geoPackageLayer.populateDataColumns(gpDatabase);
                }
                Envelope nativeViewEnvelope = null;
                Envelope viewEnvelope = null;
                Envelope layerEnvelop = null;
                if (mapViewport != null) {
                    MapView mv = mapViewport.getMapView();
                    PointD ul = new PointD();
                    PointD lr = new PointD();
                    mapViewport.fromPixels(0, 0, ul);
                    mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);

                    final Envelope mapSrsBounds = mapViewport.getSrs().getProjectionInfo().getBounds();

                    // The two pixel corners need not be ordered in map units, so min/max sort them
                    // before clamping to the SRS bounds. Example: corner y values 80 and 20 with a
                    // bounds minY of 30 give minY 30 and maxY 80.
                    double minX = Math.max(Math.min(ul.x, lr.x), mapSrsBounds.minX);
                    double minY = Math.max(Math.min(ul.y, lr.y), mapSrsBounds.minY);
                    double maxX = Math.min(Math.max(ul.x, lr.x), mapSrsBounds.maxX);
                    double maxY = Math.min(Math.max(ul.y, lr.y), mapSrsBounds.maxY);

                    if (options.requestEnvelopeOverride != null) {
                        nativeViewEnvelope = options.requestEnvelopeOverride;
                    } else {
                        nativeViewEnvelope = new Envelope(mapViewport.getSrs(), minX, minY, maxX, maxY);
                    }

                    // Corners are rebuilt from the envelope, including an override, and
                    // reprojected into the layer SRS. Min/max is taken again because the
                    // conversion can reorder coordinates.
                    ul.x = nativeViewEnvelope.minX;
                    ul.y = nativeViewEnvelope.maxY;
                    lr.x = nativeViewEnvelope.maxX;
                    lr.y = nativeViewEnvelope.minY;
                    ul = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), ul);
                    lr = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), lr);

                    minX = Math.min(ul.x, lr.x);
                    minY = Math.min(ul.y, lr.y);
                    maxX = Math.max(ul.x, lr.x);
                    maxY = Math.max(ul.y, lr.y);

                    viewEnvelope = new Envelope(geoPackageLayer.getSRS(), minX, minY, maxX, maxY);
                }
                if (mapViewport == null || layerEnvelop == null || (nativeViewEnvelope != null && nativeViewEnvelope.intersects(layerEnvelop))) {

                    StringBuilder query = new StringBuilder();

                    StylePackage stylePackage = geoPackageLayer.findStylePackage();

                    boolean hasStyleTable = options.includeStyles && geoPackageLayer.hasStyleTable();

                    // Displayable attributes are kept only if they are real attribute columns,
                    // while options.attributes is added without that check.
                    Set<String> queryableAttributes = new HashSet<>(stylePackage.getDisplayableAttributes());
                    queryableAttributes.retainAll(geoPackageLayer.getAttributeColumnNames());

                    if (options.attributes != null) {
                        queryableAttributes.addAll(options.attributes);
                    }

                    // Add RouteKeeper required columns, if present
                    for (String meaning : new String[]{"route_name", "point_name", "point_action"}) {
                        String column = geoPackageLayer.getDataColumns().getColumnWithMeaning(meaning);
                        if (column != null) {
                            queryableAttributes.add(column);
                        }
                    }

                    // Add attributes referenced in the style that exist as columns of the table
                    StylePackage stylePkg = geoPackageLayer.findStylePackage();
                    if (stylePkg != null) {
                        for (String attr : stylePkg.getAllReferencedAttributes()) {
                            if (hasTableColumn(gpDatabase, geoPackageLayer.getTableName(), attr)) {
                                queryableAttributes.add(attr);
                            }
                        }
                    }

                    String titleCol = geoPackageLayer.getTitleColumn();
                    String descrCol = geoPackageLayer.getDescriptionColumn();
                    String typeCol = geoPackageLayer.getTypeColumn();

                    // Staged copies of the layer table and its geometries table exist
                    boolean hasStagedTable = options.allowStaging &&
                            hasTable(gpDatabase, "staged", geoPackageLayer.getTableName()) &&
                            hasTable(gpDatabase, "staged", geoPackageLayer.getTableName() + "_geometries");

                    // Staged changes table exists and we should ignore rejected features
                    boolean ignoreRejected = !options.includeRejected;
                    boolean hasStagedChanges = options.allowStaging && hasTable(gpDatabase, "staged", "gpkg_change_log") && hasTable(gpDatabase, "staged", "gpkg_feature_uuids");
                    boolean joinAcknowledgementTable = ignoreRejected && hasTable(gpDatabase, "staged", "staged_change_acknowledgement");

                    // With rejected changes ignored and neither reviewed nor unreviewed data
                    // wanted, no staged data is read at all. If original data is excluded too,
                    // nothing is left and an empty result is returned.
                    if (joinAcknowledgementTable && !options.includeReviewedData && !options.includeUnreviewedData) {
                        // If we're not including reviewed or unreviewed data and we are ignoring rejected data then skip staged data
                        hasStagedTable = false;
                        hasStagedChanges = false;
                        joinAcknowledgementTable = false;
                        if (!options.includeOriginalData)
                            return allInfo;
                    }

                    boolean unionStagedSchema = false;
                    if (!options.includeOriginalData) {
                        unionStagedSchema = true;
                    }

                    // Each pass of this loop queries either the main or the staged schema; passes are joined with UNION ALL
                    do {

                        // Only the staged pass of a two-pass query is prefixed with UNION ALL. A
                        // staged-only query has a single pass and needs none.
                        if (options.includeOriginalData && unionStagedSchema) {
                            query.append(" UNION ALL ");
                        }

                        GeneralizedTable generalizedTable = getGeneralizedTable(geoPackageLayer, scaleDenom);

                        String featureStyleTableName = stylePackage.getName() + "_style_rules";

                        String geometryTableName = geoPackageLayer.getTableName() + "_geometries";

                        // If this gpkg was generalized, then we will have an extra rtree table to sort through
                        String rtreeTableName = generalizedTable != null ? generalizedTable.getGeneralizedRtreeTable() : geoPackageLayer.getRtreeVirtualTableName();

                        // If this gpkg was generalized, then we will have geometries for each different min/max scale
                        String tableName = generalizedTable != null ? generalizedTable.getGeneralizedTable() : geoPackageLayer.getTableName();

                        boolean hasExtendedGeometryTable = hasTable(gpDatabase, geometryTableName);

                        // A layer with no geometry columns yields an empty result. Only the first
                        // geometry column is queried, with "geom" used if its name is null.
                        if (geometryColumns.isEmpty()) {
                            return allInfo;
                        }
                        String geomTableGeomColumn = geometryColumns.get(0);
                        if (geomTableGeomColumn == null) {
                            geomTableGeomColumn = "geom";
                        }


                        // The feature table is joined whenever a selected column lives there: the
                        // geometry itself when there is no extended geometry table, the title,
                        // description, type or attribute columns, or ft.rowid for the
                        // acknowledgement join.
                        boolean needsFT = !hasExtendedGeometryTable || titleCol != null || descrCol != null || typeCol != null || !queryableAttributes.isEmpty() || hasStagedChanges && joinAcknowledgementTable;
                        // Select
                        if (needsFT) {
                            // Column 0 must be the feature rowid and column 1 the geometry id,
                            // because the cursor loop reads them by position. When styles are on,
                            // it also reads rule.id, is_else and rule_type at positions 2, 4 and
                            // 5, so new columns belong after those.
                            query.append("SELECT ft.rowid, feature.id");
                        } else {
                            query.append("SELECT feature.feature_id as rowid, feature.id");
                        }

                        if (hasStyleTable) {
                            query.append(", rule.id, rule.ordinal_pos, rule.is_else, rule.rule_type");
                        }

                        if (!hasExtendedGeometryTable) {
                            query.append(", ft." + quoteIdentifier(geomTableGeomColumn) + " geom");
                        } else {
                            query.append(", feature." + quoteIdentifier(geomTableGeomColumn) + " geom");
                        }

                        if (titleCol != null)
                            query.append(", ft.").append(quoteIdentifier(titleCol)).append(" title");
                        if (descrCol != null)
                            query.append(", ft.").append(quoteIdentifier(descrCol)).append(" descr");
                        if (typeCol != null)
                            query.append(", ft.").append(quoteIdentifier(typeCol)).append(" type");

                        for (String attribColumn : queryableAttributes) {
                            query.append(", ft.").append(quoteIdentifier(attribColumn) + " " + quoteIdentifier(attribColumn));
                        }

                        // From
                        if (!hasExtendedGeometryTable) {
                            // The literal staged flag, 1 on the staged pass and 0 on the main
                            // pass, lets the row loop tell the two sources apart.
                            query.append(", ft.rowid, " + (unionStagedSchema ? 1 : 0) + " as staged");
                            // The rtree layer contains the features rows we need. We join the geopackage layer with respect to the rtreetable
                            query.append(" FROM " + quoteIdentifier(rtreeTableName) + " feature");
                        } else {
                            query.append(", feature.feature_id, " + (unionStagedSchema ? 1 : 0) + " as staged");
                            query.append(" FROM ").append(StagedChangesHelper.getTableName(gpDatabase, geometryTableName, unionStagedSchema)).append(" feature");
                        }

                        // Join
                        if (needsFT) {
                            query.append(" JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, tableName, unionStagedSchema));
                            if (!hasExtendedGeometryTable) {
                                query.append(" ft on ft.rowid = feature.id");
                            } else {
                                query.append(" ft on ft.rowid = feature.feature_id");
                            }
                        }
                        if (hasStagedChanges && joinAcknowledgementTable) {
                            // Table names are compared in upper case, so the UUID row matches
                            // whatever case is stored in table_name.
                            query.append(" LEFT JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, "gpkg_feature_uuids", unionStagedSchema)).append(" uuid on (upper(uuid.table_name) = ").append(quoteLiteral(geoPackageLayer.getTableName().toUpperCase())).append(" and uuid.feature_id = ft.rowid)");
                            // The acknowledgement table is always read from the staged schema,
                            // whichever pass is being built.
                            query.append(" LEFT JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, "staged_change_acknowledgement", true)).append(" ack ON ack.feature_uuid = uuid.feature_uuid");
                        }
                        if (hasStyleTable) {
                            String linkTableName = geoPackageLayer.getTableName() + "_style_links";
                            // These are inner joins, so when styles are on, a feature with no
                            // style link or no rule matching the current scale is left out
                            // entirely.
                            query.append(" JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, linkTableName, unionStagedSchema));
                            if (!hasExtendedGeometryTable) {
                                query.append(" link ON link.feature_id=feature.id");
                            } else {
                                query.append(" link ON link.feature_id=feature.feature_id");
                            }
                            query.append(" JOIN ").append(StagedChangesHelper.getTableName(gpDatabase, featureStyleTableName, unionStagedSchema));
                            query.append(" rule ON rule.id=link.rule_id and ");
                            // The scale range is half-open, with min inclusive and max exclusive,
                            // so two rules meeting at one denominator never both match.
                            query.append(scaleDenom).append(" >= rule.min_scale_denom and ").append(scaleDenom).append(" < rule.max_scale_denom");
                        }

                        if (options.customWhereClause != null) {
                            // The custom clause replaces the envelope filter, the scale filter and
                            // extraWhereClause, and it is appended as is. It must bring its own
                            // WHERE keyword, since the staged filters below append AND after it.
                            query.append(" ").append(options.customWhereClause);
                        } else {
                            // Where
                            if (!hasExtendedGeometryTable) {
                                // The bounding-box overlap test keeps any feature whose box
                                // touches the view box, not only those fully inside it.
                                query.append(" WHERE feature.minx <= ").append(viewEnvelope.getMaxX()).append(" and feature.maxx >= ").append(viewEnvelope.getMinX()).append("");
                                query.append("  and feature.miny <= ").append(viewEnvelope.getMaxY()).append(" and feature.maxy >= ").append(viewEnvelope.getMinY());
                            } else {
                                query.append(" WHERE ").append(scaleDenom).append(" >= feature.min_scale_denom and ").append(scaleDenom).append(" < feature.max_scale_denom");
                                if (viewEnvelope != null) {
                                    query.append(" AND feature.feature_id in (select id from ").append(StagedChangesHelper.getTableName(gpDatabase, rtreeTableName, unionStagedSchema));
                                    query.append(" WHERE (");
                                    query.append("minx <= ").append(viewEnvelope.getMaxX()).append(" and maxx >= ").append(viewEnvelope.getMinX()).append("");
                                    query.append("  and miny <= ").append(viewEnvelope.getMaxY()).append(" and maxy >= ").append(viewEnvelope.getMinY()).append("))");
                                }
                            }
                            if (options.extraWhereClause != null && !options.extraWhereClause.isEmpty()) {
                                // Parentheses keep any OR inside the extra clause from escaping
                                // the preceding conditions.
                                query.append(" AND (" + options.extraWhereClause + ")");
                            }
                        }

                        // Make sure not to duplicate staged and non-staged features when doing the UNION ALL
                        if (hasStagedChanges && !unionStagedSchema) {
                            query.append(" AND (");
                            if (joinAcknowledgementTable) {
                                // If there are staged changes with rejected status, allow those
                                query.append("ack.status = 'REJECTED' OR");
                            }
                            // Main rows whose UUID also appears in the staged schema are dropped,
                            // so a staged edit replaces its original. When the acknowledgement
                            // says the change was rejected, the original stays.
                            query.append(" feature.feature_id NOT IN (SELECT m.feature_id FROM main.gpkg_feature_uuids m INNER JOIN staged.gpkg_feature_uuids s ON m.feature_uuid = s.feature_uuid WHERE m.table_name=" + quoteLiteral(geoPackageLayer.getTableName()) + "))");
                        }
                        // Staged rows are kept by acknowledgement status: no acknowledgement row
                        // or UNACKNOWLEDGED for unreviewed data, ACCEPTED for reviewed data. Under
                        // this clause REJECTED rows never pass.
                        if (unionStagedSchema && joinAcknowledgementTable && (options.includeUnreviewedData || options.includeReviewedData)) {
                            query.append(" AND (");
                            if (options.includeUnreviewedData) {
                                // If there are staged changes but no ack entry, or the status is UNACKNOWLEDGED, allow those
                                query.append("ack.feature_uuid is null OR ack.status = 'UNACKNOWLEDGED'" + (options.includeReviewedData ? " OR " : ""));
                            }
                            if (options.includeReviewedData) {
                                query.append("ack.status = 'ACCEPTED'");
                            }
                            query.append(")");
                        }

                        // After the main pass the flag becomes hasStagedTable, so a second, staged
                        // pass runs only when staged copies exist. After a staged pass it turns
                        // false and the loop ends. With includeOriginalData false the loop starts
                        // on the staged pass and runs it once.
                        if (unionStagedSchema) {
                            unionStagedSchema = false;
                        } else {
                            unionStagedSchema = hasStagedTable;
                        }
                        // ORDER BY is appended only after the final pass, so it sorts the whole
                        // UNION ALL result. The row loop below depends on all rows of one feature
                        // being adjacent.
                        if (!unionStagedSchema) {
                            if (hasExtendedGeometryTable) {
                                // Order by feature asc, then by rule position asc
                                query.append(" ORDER BY feature.feature_id asc");
                            } else {
                                query.append(" ORDER BY feature.id asc");
                            }
                            if (hasStyleTable) {
                                query.append(", rule.ordinal_pos asc");
                            }
                        }
                    } while (unionStagedSchema);

                    String[] bindStrings = new String[]{};
                    if (options.bindObjects != null && !options.bindObjects.isEmpty()) {
                        // Each pass repeats the same custom clauses, so with two passes every
                        // placeholder appears twice and the values repeat in order. Example:
                        // bindObjects [a, b] with a staged table gives [a, b, a, b].
                        int numBindObjs = hasStagedTable ? options.bindObjects.size() * 2 : options.bindObjects.size();
                        bindStrings = new String[numBindObjs];
                        for (int i = 0; i < numBindObjs; i++) {
                            // Every bind object must be a String. Any other type fails the cast
                            // and ends in the Throwable handler, which logs and returns what was
                            // gathered so far.
                            bindStrings[i] = (String) options.bindObjects.get(i % options.bindObjects.size());
                        }
                    }

                    SQLiteDatabase.CancellableQuery cq = gpDatabase.cancellableRawQuery(query.toString(), bindStrings);

                    try {
                        // Registering the query with the active cancellable lets a cancel request
                        // stop it while it runs.
                        if (CancelledOp.getCancellable() != null) {
                            CancelledOp.getCancellable().addMonitor(cq);
                        }

                        featureDataCursor = cq.get();

                        // This stuff works on correctly ordered data elements
                        long lastRowID = -1;
                        boolean prevStaged = false;
                        GeoPackageFeature feature = null;
                        FeaturePointers currentFeature = null;
                        Map<String, Integer> columnIndexes = new HashMap<>();
                        // Column indexes are looked up by name once and cached. This holds because
                        // every union pass produces the same select list.
                        while (featureDataCursor != null && featureDataCursor.moveToNext()) {
                            if (CancelledOp.isCancelled()) {
                                // Returning here still runs the finally blocks, which remove the
                                // cancel monitor and close the cursor.
                                return null;
                            }

                            long rowID = featureDataCursor.getLong(0);
                            if (!columnIndexes.containsKey("staged")) {
                                columnIndexes.put("staged", featureDataCursor.getColumnIndex("staged"));
                            }
                            boolean staged = featureDataCursor.getInt(columnIndexes.get("staged")) > 0;
                            // If we encounter a non-staged feature and the current feature is staged (or vice-versa), then
                            // we know we have a new feature to load
                            if (rowID != lastRowID || prevStaged != staged) {
                                if (currentFeature != null) {
                                    allInfo.getFeatures().add(currentFeature);
                                }

                                Long geometryId = featureDataCursor.isNull(1) ? null : featureDataCursor.getLong(1);

                                // Without a style table every feature shares the one DEFAULT_STYLE
                                // instance.
                                Style style = hasStyleTable ? new Style() : DEFAULT_STYLE;

                                feature = geoPackageLayer.createGeoPackageFeature(rowID, geometryId, geoPackageLayer.getAttributeColumnNames().size(), style);
                                if (titleCol != null) {
                                    if (!columnIndexes.containsKey("title")) {
                                        columnIndexes.put("title", featureDataCursor.getColumnIndex("title"));
                                    }
                                    String title = featureDataCursor.getString(columnIndexes.get("title"));
                                    if (title != null && !title.trim().isEmpty()) {
                                        feature.setTitle(title);
                                    }
                                }
                                if (descrCol != null) {
                                    if (!columnIndexes.containsKey("descr")) {
                                        columnIndexes.put("descr", featureDataCursor.getColumnIndex("descr"));
                                    }
                                    feature.setDescription(featureDataCursor.getString(columnIndexes.get("descr")));
                                }
                                if (typeCol != null) {
                                    if (!columnIndexes.containsKey("type")) {
                                        columnIndexes.put("type", featureDataCursor.getColumnIndex("type"));
                                    }
                                    String type = featureDataCursor.getString(columnIndexes.get("type"));
                                    if (type != null) {
                                        feature.setShouldDrawGeoImage(geoPackageLayer.getRenderGeoImagesForTypes().contains(type));
                                    }
                                }

                                if (!columnIndexes.containsKey("geom")) {
                                    columnIndexes.put("geom", featureDataCursor.getColumnIndex("geom"));
                                }
                                byte[] bytes = featureDataCursor.getBlob(columnIndexes.get("geom"));
                                try {
                                    Geometry geom = new GeoPackageGeometryReader(new ByteArrayInputStream(bytes)).readGeoPackageGeometry();
                                    // Geometries whose SRS id is "-1" take the layer's SRS.
                                    if (geom.getSrs().getId().equals("-1")) {
                                        geom.setSrs(geoPackageLayer.getSRS());
                                    }

                                    feature.addGeometry(geom);
                                } catch (IOException e) {
                                    LOG.warn(GeoPackageManager.class, "Unable to parse Geometry", e);
                                }

                                for (String attribColumn : queryableAttributes) {
                                    if (!columnIndexes.containsKey(attribColumn)) {
                                        columnIndexes.put(attribColumn, featureDataCursor.getColumnIndex(attribColumn));
                                    }
                                    int idx = columnIndexes.get(attribColumn);
                                    // A negative index means the column is absent from the result,
                                    // so it is skipped.
                                    if (idx >= 0) {
                                        String val = featureDataCursor.getString(idx);
                                        // Blank values are not stored. Keys are lowercased with
                                        // the default locale, so lookups must use the same case.
                                        if (val != null && !val.trim().equals("")) {
                                            feature.addData(attribColumn.toLowerCase(Locale.getDefault()), val);
                                        }
                                    }
                                }
                                feature.setStaged(staged);
                                if (feature instanceof GeoPackageRouteFeature) {
                                    routeFeatures.add((GeoPackageRouteFeature) feature);
                                }
                                else if (feature instanceof GeoPackageRoutePointFeature) {
                                    routePointFeatures.add((GeoPackageRoutePointFeature) feature);
                                }
                                currentFeature = new FeaturePointers(feature);
                                currentFeature.setGeometryId(geometryId);
                                lastRowID = rowID;
                                prevStaged = staged;
                            }

                            // This whole section of code is for picking up all the style rules
                            if (hasStyleTable && !featureDataCursor.isNull(2) && currentFeature != null) {
                                boolean isElse = featureDataCursor.getInt(4) != 0;
                                int ruleType = featureDataCursor.getInt(5);
                                currentFeature.addStyleRuleId(featureDataCursor.getLong(2), isElse, ruleType);
                            }

                        }
                        // Make sure to save the last feature.
                        if (feature != null) {
                            allInfo.getFeatures().add(currentFeature);
                        }
                    } finally {
                        if (CancelledOp.getCancellable() != null) {
                            CancelledOp.getCancellable().removeMonitor(cq);
                        }
                    }
                }
            } finally {
                if (featureDataCursor != null) {
                    featureDataCursor.close();
                }
            }

            // Route features are augmented only after the cursor is closed, and only if the load
            // was not cancelled.
            if (!CancelledOp.isCancelled()) {
                if (!routeFeatures.isEmpty())
                    GeoPackageRouteKeeper.augmentRouteFeatures(routeFeatures, gpDatabase);
                if (!routePointFeatures.isEmpty())
                    GeoPackageRouteKeeper.augmentRoutePointFeatures(routePointFeatures, gpDatabase);
            }
        } catch (OperationCanceledException e) {
            LOG.debug(GeoPackageManager.class, "loadGeoPackageFeatureOverview operation was cancelled");
            return allInfo;
        } catch (Throwable e) {
            LOG.error(GeoPackageManager.class, "Unable to load features from GeoPackage", e);
        }

        return allInfo;
    }

    /**
     * Double quotes inside the identifier are doubled. Example: a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Single quotes inside the literal are doubled. Example: it's becomes 'it''s'.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

}
