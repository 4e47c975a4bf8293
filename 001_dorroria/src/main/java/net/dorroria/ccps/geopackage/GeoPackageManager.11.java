package net.dorroria.ccps.geopackage;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationDAO;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GriddedCoverageAncillaryMetadata;
import net.dorroria.ccps.geopackage.layers.GriddedTileAncillaryMetadata;
import net.dorroria.ccps.geopackage.revisions.CustomChangeFileOps;
import net.dorroria.ccps.geopackage.revisions.RevisionNode;
import net.dorroria.ccps.geopackage.revisions.RevisionTree;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.geopackage.sync.SyncCallback;
import net.dorroria.ccps.geopackage.sync.SyncClient;
import net.dorroria.ccps.geopackage.sync.SyncClientCallback;
import net.dorroria.ccps.geopackage.sync.SyncFactory;
import net.dorroria.ccps.geopackage.sync.SyncServer;
import net.dorroria.ccps.geopackage.sync.SyncServerCallback;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;

public class GeoPackageManager implements CCPSLoadable {

    protected static final Logger LOG = LoggerFactory.getLogger();
    protected final Map<String, Boolean> isRevisableMap;
    /**
     * Keyed by "layer:descriptor". Nothing in this class removes entries.
     */
    protected final Map<String, BinaryData> tiles3dResourceMap = new HashMap<>();

    @ScriptCallable
    public void startSyncServer(GeoPackage geoPackage) throws SQLException {
        // One database handle is opened here and shared by every server callback.
        final SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
        SyncServer syncServer = SyncFactory.createSyncServer();
        syncServer.start(new SyncServerCallback() {

            @Override
            public UUID getCommonRevision(Set<Revision> clientRevisions) {
                Set<Revision> serverRevisions;
                try {
                    serverRevisions = RevisionsDAO.getRevisions(gpDatabase);
                } catch (SQLException e) {
                    LoggerFactory.getLogger().error(GeoPackageManager.class, e.getMessage(), e);
                    return null;
                }
                RevisionTree clientRevisionTree = RevisionTree.createRevisionTree(clientRevisions);
                RevisionTree serverRevisionTree = RevisionTree.createRevisionTree(serverRevisions);

                // The deepest common node is the latest revision held by both sides.
                RevisionNode commonRevisionNode = serverRevisionTree.findDeepestCommonRevisionNode(clientRevisionTree);
                return (commonRevisionNode != null) ? commonRevisionNode.getUuid() : null;
            }

            @Override
            public File getChangeFile(UUID commonRevision) {
                return GeoPackageManager.this.getChangeFile(commonRevision, gpDatabase);
            }

            @Override
            public void applyChangeFile(UUID commonRevision, UUID newRevision, File changeFile) {
                // Not implemented
            }

            @Override
            public void updateStatus(SyncCallback.Status status) {
                GeoPackageManager.this.updateStatus(status, geoPackage);
            }

        });
    }

    @ScriptCallable
    public void startSyncClient(GeoPackage geoPackage) throws SQLException {
        // One database handle is opened here and shared by every client callback.
        final SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
        SyncClient syncClient = SyncFactory.createSyncClient();
        syncClient.start(new SyncClientCallback() {

            @Override
            public Set<Revision> getRevisions() {
                try {
                    return RevisionsDAO.getRevisions(gpDatabase);
                } catch (SQLException e) {
                    LoggerFactory.getLogger().error(GeoPackageManager.class, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            public File getChangeFile(UUID commonRevision) {
                return GeoPackageManager.this.getChangeFile(commonRevision, gpDatabase);
            }

            @Override
            public void applyChangeFile(UUID commonRevision, UUID newRevision, File changeFile) {
                // Not implemented
            }

            @Override
            public void updateStatus(SyncCallback.Status status) {
                GeoPackageManager.this.updateStatus(status, geoPackage);
            }

        });
    }

    /**
     * Convenience overload with no custom operations, no known revisions and no ignored columns.
     */
    public File getChangeFile(UUID commonRevision, SQLiteDatabase gpDatabase) {
        return getChangeFile(commonRevision, gpDatabase, null);
    }

    public File getChangeFile(UUID commonRevision, SQLiteDatabase gpDatabase, final CustomChangeFileOps customOps) {
        return getChangeFile(commonRevision, null, gpDatabase, customOps, null);
    }

    /**
     * Builds a change file of the server revisions that follow commonRevision, minus
     * knownRevisions and minus commonRevision with its ancestors. A null commonRevision passes a
     * null revision array to generateChangeFile. Returns null when nothing is left to send, when
     * generation yields null, or on any exception, which is logged as a warning.
     */
    public File getChangeFile(UUID commonRevision, Set<UUID> knownRevisions, SQLiteDatabase gpDatabase, final CustomChangeFileOps customOps, Map<String, Set<String>> ignoredDataColumns) {
        try {
            Set<Revision> serverRevisions = RevisionsDAO.getRevisions(gpDatabase);
            RevisionTree serverRevisionTree = RevisionTree.createRevisionTree(serverRevisions);

            UUID[] _serverChildRevisions = null;
            if (commonRevision != null) {
                Set<UUID> childRevisions = serverRevisionTree.getChildAndSiblingRevisions(commonRevision);
                if (knownRevisions != null) {
                    childRevisions.removeAll(knownRevisions);
                }
                // Prune leading revisions
                RevisionNode commonNode = serverRevisionTree.getRevisionNode(commonRevision);
                if (commonNode != null) {
                    // The common revision and all of its ancestors are removed, so only revisions
                    // the peer lacks remain.
                    pruneRevisionParents(childRevisions, commonNode, new HashSet<UUID>());
                }
                // An empty set means the peer already has everything, so no file is generated.
                if (childRevisions.isEmpty()) {
                    return null;
                }
                _serverChildRevisions = childRevisions.toArray(new UUID[childRevisions.size()]);
            }
            String changeFile = RevisionsDAO.generateChangeFile(gpDatabase.getPath(), _serverChildRevisions, customOps, ignoredDataColumns);
            // The generated path must be an absolute file: URI, or the File constructor throws and
            // the method returns null through the catch below.
            return (changeFile != null) ? new File(new URI(changeFile)) : null;
        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "Failed to generate change file: ", e);
            return null;
        }
    }

    /**
     * Removes the node and every ancestor from the revisions set. The seen-set stops a revision
     * from being visited twice when histories merge. For example, if D has parents B and C, which
     * both descend from A, then A is pruned only once.
     */
    private void pruneRevisionParents(Set<UUID> revisions, RevisionNode node, Set<UUID> seenRevisions) {
        if (!seenRevisions.add(node.getUuid())) {
            // If we've already seen this node, exit immediately
            return;
        }
        // Remove revision since it's a parent
        revisions.remove(node.getUuid());
        if (!(node.getParents().isEmpty())) {
            // Recurse parent revisions
            for (RevisionNode parentNode : node.getParents()) {
                pruneRevisionParents(revisions, parentNode, seenRevisions);
            }
        }

    }

    /**
     * Masks the screen with a message for each progress stage. FAILURE and SUCCESS unmask and show
     * an alert. On SUCCESS, cached features are cleared first so that synced data is read afresh.
     * Other statuses are ignored.
     */
    public void updateStatus(SyncCallback.Status status, GeoPackage geoPackage) {
        switch (status) {
            case ENABLING_BLUETOOTH:
                Display.maskScreen(I18N.getString("enabling_bluetooth"));
                break;
            case DISCOVERING_DEVICES:
                Display.maskScreen(I18N.getString("discovering_devices"));
                break;
            case CONNECTING:
                Display.maskScreen(I18N.getString("connecting_devices"));
                break;
            case SYNCHRONIZING:
                Display.maskScreen(I18N.getString("synchronizing_gpkg"));
                break;
            case FAILURE:
                Display.unmaskScreen();
                Display.showCustomAlert(I18N.getString("failure"), I18N.getString("synchronize_gpkg_failed"), I18N.getString("ok"));
                break;
            case SUCCESS:
                clearCache(geoPackage);
                Display.unmaskScreen();
                Display.showCustomAlert(I18N.getString("success"), I18N.getString("synchronize_gpkg_success"), I18N.getString("ok"));
                break;
            default:
                break;
        }
    }

    /**
     * Drops the package's cached features so the next read goes back to the database.
     */
    public void clearCache(GeoPackage geoPackage) {
        geoPackage.clearCachedFeatures();
    }

    /**
     * This function gets the elevation.
     *
     * @param point The point where you want the elevation for.
     * @return returns the rounded elevation, or 0 if none was found
     */
    @ScriptCallable
    public Long getElevation(Point point) {
        ArrayList<GeoPackageElevationLayer> intersectingLayers = getElevationCoverages(point);
        PointD elvPoint = new PointD();
        double elevation = Double.NaN;
        double bestScale = Double.MAX_VALUE;
        if (intersectingLayers != null) {
            for (GeoPackageElevationLayer geoPackageElevationLayer : intersectingLayers) {
                GeoPackageElevationOverlay geoPackageElevationOverlay = (GeoPackageElevationOverlay) geoPackageElevationLayer.getOverlay();

                if (geoPackageElevationOverlay.isEnabled()) {
                    TileMatrixSet tileMatrixSet = geoPackageElevationOverlay.getTileMatrixSet();

                    if (tileMatrixSet != null && tileMatrixSet.getTileMatrices().size() > 0) {
                        // Only the last tile matrix of each set is queried. Its identifier must
                        // parse as an integer, or NumberFormatException escapes to the caller.
                        TileMatrixSet.TileMatrix tileMatrix = tileMatrixSet.getTileMatrices().get(tileMatrixSet.getTileMatrices().size() - 1);
                        int zoomLevel = Integer.parseInt(tileMatrix.getIdentifier());
                        double curElevation = geoPackageElevationOverlay.getElevation(elvPoint, tileMatrix, zoomLevel, point.getSrs(), new PointD(point.getX(), point.getY()));
                        // Among enabled layers with a value at this point, the one whose chosen
                        // matrix has the smallest scale denominator wins. For example, 1:25000
                        // beats 1:50000. On a tie, the earlier layer is kept, and NaN readings are
                        // skipped.
                        if (!Double.isNaN(curElevation) && tileMatrix.getScaleDenominatorX() < bestScale) {
                            bestScale = tileMatrix.getScaleDenominatorX();
                            elevation = curElevation;
                        }
                    }
                }
            }
        }
        // A real elevation of 0 and "no coverage" both return 0.
        if (Double.isNaN(elevation)) return 0L; // no elevation found
        // Math.round rounds half up, so 12.5 gives 13 and -12.5 gives -12.
        return Math.round(elevation);
    }

    /**
     * Returns true if there's an elevation coverage otherwise; false.
     *
     * @param geometry The geometry where you want to see if there's an elevation coverage.
     * @return boolean true if there's an elevation coverage.
     */
    @ScriptCallable
    public boolean hasElevationCoverage(Geometry geometry) {
        // True when at least one elevation layer's bounds intersect the geometry.
        return getElevationCoverage(geometry) != null;
    }

    /**
     * Returns the first elevation layer that intersects the supplied geometry.
     *
     * @param geometry The geometry where you want to get any coverage from.
     * @return The first GeoPackageElevationLayer found for the supplied geometry, or null.
     */
    public GeoPackageElevationLayer getElevationCoverage(Geometry geometry) {
        ArrayList<GeoPackageElevationLayer> intersectingLayers = getElevationCoverages(geometry);
        // The list is either null or non-empty, so index 0 exists whenever it is read.
        return intersectingLayers != null ? intersectingLayers.get(0) : null;
    }

    /**
     * @param geometry The geometry where you want to get any coverage from.
     * @return All GeoPackageElevationLayers found for the supplied geometry, or null if none.
     */
    public ArrayList<GeoPackageElevationLayer> getElevationCoverages(Geometry geometry) {
        // Stays null until the first match, so callers test for null rather than emptiness.
        ArrayList<GeoPackageElevationLayer> intersectingLayers = null;
        List<GeoPackageLayer> allLayers = getAvailableGeoPackageLayers();
        if (allLayers != null) {
            for (GeoPackageLayer geoPackageLayer : allLayers) {
                if (geoPackageLayer instanceof GeoPackageElevationLayer) { // Is it an elevation coverage?
                    GeoPackageElevationLayer geoPackageElevationLayer = ((GeoPackageElevationLayer) geoPackageLayer);
                    // The geometry is converted into each layer's SRS before the bounds test.
                    if (geoPackageElevationLayer.getBounds().intersects(Converter.convert(geometry, geoPackageElevationLayer.getBounds().getSrs()))) {
                        if (intersectingLayers == null) {
                            intersectingLayers = new ArrayList<GeoPackageElevationLayer>();
                        }
                        intersectingLayers.add(geoPackageElevationLayer);
                    }
                }
            }
        }
        return intersectingLayers;
    }

    /**
     * Removes entries that differ from an earlier entry only by case.
     * <p/>
     * Can't use contains because that isn't an ignore case contains.
     */
    private void normalizeCase(Set<String> set) {

        Set<String> newSet = new HashSet<String>();
        Set<String> ucaseSet = new HashSet<String>();
        for (String s : set) {
            if (s == null) {
                newSet.add(s);
            } else {
                if (!ucaseSet.contains(s.toUpperCase())) {
                    ucaseSet.add(s.toUpperCase());
                    newSet.add(s);
                }
            }
        }
        set.clear();
        set.addAll(newSet);
    }

    /**
     * Maps a feature id in the staged schema to the id of the same feature in the main tables,
     * matching on feature_uuid within the layer's table. It opens and closes its own connection on
     * every call. Returns null when there is no match or when anything is thrown, which is logged.
     */
    public Long getOriginalFeatureId(Long stagedFeatureId, GeoPackageFeatureLayer geoPackageFeatureLayer) {
        GeoPackage geoPackage = geoPackageFeatureLayer.getGeoPackage();
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor sqLiteCursor = null;
        try {
            gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
            // Staging must be set up before the query, because the subquery reads the staged
            // schema.
            StagedChangesHelper.setupChangeStaging(gpDatabase);
            sqLiteCursor = gpDatabase.rawQuery("SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = (SELECT feature_uuid FROM staged.gpkg_feature_uuids WHERE feature_id = ? and table_name = ?)", new String[]{stagedFeatureId.toString(), geoPackageFeatureLayer.getTableName()});
            if (sqLiteCursor.moveToNext()) {
                return sqLiteCursor.getLong(0);
            }
        } catch (Throwable e) {
            LOG.error(GeoPackageManager.class, "Unable to getOriginalFeatureId.", e);
        } finally {
            if (sqLiteCursor != null) sqLiteCursor.close();
            if (gpDatabase != null) gpDatabase.close();
        }
        return null;
    }

    public GriddedCoverageAncillaryMetadata getGriddedCoverageAncillaryMetadata(GeoPackageLayer geoPackageLayer) {
        return GeoPackageElevationDAO.getGriddedCoverageAncillaryMetadata(geoPackageLayer);
    }

    public List<GriddedTileAncillaryMetadata> getGriddedTileAncillaryMetadata(GeoPackageLayer geoPackageLayer) {
        return GeoPackageElevationDAO.getGriddedTileAncillaryMetadata(geoPackageLayer);
    }

    /**
     * Results are cached per database path, including false after a query error, so a later call
     * does not retry. A database counts as revisable if any gpkg_contents row has a non-null data
     * type other than "tiles", compared ignoring case. A database holding only tile tables returns
     * false.
     */
    public boolean isRevisable(SQLiteDatabase db) {
        if (isRevisableMap.containsKey(db.getPath())) {
            return isRevisableMap.get(db.getPath()).booleanValue();
        }
        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery("select data_type from gpkg_contents", new String[0]);
            while (cursor.moveToNext()) {
                String type = cursor.getString(0);
                if (type != null && !type.equalsIgnoreCase("tiles")) {
                    isRevisableMap.put(db.getPath(), true);
                    return true;
                }
            }
        } catch (SQLException e) {
            LOG.error(StagedChangesHelper.class, e.getMessage(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        isRevisableMap.put(db.getPath(), false);
        return false;
    }


    /**
     * Fluent options holder in which every setter returns this for chaining. By default, styles,
     * staging, and original, unreviewed and reviewed data are included, rejected data is excluded,
     * and the scale factor is 1.0.
     */
    public static class GeoPackageFeatureOverviewOptions {
        private boolean includeStyles = true;
        private String customWhereClause = null;
        private List<String> bindObjects = null;
        private String extraWhereClause = null;
        private Set<String> attributes = null;
        private double scaleFactor = 1.0;
        private boolean includeRejected = false;
        private boolean allowStaging = true;
        private boolean includeOriginalData = true;
        private boolean includeUnreviewedData = true;
        private boolean includeReviewedData = true;
        private Envelope requestEnvelopeOverride;
        private Double scaleOverride = null;

        public GeoPackageFeatureOverviewOptions setScaleOverride(Double scaleOverride) {
            this.scaleOverride = scaleOverride;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setRequestEnvelopeOverride(Envelope requestEnvelopeOverride) {
            this.requestEnvelopeOverride = requestEnvelopeOverride;
            return this;
        }

        public GeoPackageFeatureOverviewOptions includeStyles(boolean _includeStyles) {
            this.includeStyles = _includeStyles;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setCustomWhereClause(String _customWhereClause) {
            customWhereClause = _customWhereClause;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setBindObjects(List<String> _bindObjects) {
            bindObjects = _bindObjects;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setExtraWhereClause(String _extraWhereClause) {
            extraWhereClause = _extraWhereClause;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setAttributes(Set<String> _attributes) {
            attributes = _attributes;
            return this;
        }

        public GeoPackageFeatureOverviewOptions setScaleFactor(double _scaleFactor) {
            scaleFactor = _scaleFactor;
            return this;
        }

        public GeoPackageFeatureOverviewOptions includeRejected(boolean _includeRejected) {
            includeRejected = _includeRejected;
            return this;
        }

        public GeoPackageFeatureOverviewOptions allowStaging(boolean _allowStaging) {
            allowStaging = _allowStaging;
            return this;
        }


        public GeoPackageFeatureOverviewOptions includeOriginalData(boolean _includeOriginalData) {
            includeOriginalData = _includeOriginalData;
            return this;
        }

        public GeoPackageFeatureOverviewOptions includeUnreviewedData(boolean _includeUnreviewedData) {
            includeUnreviewedData = _includeUnreviewedData;
            return this;
        }

        public GeoPackageFeatureOverviewOptions includeReviewedData(boolean _includeReviewedData) {
            includeReviewedData = _includeReviewedData;
            return this;
        }

    }

    /**
     * Loads one tileset resource into the shared cache under the key "layer:descriptor". The query
     * runs only if the key is absent and the layer's resource table exists. A missing row caches
     * nothing, so later calls query again. Errors are logged at debug level and swallowed.
     */
    public void cacheTilesetResource(SQLiteDatabase connection, String layer, String descriptor) throws Exception {
        SQLiteCursor rs = null;
        String key = layer + ":" + descriptor;
        if (!tiles3dResourceMap.containsKey(key) && hasTable(connection, layer + "_tileset_resources")) {
            try {
                // Table name is quoted as an identifier since it cannot be bound
                rs = connection.rawQuery("select data, content_type from \"" + String.valueOf(layer).replace("\"", "\"\"") + "_tileset_resources\" where descriptor = ?", new String[]{descriptor});
                if (rs.moveToNext()) {
                    NativeBinaryData data = new NativeBinaryData(rs.getBlob(0));
                    data.setMimeType(rs.getString(1));
                    tiles3dResourceMap.put(key, data);
                }
            } catch (Exception e) {
                LOG.debug(GeoPackageManager.class, "Unable to retrieve resource. " + descriptor);
            } finally {
                if (rs != null) rs.close();
            }
        }
    }

    /**
     * Returns the cached resource, or queries and caches it. Unlike the caching variant, this does
     * not check that the table exists and lets query errors propagate. A missing row returns null
     * and is not cached.
     */
    public BinaryData getTilesetResource(SQLiteDatabase connection, String layer, String descriptor) throws Exception {
        SQLiteCursor rs = null;
        String key = layer + ":" + descriptor;
        if (!tiles3dResourceMap.containsKey(key)) {
            try {
                // Table name is quoted as an identifier since it cannot be bound
                rs = connection.rawQuery("select data, content_type from \"" + String.valueOf(layer).replace("\"", "\"\"") + "_tileset_resources\" where descriptor = ?", new String[]{descriptor});
                if (rs.moveToNext()) {
                    NativeBinaryData data = new NativeBinaryData(rs.getBlob(0));
                    data.setMimeType(rs.getString(1));
                    tiles3dResourceMap.put(key, data);
                    return data;
                }
            } finally {
                if (rs != null) rs.close();
            }
        } else {
            return tiles3dResourceMap.get(key);
        }
        return null;
    }
}
