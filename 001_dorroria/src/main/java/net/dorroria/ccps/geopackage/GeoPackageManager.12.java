package net.dorroria.ccps.geopackage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.tiles3d.schema.AssetSchema;
import net.dorroria.ccps.geopackage.tiles3d.schema.BoundingVolumeSchema;
import net.dorroria.ccps.geopackage.tiles3d.schema.TileContentSchema;
import net.dorroria.ccps.geopackage.tiles3d.schema.TileSchema;
import net.dorroria.ccps.geopackage.tiles3d.schema.TilesetSchema;
import net.dorroria.ccps.i19139.ISOMetadata;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageManager implements CCPSLoadable {

    /**
     * Each id is the column's 1-based position in the select lists built below. Readers subtract 1
     * to get the 0-based cursor index, so reordering constants or selected columns shifts every
     * read.
     */
    private enum PropertyTable {
        TILESET_ID(1, "tileset_id"),
        NAME(2, "name"),
        MINIMUM(3, "minimum"),
        MAXIMUM(4, "maximum");

        int id;
        String sql;

        PropertyTable(int id, String sql) {
            this.id = id;
            this.sql = sql;
        }
    }

    /**
     * The ids follow the table's column order. The select in getTileSetSchema leaves out is_root,
     * so only root_tile_id needs the extra offset.
     */
    private enum RootTable {
        ID(1, "id"),
        VERSION(2, "version"),
        TILESET_VERSION(3, "tileset_version"),
        GLTF_UP_AXIS(4, "gltf_up_axis"),
        GEOMETRIC_ERROR(5, "geometric_error"),
        IS_ROOT(6, "is_root"),
        ROOT_TILE_ID(7, "root_tile_id");

        int id;
        String sql;

        RootTable(int id, String sql) {
            this.id = id;
            this.sql = sql;
        }
    }

    /**
     * The ids match the order of tilesColumns, which is also the column order of the recursive
     * query, so id - 1 is the cursor index for every tile column.
     */
    private enum TileTable {
        ID(1, "id"),
        PARENT_TILE_ID(2, "parent_tile_id"),
        BOUNDING_VOlUME(3, "bounding_volume"),
        VIEWER_REQUEST_VOLUME(4, "viewer_request_volume"),
        GEOMETRIC_ERROR(5, "geometric_error"),
        REFINE(6, "refine"),
        TRANSFORM(7, "transform"),
        CONTENT_BOUNDING_VOLUME(8, "content_bounding_volume"),
        CONTENT_TILESET_ID(9, "content_tileset_id"),
        CONTENT_DATA(10, "content_data");

        int id;
        String sql;

        TileTable(int id, String sql) {
            this.id = id;
            this.sql = sql;
        }
    }

    protected static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Builds the tileset for one layer from the layer table and its _properties and _tiles tables.
     * "tileset" selects the row flagged is_root = 'Y', and any other value is matched against id.
     * Throws when no row matches; when several match, only the first is used.
     */
    public TilesetSchema getTileSetSchema(SQLiteDatabase c, String layername, String tilesetId) throws Exception {
        TilesetSchema ret = null;
        SQLiteCursor rs = null;

        try {
            ret = new TilesetSchema();

            int id = -1;
            int rootTileId = -1;
            String version = null;
            String tilesetVersion = null;
            Double geometricError = null;
            AssetSchema.GltfUpAxis upAxis = null;
            String sql = "select " + RootTable.ID.sql + ", " + RootTable.VERSION.sql + ", "
                    + RootTable.TILESET_VERSION.sql + ", " + RootTable.GLTF_UP_AXIS.sql + ", "
                    + RootTable.GEOMETRIC_ERROR.sql + ", " + RootTable.ROOT_TILE_ID.sql + " from " + quoteIdentifier(layername);

            if (tilesetId.equals("tileset")) {
                // the top level tileset is the one flagged as root
                sql = sql.concat(" where " + RootTable.IS_ROOT.sql + " = 'Y'");
                rs = c.rawQuery(sql, null);
            } else {
                // any other tileset is looked up by its id
                sql = sql.concat(" where " + RootTable.ID.sql + " = ?");
                rs = c.rawQuery(sql, new String[]{tilesetId});
            }

            if (rs.moveToNext()) {
                id = rs.getInt(RootTable.ID.id - 1);
                // is_root is not selected, so root_tile_id sits one column earlier
                rootTileId = rs.getInt(RootTable.ROOT_TILE_ID.id - 2);
                geometricError = rs.getDouble(RootTable.GEOMETRIC_ERROR.id - 1);

                String upAxisTmp = rs.getString(RootTable.GLTF_UP_AXIS.id - 1);
                upAxis = AssetSchema.GltfUpAxis.fromValue(upAxisTmp);

                // get asset details
                version = rs.getString(RootTable.VERSION.id - 1);
                tilesetVersion = rs.getString(RootTable.TILESET_VERSION.id - 1);

            } else {
                // invalid tileset specified
                throw new Exception("Invalid tileset specified");
            }
            rs.close();

            // get properties, if any
            sql = "select " + PropertyTable.NAME.sql + ", " + PropertyTable.MINIMUM.sql + ", "
                    + PropertyTable.MAXIMUM.sql + " from " + quoteIdentifier(layername + "_properties") + " where "
                    + PropertyTable.TILESET_ID.sql + " = " + id;
            // id is an int read from the database, so concatenating it cannot change the
            // statement. It must still hold the tileset id here, because the tile loop below
            // reuses the variable.
            rs = c.rawQuery(sql, null);

            // Stays null, not an empty map, when the tileset has no property rows.
            HashMap<Object, HashMap<Object, Object>> properties = null;

            while (rs.moveToNext()) {
                if (properties == null) {
                    properties = new HashMap<Object, HashMap<Object, Object>>();
                }
                HashMap<Object, Object> values = new HashMap<Object, Object>();

                // tileset_id is not selected, so the offsets are id - 2: name 0, minimum 1,
                // maximum 2.
                values.put(PropertyTable.MINIMUM.sql, rs.getDouble(PropertyTable.MINIMUM.id - 2));
                values.put(PropertyTable.MAXIMUM.sql, rs.getDouble(PropertyTable.MAXIMUM.id - 2));

                // A repeated name replaces the earlier entry.
                properties.put(rs.getString(PropertyTable.NAME.id - 2), values);
            }
            rs.close();


            // get tile data
            TileSchema rootTile = new TileSchema();

            String tilesColumns = TileTable.ID.sql.concat(", ").concat(TileTable.PARENT_TILE_ID.sql).concat(", ")
                    .concat(TileTable.BOUNDING_VOlUME.sql).concat(", ").concat(TileTable.VIEWER_REQUEST_VOLUME.sql)
                    .concat(", ").concat(TileTable.GEOMETRIC_ERROR.sql).concat(", ")
                    .concat(TileTable.REFINE.sql).concat(", ").concat(TileTable.TRANSFORM.sql).concat(", ")
                    .concat(TileTable.CONTENT_BOUNDING_VOLUME.sql).concat(", ")
                    .concat(TileTable.CONTENT_TILESET_ID.sql).concat(", ").concat(TileTable.CONTENT_DATA.sql);

            // walks the tile tree from the root tile; content_data is only checked for presence
            sql = "with recursive rec (" + tilesColumns + ") as (select " + tilesColumns + " is null from "
                    + quoteIdentifier(layername + "_tiles") + " where " + TileTable.ID.sql + " = " + rootTileId
                    + " union all select t." + TileTable.ID.sql + ", t." + TileTable.PARENT_TILE_ID.sql
                    + ", t." + TileTable.BOUNDING_VOlUME.sql + ", t." + TileTable.VIEWER_REQUEST_VOLUME.sql
                    + ", t." + TileTable.GEOMETRIC_ERROR.sql + ", t." + TileTable.REFINE.sql
                    + ", t." + TileTable.TRANSFORM.sql + ", t." + TileTable.CONTENT_BOUNDING_VOLUME.sql
                    + ", t." + TileTable.CONTENT_TILESET_ID.sql + ", t." + TileTable.CONTENT_DATA.sql
                    + " is null from " + quoteIdentifier(layername + "_tiles") + " t join rec on (rec." + TileTable.ID.sql
                    + " = t." + TileTable.PARENT_TILE_ID.sql + ")) select * from rec;";

            // The last column of rec is the boolean "content_data is null", so no blob is loaded
            // here. It is 0 when data exists and 1 when it is null. The query starts at
            // root_tile_id and follows parent_tile_id downwards, keeping every row reached.
            rs = c.rawQuery(sql, null);

            HashMap<Integer, TileSchema> tileMap = new HashMap<Integer, TileSchema>();
            HashMap<Integer, Set<Integer>> childMap = new HashMap<Integer, Set<Integer>>();
            int parentId;
            while (rs.moveToNext()) {
                // Overwrites the tileset id, which is no longer needed once the properties query
                // has run.
                id = rs.getInt(TileTable.ID.id - 1);
                parentId = rs.getInt(TileTable.PARENT_TILE_ID.id - 1);
                if (rs.isNull(TileTable.PARENT_TILE_ID.id - 1)) {
                    // if root tile
                    parentId = -1;
                }

                // the rows come as a flat list, so a parent may be read before all of its children;
                // keep track of all the children ids by parent id.
                Set<Integer> tmpSet = null;
                // A repeated id under the same parent collapses into one entry of the set.
                if (childMap.containsKey(parentId)) {
                    tmpSet = childMap.get(parentId);
                } else {
                    tmpSet = new HashSet<Integer>();
                }
                tmpSet.add(id);
                childMap.put(parentId, tmpSet);

                TileSchema tileSchema = new TileSchema();

                // we likely will always have boundingVolume
                BoundingVolumeSchema bvSchema = BoundingVolumeSchema.fromString(rs.getString(TileTable.BOUNDING_VOlUME.id - 1));
                tileSchema.setBoundingVolume(bvSchema);

                // optional tile properties
                String vrvTmp = rs.getString(TileTable.VIEWER_REQUEST_VOLUME.id - 1);
                if (!rs.isNull(TileTable.VIEWER_REQUEST_VOLUME.id - 1)) {
                    bvSchema = BoundingVolumeSchema.fromString(vrvTmp);
                    tileSchema.setViewerRequestVolume(bvSchema);
                }

                tileSchema.setGeometricError(rs.getDouble(TileTable.GEOMETRIC_ERROR.id - 1));

                String refineTmp = rs.getString(TileTable.REFINE.id - 1);
                if (!rs.isNull(TileTable.REFINE.id - 1)) {
                    TileSchema.Refine refine = TileSchema.Refine.fromValue(refineTmp);
                    tileSchema.setRefine(refine);
                }

                String transformTmp = rs.getString(TileTable.TRANSFORM.id - 1);
                if (!rs.isNull(TileTable.TRANSFORM.id - 1)) {
                    List<Double> transform = getDoubleList(transformTmp);
                    if (transform != null) {
                        tileSchema.setTransform(transform);
                    }
                }

                // content url references either a tileset json or a b3dm tile
                TileContentSchema contentSchema = null;
                String contentBvTmp = rs.getString(TileTable.CONTENT_BOUNDING_VOLUME.id - 1);
                if (!rs.isNull(TileTable.CONTENT_BOUNDING_VOLUME.id - 1)) {
                    if (contentSchema == null) {
                        contentSchema = new TileContentSchema();
                    }
                    bvSchema = BoundingVolumeSchema.fromString(contentBvTmp);
                    contentSchema.setBoundingVolume(bvSchema);
                }

                // The value is read before the null check, and only the check decides whether a
                // url is set.
                Integer content_tileset_id = rs.getInt(TileTable.CONTENT_TILESET_ID.id - 1);
                if (!rs.isNull(TileTable.CONTENT_TILESET_ID.id - 1)) {
                    if (contentSchema == null) {
                        contentSchema = new TileContentSchema();
                    }
                    // For example, content_tileset_id 7 gives "7.json".
                    contentSchema.setUrl(content_tileset_id + ".json");
                }

                // 0 means content data is present
                Integer content_data_id = rs.getInt(TileTable.CONTENT_DATA.id - 1);
                // This runs after the tileset url, so a tile with both content_tileset_id and
                // content data ends up with the b3dm url. For example, tile 12 gives
                // "tiles/12.b3dm".
                if (content_data_id == 0) {
                    if (contentSchema == null) {
                        contentSchema = new TileContentSchema();
                    }
                    contentSchema.setUrl("tiles/" + id + ".b3dm");
                }

                // Null when none of the three content columns is set, which leaves the tile
                // without content.
                tileSchema.setContent(contentSchema);

                // finished init tile schema, map it
                tileMap.put(id, tileSchema);
            }

            // now we finished loading all the tiles from the table, its time to assign them to their respective parents.
            // special handling for root tile which is parent -1
            Set<Integer> childSet;
            Set<TileSchema> tileSet;
            TileSchema tile = null;
            // Child sets are unordered. Tiles that are no one's parent never get setChildren
            // called. Only the first id under -1 becomes the root; if no row had a null parent,
            // rootTile stays the empty TileSchema created above.
            for (Integer key : childMap.keySet()) {
                childSet = childMap.get(key);
                tileSet = new HashSet<TileSchema>();
                tile = null;
                if (key == -1) {
                    // toArray returns Object, but the element is the Integer id, so the map lookup
                    // still matches.
                    tile = tileMap.get(childMap.get(key).toArray()[0]);
                    rootTile = tile;
                } else {
                    tile = tileMap.get(key);
                    for (Integer cKey : childSet) {
                        tileSet.add(tileMap.get(cKey));
                    }
                    tile.setChildren(tileSet);
                }
            }


            AssetSchema asset = new AssetSchema();
            asset.setGltfUpAxis(upAxis);
            asset.setTilesetVersion(tilesetVersion);
            asset.setVersion(version);

            ret.setAsset(asset);
            ret.setProperties(properties);
            ret.setGeometricError(geometricError);
            ret.setRoot(rootTile);

        } finally {
            // Closes the tile cursor, or whichever cursor was open when an exception left the
            // block. Earlier cursors are closed explicitly before rs is reassigned.
            if (rs != null) {
                rs.close();
            }

        }
        return ret;
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so my"layer becomes
     * "my""layer" and is always read as an identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Parses "[a, b, ...]" into doubles. Null input gives null. Entries that fail to parse are
     * logged and dropped, so the list can be shorter than the source, and "[]" gives an empty
     * list. Double.valueOf ignores surrounding whitespace, so "[1, 0.5]" yields [1.0, 0.5].
     */
    private List<Double> getDoubleList(String transformTmp) {

        if (transformTmp != null) {
            List<Double> transform = new ArrayList<Double>();
            transformTmp = transformTmp.replace("[", "");
            transformTmp = transformTmp.replace("]", "");
            for (String str : transformTmp.split(",")) {
                try {
                    transform.add(Double.valueOf(str));
                } catch (NumberFormatException e) {
                    LOG.error(GeoPackageManager.class, e.getMessage(), e);
                    // try next
                }
            }
            return transform;
        } else {
            return null;
        }
    }

    /**
     * Returns the raw content_data for one tile id. Returns null when the row is missing, the blob
     * is null, or the query fails; the failure is logged.
     */
    public byte[] getTileContent(SQLiteDatabase c, String layerName, String identity) {
        byte[] ret = null;
        SQLiteCursor rs = null;
        try {
            String sql = "select " + TileTable.CONTENT_DATA.sql + " from " + quoteIdentifier(layerName + "_tiles") + " where "
                    + TileTable.ID.sql + " = ?";

            rs = c.rawQuery(sql, new String[]{identity});

            if (rs.moveToNext()) {
                byte[] ba = rs.getBlob(0);
                if (!rs.isNull(0)) {
                    ret = ba;
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "SQL Exception - Failed to retrieve content data", e);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return ret;
    }

    public boolean isWriteable(File geoPackageFile) {
        // try-with-resources closes the connection, and a failure to open it reports false.
        try (SQLiteDatabase connection = getSQLiteDatabase(geoPackageFile)) {
            return connection.isReadOnly() == false;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class,
                    "SQL Exception - Unable to get connection for the file : " + geoPackageFile.getAbsolutePath(), e);
        }
        return false;
    }

    public boolean supports3DRendering() {
        return PropertyManager.booleanValueForKey("SUPPORTS_3D_RENDERING");
    }

    @ScriptCallable
    public List<ISOMetadata> getAllGeoPackageISOMetadata() {
        List<ISOMetadata> ret = new ArrayList<ISOMetadata>();
        for (GeoPackage gpkg : getAvailableGeoPackages()) {
            String data = getGeoPackageISOMetadata(gpkg.getGeoPackageFile().getAbsolutePath());
            // An empty string is how getGeoPackageISOMetadata reports that there is no record, so
            // such packages are skipped.
            if (!data.equals("")) {
                ISOMetadata iso = new ISOMetadata(gpkg.getName(), gpkg.getDescription(), data);
                ret.add(iso);
            }
        }
        return ret;
    }

    /**
     * Get an ISO metadata record for the given GeoPackage
     *
     * @param gpkgIdentifier The identifier of the GeoPackage in question
     * @return The ISO metadata or an empty string
     */
    public String getGeoPackageISOMetadata(String gpkgIdentifier) {
        // Stays "" for an unknown package, a missing gpkg_metadata table, no matching row, or an
        // SQL failure.
        String ret = "";
        GeoPackage gpkg = getGeoPackage(gpkgIdentifier);
        if (gpkg == null) {
            return ret;
        }
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;
        try {
            db = getSQLiteDatabase(gpkg.getGeoPackageFile());
            if (!hasTable(db, "gpkg_metadata")) {
                return ret;
            }
            // Only the first row with the gmd namespace and XML mime type is used.
            cursor = db.rawQuery("SELECT metadata FROM gpkg_metadata WHERE md_standard_uri = ? AND mime_type = ?",
                    new String[]{"http://www.isotc211.org/2005/gmd", "application/xml"});
            if (cursor.moveToNext()) {
                ret = cursor.getString(0);
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to retrieve ISO metadata from '" + gpkg.getName() + "'", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // Also runs on the early return above, so the database is closed whenever it was
            // opened.
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }
}
