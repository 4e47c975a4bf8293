package net.dorroria.ccps.geopackage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.pool.SQLiteDatabasePool;
import net.dorroria.ccps.db.pool.SQLiteSingleConnectionDatabasePool;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.layers.HasGeoPackageLayer;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotation;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationDao;
import net.dorroria.ccps.geopackage.sa.SemanticAnnotationReference;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleReference;
import net.dorroria.ccps.geopackage.style.GeoPackageSymbol;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileField;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileLayer;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionManager;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.map3d.context.Context;

public class GeoPackageManager implements CCPSLoadable
{
    protected final static Logger LOG = LoggerFactory.getLogger();
    /**
     * This pool is shared by every instance. deleteGeoPackage releases its connections by absolute
     * file path.
     */
    public static SQLiteDatabasePool DB_POOL = new SQLiteSingleConnectionDatabasePool();
    protected final List<GeoPackage> allGeoPackages;
    protected final List<GeoPackage> allDisconnectedGeoPackages;
    /**
     * Keyed by each overlay's unique identifier. deleteGeoPackage removes the entries for every
     * layer of a deleted package.
     */
    private final Map<String, ManageableOverlay> identifierToOverlayMap;

    /**
     * All four layer queries return id, table_name, name, description and the two zoom columns at
     * positions 0 to 5. Position 6 is attributes_table_name and position 7 is stylable_layer_set,
     * so the readers below rely on this column order.
     */
    protected final static String QUERY_VECTOR_TILE_LAYER_TABLE_V1 = "SELECT id, table_name, name, description, minzoom, maxzoom FROM gpkgext_vt_layers where table_name = ?";
    protected final static String QUERY_VECTOR_TILE_LAYER_TABLE_V0 = "SELECT id, table_name, name, description, min_zoom, max_zoom, attributes_table_name FROM gpkgext_vt_layers where table_name = ?";
    protected final static String QUERY_VECTOR_TILE_LAYER_TABLE = "SELECT id, table_name, name, description, minzoom, maxzoom, attributes_table_name FROM gpkgext_vt_layers where table_name = ?";
    protected final static String QUERY_VECTOR_TILE_LAYER_TABLE_WITH_STYLE = "SELECT id, table_name, name, description, minzoom, maxzoom, attributes_table_name, stylable_layer_set FROM gpkgext_vt_layers where table_name = ?";

    /**
     * Returns an empty or partial list when the query fails, because errors are only logged.
     */
    private List<VectorTileField> getVectorTileFields(SQLiteDatabase gpDatabase, VectorTileLayer layer)
    {
        List<VectorTileField> fields = new ArrayList<VectorTileField>();
        SQLiteCursor cursor = null;
        try
        {
            // The WHERE clause filters on vtl columns, so field rows with no matching layer row
            // are dropped.
            cursor = gpDatabase.rawQuery("SELECT vtl.table_name, vtf.name, vtf.type, vtl.name FROM gpkgext_vt_fields vtf LEFT JOIN gpkgext_vt_layers  vtl ON vtf.layer_id = vtl.id WHERE vtl.table_name = ? and vtl.name = ?",
                    new String[] { layer.getTableName(), layer.getName() });
            while (cursor.moveToNext())
            {
                String tableName = cursor.getString(0);
                String name = cursor.getString(1);
                String type = cursor.getString(2);
                String layerName = cursor.getString(3);
                VectorTileField field = new VectorTileField(layerName, tableName, name, type);
                fields.add(field);
            }
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Vector Tile Fields): ", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return fields;
    }

    private List<VectorTileLayer> getVectorTileLayers(SQLiteDatabase gpDatabase, GeoPackageTileLayer geoPackageLayer)
    {
        List<VectorTileLayer> layers = new ArrayList<VectorTileLayer>();
        SQLiteCursor cursor = null;
        try
        {
            // The vector tile tables are optional. Without gpkgext_vt_layers an empty list is
            // returned and nothing else is queried.
            boolean hasVectorTable = hasTable(gpDatabase, "gpkgext_vt_layers");
            if (hasVectorTable)
            {
                // The schema is probed once per call so that each query names only columns that
                // exist in this file.
                boolean hasStyleSets = hasTableColumn(gpDatabase, "gpkgext_vt_layers", "stylable_layer_set");
                boolean hasStyleReferences = hasTable(gpDatabase, "gpkgext_stylesheet_references");
                boolean hasSemanticAnnotations = hasTable(gpDatabase, "gpkgext_semantic_annotations");
                boolean hasAttributes = hasTableColumn(gpDatabase, "gpkgext_vt_layers", "attributes_table_name");
                boolean hasZoomV0 = hasTableColumn(gpDatabase, "gpkgext_vt_layers", "min_zoom");

                // With stylable_layer_set present, the style query is used. Otherwise
                // attributes_table_name picks the v0 query (min_zoom/max_zoom) or the
                // minzoom/maxzoom query. Without either column, the six-column v1 query is used.
                cursor = gpDatabase.rawQuery(hasStyleSets ? QUERY_VECTOR_TILE_LAYER_TABLE_WITH_STYLE : hasAttributes ? hasZoomV0 ? QUERY_VECTOR_TILE_LAYER_TABLE_V0 : QUERY_VECTOR_TILE_LAYER_TABLE : QUERY_VECTOR_TILE_LAYER_TABLE_V1,
                        new String[] { geoPackageLayer.getTableName() });
                while (cursor.moveToNext())
                {
                    Integer id = cursor.getInt(0);
                    String tableName = cursor.getString(1);
                    String name = cursor.getString(2);
                    VectorTileLayer layer = new VectorTileLayer(tableName, name);
                    layer.setId(id);
                    if (!cursor.isNull(3))
                    {
                        layer.setDescription(cursor.getString(3));
                    }
                    if (!cursor.isNull(4))
                    {
                        layer.setMinZoom(cursor.getInt(4));
                    }
                    if (!cursor.isNull(5))
                    {
                        layer.setMaxZoom(cursor.getInt(5));
                    }
                    // The v1 query has no column 6, so the hasAttributes check must come before
                    // reading it.
                    if (hasAttributes && !cursor.isNull(6))
                    {
                        layer.setAttributeTableName(cursor.getString(6));
                    }

                    if (hasStyleSets && !cursor.isNull(7))
                    {
                        layer.setStyleSetID(cursor.getString(7));

                    }

                    layers.add(layer);
                }

                // Stylesheet references are set first. The semantic annotation pass below can
                // replace them through addStyleReferences.
                if (hasStyleReferences)
                {
                    for (VectorTileLayer layer : layers)
                    {
                        layer.setReferences(SemanticAnnotationDao.getReferences(layer, gpDatabase));
                    }
                }

                if (hasSemanticAnnotations)
                {
                    String styleMappingTable = getMappingTable(gpDatabase, "gpkgext_stylesheets", "gpkgext_semantic_annotations");
                    String layerMappingTable = getMappingTable(gpDatabase, "gpkgext_vt_layers", "gpkgext_semantic_annotations");

                    for (VectorTileLayer layer : layers)
                    {
                        // When gpkgext_relations gives no mapping tables, annotations are found
                        // through the layer's id reference. If there are none, the first
                        // annotation of type stylable_layer_set is used instead.
                        if (styleMappingTable == null && layerMappingTable == null)
                        {
                            List<Integer> sars = SemanticAnnotationDao.getSemanticAnnotationReferences(new SemanticAnnotationReference("gpkgext_vt_layers", "id", layer.getId() + ""), gpDatabase);
                            if (sars == null || sars.isEmpty())
                            {
                                SemanticAnnotation sa = SemanticAnnotationDao.getSemanticAnnotationByType("stylable_layer_set", gpDatabase);
                                addStyleReferences(layer, sa, gpDatabase);
                            }
                            else
                            {
                                for (Integer sar : sars)
                                {
                                    SemanticAnnotation sa = SemanticAnnotationDao.getSemanticAnnotation(sar, gpDatabase);
                                    addStyleReferences(layer, sa, gpDatabase);
                                }
                            }
                        }
                        else
                        {
                            layer.setSemanticAnnotations(SemanticAnnotationDao.getSemanticAnnotationStyles(layer.getId().toString(), gpDatabase, styleMappingTable, layerMappingTable, layer.getTableName()));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a non-numeric style reference id, is logged and the layers
            // collected so far are returned.
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Vector Tile Layer): ", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return layers;
    }

    /**
     * Replaces the layer's references only when the annotation has one of the three accepted types
     * and at least one style reference value exists.
     */
    private void addStyleReferences(VectorTileLayer layer, SemanticAnnotation sa, SQLiteDatabase gpDatabase)
    {
        if (sa != null && (sa.getType().equals("StylableLayerSet") || sa.getType().equals("stylable_layer_set") || sa.getType().equals("GeoDataClass")))
        {
            List<String> styleSars = SemanticAnnotationDao.getSemanticReferenceValues(new SemanticAnnotationReference("gpkgext_styles", "id", sa.getId()), gpDatabase);
            if (styleSars != null && !styleSars.isEmpty())
            {
                List<GeoPackageStyleReference> references = new ArrayList<>();
                for (String styleSar : styleSars)
                {
                    // Throws NumberFormatException for a non-numeric value. The caller's catch
                    // then ends the whole layer load.
                    int id = Integer.valueOf(styleSar);
                    // The same id is passed as both constructor arguments.
                    GeoPackageStyleReference styleReference = new GeoPackageStyleReference(id, id);
                    references.add(styleReference);
                }
                layer.setReferences(references);
            }
        }
    }

    /**
     * Returns null when there is no gpkgext_relations table, no matching row, or a SQL error. Only
     * the first matching row is used.
     */
    public String getMappingTable(SQLiteDatabase gpDatabase, String baseTable, String relatedTable)
    {
        SQLiteCursor cursor = null;
        try
        {
            boolean hasRelations = hasTable(gpDatabase, "gpkgext_relations");
            if (!hasRelations)
            {
                return null;
            }
            cursor = gpDatabase.rawQuery("SELECT mapping_table_name FROM gpkgext_relations WHERE base_table_name = ? and related_table_name = ?", new String[] { baseTable, relatedTable });
            if (!cursor.moveToNext())
            {
                return null;
            }

            return cursor.getString(0);
        }
        catch (SQLException e)
        {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Returns null for a null id, a missing gpkgext_symbols table, no match or any error. Columns
     * that are NULL are left unset on the symbol.
     */
    public GeoPackageSymbol getGeoPackageSymbol(SQLiteDatabase gpDatabase, String symbolId)
    {
        SQLiteCursor cursor = null;
        try
        {
            if (symbolId == null || !hasTable(gpDatabase, "gpkgext_symbols"))
            {
                return null;
            }
            cursor = gpDatabase.rawQuery("SELECT id, symbol_id, content_type, symbol, title, description FROM gpkgext_symbols WHERE symbol_id = ?", new String[] { symbolId });
            if (!cursor.moveToNext())
            {
                return null;
            }

            GeoPackageSymbol symbol = new GeoPackageSymbol(cursor.getInt(0));
            if (!cursor.isNull(1))
            {
                symbol.setSymbolId(cursor.getString(1));
            }
            if (!cursor.isNull(2))
            {
                symbol.setContentType(cursor.getString(2));
            }
            if (!cursor.isNull(3))
            {
                symbol.setSymbol(cursor.getBlob(3));
            }
            if (!cursor.isNull(4))
            {
                symbol.setTitle(cursor.getString(4));
            }
            if (!cursor.isNull(5))
            {
                symbol.setDescription(cursor.getString(5));
            }
            return symbol;
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage Symbol with id : " + symbolId, e);
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

    }

    /*
     * Pull tile-matrix set info from the specified geopackage file.
     */
    public TileMatrixSet getTileMatrixSet(GeoPackageLayer geoPackageLayer)
    {
        // This overload opens its own database and closes it afterwards, whether the query
        // succeeds or fails.
        SQLiteDatabase db = null;
        try
        {
            db = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
            return getTileMatrixSet(db, geoPackageLayer);
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Tile Matrix Tables): ", e);
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }
        return null;
    }

    public TileMatrixSet getTileMatrixSet(SQLiteDatabase gpDatabase, GeoPackageLayer geoPackageLayer)
    {
        TileMatrixSet tileMatrixSet = null;
        // If no gpkg_tile_matrix_set row exists, bounds is null. The dereferences below then
        // throw, and the catch logs the error and returns null.
        Envelope bounds = getTileMatrixSetBounds(gpDatabase, geoPackageLayer);
        Double metersPerUnit = getMetersPerUnit(bounds == null ? null : bounds.getSrs());
        SQLiteCursor tileMatrixCursor = null;
        try
        {
            // The ascending order puts matrices in the list from the lowest zoom level upward.
            tileMatrixCursor =
                    gpDatabase.rawQuery("SELECT zoom_level, matrix_width, matrix_height, tile_width, tile_height, pixel_x_size, pixel_y_size" + " FROM gpkg_tile_matrix" + " WHERE table_name = ?" + " ORDER BY zoom_level ASC",
                            new String[]
                {
                        geoPackageLayer.getTableName()
                });
            List<TileMatrixSet.TileMatrix> tileMatrices = new LinkedList<TileMatrixSet.TileMatrix>();
            while (tileMatrixCursor.moveToNext())
            {
                // The zoom level becomes the matrix identifier, for example 5 becomes "5".
                String ident = Integer.toString(tileMatrixCursor.getInt(0));
                int matrixWidth = tileMatrixCursor.getInt(1);
                int matrixHeight = tileMatrixCursor.getInt(2);
                int tileWidth = tileMatrixCursor.getInt(3);
                int tileHeight = tileMatrixCursor.getInt(4);
                double pixelXSize = tileMatrixCursor.getDouble(5);
                double pixelYSize = tileMatrixCursor.getDouble(6);
                // This gives the scale denominator for a 0.28 mm rendering pixel. For example, a
                // pixel of 1 metre gives 1 / 0.00028 ≈ 3571.4, and 0.0001 degrees gives 0.0001 ×
                // 111319.49 / 0.00028 ≈ 39757. Note that maxY is passed before minX and
                // matrixHeight before matrixWidth.
                tileMatrices.add(new TileMatrixSet.TileMatrix(ident, pixelXSize * metersPerUnit / 0.00028, pixelYSize * metersPerUnit / 0.00028, metersPerUnit, bounds.getMaxY(), bounds.getMinX(),
                        tileWidth, tileHeight, matrixHeight, matrixWidth));
            }
            tileMatrixSet = new TileMatrixSet(geoPackageLayer.getIdentifier(), bounds.getSrs().toString(), metersPerUnit.doubleValue(), tileMatrices);
            tileMatrixSet.setBounds(bounds);
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Tile Matrix Tables): ", e);
        }
        finally
        {
            if (tileMatrixCursor != null)
            {
                tileMatrixCursor.close();
            }
        }
        return tileMatrixSet;
    }

    private Envelope getTileMatrixSetBounds(SQLiteDatabase gpDatabase, GeoPackageLayer geoPackageLayer)
    {
        Envelope bounds = null;
        SQLiteCursor tileMatrixSetCursor = null;
        try
        {
            tileMatrixSetCursor =
                    gpDatabase.rawQuery("SELECT srs_id, min_x, min_y, max_x, max_y" + " FROM gpkg_tile_matrix_set" + " WHERE table_name = ?", new String[]
                    {
                            geoPackageLayer.getTableName()
                    });

            if (tileMatrixSetCursor.moveToNext())
            {
                Integer srsId = tileMatrixSetCursor.getInt(0);
                Double minX = tileMatrixSetCursor.getDouble(1);
                Double minY = tileMatrixSetCursor.getDouble(2);
                Double maxX = tileMatrixSetCursor.getDouble(3);
                Double maxY = tileMatrixSetCursor.getDouble(4);
                // The numeric srs_id is turned into its string form, for example 4326 becomes
                // "4326".
                SRS srs = SRS.valueOf(Integer.toString(srsId));
                Point ll = new Point(srs, minX.doubleValue(), minY.doubleValue());
                Point ur = new Point(srs, maxX.doubleValue(), maxY.doubleValue());
                bounds = new Envelope(srs, ll, ur);
            }
        }
        catch (Exception e)
        {
            LOG.error(GeoPackageManager.class, "Failed to query tile matrix set bounds: " + geoPackageLayer.getTableName(), e);
        }
        finally
        {
            if (tileMatrixSetCursor != null)
            {
                tileMatrixSetCursor.close();
            }
        }
        return bounds;
    }

    private double getMetersPerUnit(SRS srs)
    {
        String supportedCrs = srs == null ? null : srs.toString();
        // Degree-based systems use the metres in one degree of longitude at the equator, 2π ×
        // 6378137 / 360 ≈ 111319.49. Every other system is taken as already in metres.
        return ProjectionManager.isGeodeticSRS(supportedCrs) || "urn:ogc:def:crs:OGC:1.3:CRS84".equals(supportedCrs) ? 111319.49079327355 : 1;
    }

    // ////////////////////////////////////////////
    // Layer Management
    // ////////////////////////////////////////////
    @ScriptCallable
    public boolean hasAvailableLayers()
    {
        // This counts loaded packages, not layers, so a package with no layers still counts.
        return allGeoPackages != null && allGeoPackages.size() > 0;
    }

    @ScriptCallable
    public List<GeoPackage> getAvailableGeoPackages()
    {
        return allGeoPackages;
    }

    @ScriptCallable
    public List<GeoPackage> getKnownGeoPackages()
    {
        // The stored paths are compared as exact strings with each package's absolute path.
        List<String> globalFileNames = getListOfKnownGeoPackageFiles();
        List<GeoPackage> globalGeoPackages = new LinkedList<GeoPackage>();
        for (GeoPackage g : allGeoPackages)
        {
            if (globalFileNames.contains(g.getGeoPackageFile().getAbsolutePath()))
            {
                globalGeoPackages.add(g);
            }
        }
        return globalGeoPackages;
    }

    @ScriptCallable
    public List<GeoPackage> getDisconnectedGeoPackages()
    {
        return allDisconnectedGeoPackages;
    }

    @ScriptCallable
    public List<String> getListOfKnownGeoPackageFiles()
    {
        return SQL.selectColumnStrings("SELECT filepath FROM user.knownGeoPackages");
    }

    @ScriptCallable
    public boolean deleteGeoPackage(GeoPackage geoPackage)
    {
        boolean deleted = false;
        // Elevation providers are removed only when the 3D context is initialized and the group
        // supports 3D.
        if (Context.getInstance().isInitialized() && geoPackage != null && geoPackage.getGeoPackageGroup() != null && geoPackage.getGeoPackageGroup().supports3D())
        {
            Context.getInstance().removeElevationProviders(geoPackage.getGeoPackageGroup().getElevationProviderLayers());
        }
        if (geoPackage != null && geoPackage.getGeoPackageFile() != null)
        {
            String filePath = geoPackage.getGeoPackageFile().getAbsolutePath();
            SQL.execute("DELETE FROM user.knownGeoPackages WHERE filepath=?", new Object[] { filePath });

            for (GeoPackageLayer layer : geoPackage.getLayers())
            {
                identifierToOverlayMap.remove(layer.getOverlay().getUniqueIdentifier());
            }

            // Disconnected packages are only dropped from their list. Pooled connections are
            // released only for connected packages.
            if (allDisconnectedGeoPackages.contains(geoPackage))
            {
                allDisconnectedGeoPackages.remove(geoPackage);
            }
            else
            {
                allGeoPackages.remove(geoPackage);
                List<String> pathsToClose = new LinkedList<String>();
                // A directory package may hold several database files, so each file's pooled
                // connection is released.
                if (geoPackage.getGeoPackageFile().isDirectory())
                {
                    File[] files = geoPackage.getGeoPackageFile().listFiles();
                    for (File file : files)
                    {
                        pathsToClose.add(file.getAbsolutePath());
                    }
                }
                else
                {
                    pathsToClose.add(filePath);
                }
                for (String pathToClose : pathsToClose)
                {
                    DB_POOL.releasePooledDatabase(pathToClose);
                }
            }

            // The file is deleted from disk only when it lies under the application files
            // directory. Otherwise it is only unregistered, and false is returned.
            File dir = EnvironmentFactory.getFilesDirectory();
            if (dir != null && filePath.startsWith(dir.getAbsolutePath()))
            {
                deleted = geoPackage.getGeoPackageFile().delete();
            }
        }
        return deleted;
    }

    @ScriptCallable
    public List<GeoPackageLayer> getAvailableGeoPackageLayers()
    {
        List<GeoPackageLayer> allLayers = new LinkedList<GeoPackageLayer>();
        for (GeoPackage geoPackage : allGeoPackages)
        {
            if (geoPackage != null && geoPackage.getLayers() != null)
            {
                allLayers.addAll(geoPackage.getLayers());
            }
        }
        return allLayers;
    }

    @ScriptCallable
    public void disableGroup(GeoPackageLayer layerOfGroup, String pfId)
    {
        for (GeoPackage geoPackage : allGeoPackages)
        {
            for (GeoPackageLayer layer : geoPackage.getLayers())
            {
                if (layer.getIdentifier().equals(layerOfGroup.getIdentifier()))
                {
                    SQL.execute("update user.service_layers set enabled = 0 where portfolio_id = ? and service_endpoint = ? and layer_name = ?", new String[] { pfId, geoPackage.getGeoPackageGroup().getServiceEndpoint(),
                            geoPackage.getGeoPackageGroup().getUniqueIdentifier() });
                    geoPackage.getGeoPackageGroup().setEnabled(false);
                }
            }
        }
    }

    @ScriptCallable
    public ManageableOverlay getOverlay(String serviceEndpoint, String identifier)
    {
        // Only the "GEOPACKAGE" endpoint is served. Any other endpoint, or an unknown identifier,
        // gives null.
        if (serviceEndpoint.equals("GEOPACKAGE") && identifierToOverlayMap.get(identifier) != null)
        {
            return identifierToOverlayMap.get(identifier);
        }

        return null;
    }

    @ScriptCallable
    public String getFilePath(String serviceEndpoint, String identifier)
    {
        if (serviceEndpoint.equals("GEOPACKAGE") && identifierToOverlayMap.get(identifier) != null)
        {
            ManageableOverlay overlay = identifierToOverlayMap.get(identifier);
            // A path is returned only for overlays that expose a GeoPackage layer.
            if (overlay instanceof HasGeoPackageLayer)
            {
                return ((HasGeoPackageLayer)overlay).getGeoPackageLayer().getGeoPackageFile().getAbsolutePath();
            }
        }

        return null;
    }

    @ScriptCallable
    public List<ManageableOverlay> getOverlays(String filepath)
    {
        List<ManageableOverlay> overlays = null;
        if (filepath != null)
        {
            filepath = filepath.replace("file:///", "/");
            File fileIn = new File(filepath);
            // Returns null when the path is null or the file is missing. Returns an empty list
            // when the file exists but belongs to no loaded package.
            if (fileIn.exists())
            {
                overlays = new LinkedList<ManageableOverlay>();
                for (GeoPackage geoPackage : allGeoPackages)
                {
                    // File.equals compares the path as given, not a canonical form. Two spellings
                    // of the same file do not match.
                    if (geoPackage != null && geoPackage.getGeoPackageFile().equals(fileIn))
                    {
                        Collection<GeoPackageLayer> gpLayers = geoPackage.getLayers();
                        for (GeoPackageLayer gpLayer : gpLayers)
                        {
                            overlays.add(gpLayer.getOverlay());
                        }
                    }
                }
            }
        }
        return overlays;
    }

    @ScriptCallable
    public GeoPackageGroup getGeoPackageGroup(String filepath)
    {
        if (filepath != null)
        {
            filepath = filepath.replace("file:///", "/");
            File fileIn = new File(filepath);
            if (fileIn.exists())
            {
                for (GeoPackage geoPackage : allGeoPackages)
                {
                    if (geoPackage != null && geoPackage.getGeoPackageFile().equals(fileIn))
                    {
                        return geoPackage.getGeoPackageGroup();
                    }
                }
            }
        }
        return null;
    }

    public GeoPackage getGeoPackage(String file)
    {
        return getGeoPackage(file, true);
    }

}
