/*
 * Builds and fills the GeoPackage file made from a KML document. createGpkgDatabaseForKml opens or
 * creates the SQLite file and enables SpatiaLite. It then creates the base GeoPackage tables, the
 * kml_features table with its geometry column, spatial index and contents row, the style tables
 * and an attribute dictionary. It returns the open connection for the caller to close.
 * insertFeatures writes features in committed batches, links their styles, copies SchemaData
 * values into columns and widens the extent in gpkg_contents. executeFunction runs SpatiaLite's
 * GeoPackage functions by selecting them.
 */
package net.dorroria.ccps.kml.gpkg;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.db.SQLiteStatement;
import net.dorroria.ccps.geopackage.DatabaseScript;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleDao;
import net.dorroria.ccps.kml.GroundOverlayFeature;
import net.dorroria.ccps.kml.KmlFeature;
import net.dorroria.ccps.kml.PlacemarkFeature;
import net.dorroria.ccps.kml.obj.ExtendedData;
import net.dorroria.ccps.kml.obj.SchemaData;
import net.dorroria.ccps.kml.obj.SimpleData;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.WKTEncoder;

public class KmlGpkgDao {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Expects a fresh file. The create table statements here lack "if not exists", so a file that
     * already holds kml_features makes this throw SQLException. The returned connection belongs to
     * the caller.
     */
    protected static SQLiteDatabase createGpkgDatabaseForKml(File gpkgFile) throws SQLException {
        SQLiteDatabase database = SQLiteDatabaseFactory.openOrCreateDatabase(gpkgFile.getAbsolutePath(), false);
        GeoPackageManager.enableSpatialite(database);
        // The base tables must exist before the geometry column, spatial index and gpkg_contents
        // rows below can be registered.
        executeFunction(database, "gpkgCreateBaseTables()");
        createKmlFeaturesTable(database);
        createStylesTable(database);
        createAttributeDictionary(database);
        return database;
    }

    /**
     * id is an integer primary key and so aliases the rowid. That is what lets insertFeatures read
     * each new id back through last_insert_rowid().
     */
    private static void createKmlFeaturesTable(SQLiteDatabase database) throws SQLException {
        database.execSQL(
                "create table kml_features (" +
                        "\tid integer primary key," +
                        "\ttitle text," +
                        "\tdescription text," +
                        "\ttype text" +
                        ")");
        // The arguments are table, column, geometry type, no Z, no M and SRS 4326, matching the
        // EPSG:4326 geometries that insertFeatures writes.
        executeFunction(database, "gpkgAddGeometryColumn(" +
                "\t'kml_features', 'geom', 'GEOMETRY', 0, 0, 4326)");
        // The map reads a layer without extended contents through its R-tree.
        executeFunction(database, "gpkgAddSpatialIndex('kml_features', 'geom')");
        // The extent starts inverted (min 180/90, max -180/-90), so the first min()/max() update
        // in insertFeatures replaces it with the data's bounds, e.g. min(180, -52.7) = -52.7.
        // SpatiaLite 5's gpkgAddGeometryColumn already adds a bare row; this one replaces it.
        database.execSQL("delete from gpkg_contents where table_name = ?", new Object[] { "kml_features" });
        database.execSQL(
                "insert into gpkg_contents (" +
                        "\ttable_name, data_type, identifier, last_change, " +
                        "\tmin_x, min_y, max_x, max_y, srs_id) values (" +
                        "\t'kml_features', 'features', 'KmlFeatures', " +
                        "\tstrftime('%Y-%m-%dT%H:%M:%fZ', 'now'), 180, 90, -180, -90, 4326)");
    }

    private static void createStylesTable(SQLiteDatabase database) throws SQLException {
        // The script's table name is filled in from the "tableName" entry. If the script fails,
        // the error is only logged and creation goes on, so the link table below is still made.
        DatabaseScript dbScript = new DatabaseScript("scripts/create_style_tables.sql");
        Map<String, String> subs = new HashMap<>();
        subs.put("tableName", "kml_features");
        try {
            dbScript.executeScript(database, subs);
        } catch (SQLException e) {
            LOG.error(KmlGpkgDao.class, "Failed to create kml feature styles", e);
        }

        // Holds at most one row per feature and style rule pair. Rows are declared to cascade when
        // their feature is deleted.
        database.execSQL(
                "create table kml_features_style_links (" +
                        "\tfeature_id integer not null," +
                        "\trule_id integer not null," +
                        "\tconstraint kml_feature_styling_pk unique (feature_id, rule_id)," +
                        "\tconstraint kml_feature_styling_fk foreign key (feature_id) " +
                        "\t\treferences kml_features (id) on delete cascade" +
                        ")");
    }

    /**
     * Creates an empty dictionary of attributes and their coded values. Nothing in these files
     * writes to it.
     */
    private static void createAttributeDictionary(SQLiteDatabase database) throws SQLException {
        database.execSQL(
                "create table global_attribs (" +
                        "\tid integer primary key," +
                        "\tattrib text not null," +
                        "\tdescr text" +
                        ")");
        database.execSQL(
                "create table global_attrib_values (" +
                        "\tid integer primary key," +
                        "\tattrib_id integer not null," +
                        "\tcode text not null," +
                        "\tlabel text," +
                        "\tconstraint global_attrib_values_fk01 foreign key (attrib_id) " +
                        "\t\treferences global_attribs (id) on delete cascade" +
                        ")");
    }

    /**
     * Writes one SchemaData's values into columns of the row whose id is given. Two entries "a"
     * and "b" give: update t set "a" =  ? , "b" =  ?  where id = ?. Values bind to 1..n and the id
     * to n+1. The named columns must already exist in the table, or compiling the statement
     * throws.
     */
    private static void addAttributeValues(SQLiteDatabase database, String tableName, String id, List<SimpleData> simpleDatas) throws SQLException {

        SQLiteStatement stmt = null;
        try {
            int pos = 0;
            StringBuilder columns = new StringBuilder();
            for (SimpleData simpleData : simpleDatas) {
                // Column names come from the KML file, so quote them as identifiers
                columns.append('"').append(String.valueOf(simpleData.getName()).replace("\"", "\"\"")).append('"');
                columns.append(" = ");
                columns.append(" ? ");
                // The comma goes only between entries, so the last assignment is followed directly
                // by the where clause.
                if (pos < simpleDatas.size() - 1) {
                    columns.append(", ");
                }
                pos++;
            }

            stmt = database.compileStatement("update " + tableName + " set " + columns.toString() + " where id = ?");
            pos = 1;
            for (SimpleData simpleData : simpleDatas) {
                stmt.bindString(pos, simpleData.getValue());
                pos++;
            }

            stmt.bindString(pos, id);
            stmt.executeInsert();
            stmt.clearBindings();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * tableName must have title, description, type and geom columns plus a tableName_style_links
     * table. srs supplies the SRID for parsing the WKT. isGlobal decides whether styles are stored
     * under "global" or under the table name.
     */
    public static void insertFeatures(SQLiteDatabase database, String tableName, SRS srs, List<KmlFeature> features, boolean isGlobal) throws SQLException {

        // The transaction begins before the try, so the finally always ends it. An exception skips
        // setTransactionSuccessful and rolls back only the open batch. Batches already committed
        // every 5000 features stay written.
        database.beginTransaction();

        SQLiteStatement stmt = null;
        SQLiteStatement styleLinkStmt = null;
        try {
            // Collects the extent of every feature passed in this call, styled or not.
            Envelope bounds = new Envelope(srs);
            // Style ids already written in this call, so each style is inserted at most once per
            // call however many features share it.
            Set<Long> insertedStyles = new HashSet<>();
            // The WKT is parsed with ST_GeomFromText under the SRS id and converted to GeoPackage
            // binary by AsGPB, so geom holds standard GeoPackage geometry blobs.
            stmt = database.compileStatement(
                    new StringBuilder()
                            .append("insert into ")
                            .append(tableName)
                            .append("(title, description, type, geom) ")
                            .append("values (?, ?, ?, AsGPB(ST_GeomFromText(?,")
                            .append(srs.getId()).append(")))").toString()
            );

            styleLinkStmt = database.compileStatement(
                    new StringBuilder()
                            .append("insert into ")
                            .append(tableName)
                            .append("_style_links (feature_id, rule_id) ")
                            .append("values (?, ?)").toString()
            );
            int count = 0;
            for (KmlFeature feature : features) {
                bounds.include(feature.getBufferedGeometry().getGeometry());

                if (feature.getTitle() != null) {
                    stmt.bindString(1, feature.getTitle().toString());
                } else {
                    stmt.bindNull(1);
                }

                if (feature.getDescription() != null) {
                    stmt.bindString(2, feature.getDescription().toString());
                } else {
                    stmt.bindNull(2);
                }

                // The type column separates placemarks from ground overlays. "GroundOverlay" rows
                // are the ones the overlay asks to render as geo images.
                if (feature instanceof PlacemarkFeature) {
                    stmt.bindString(3, "Placemark");
                } else if (feature instanceof GroundOverlayFeature) {
                    stmt.bindString(3, "GroundOverlay");
                } else {
                    stmt.bindString(3, "Unknown");
                }

                stmt.bindString(4, new WKTEncoder(feature.getBufferedGeometry().getGeometry()).asWKT());

                stmt.executeInsert();
                stmt.clearBindings();

                // The new row id is read back and stored on the feature. If the lookup fails it is
                // only logged, featureId stays null, and the style link and attributes for that
                // feature are skipped.
                SQLiteCursor cursor = null;
                Long featureId = null;
                try {
                    cursor = database.rawQuery("SELECT last_insert_rowid()", new String[]{});
                    if (cursor != null && cursor.moveToNext()) {
                        featureId = cursor.getLong(0);
                        if (featureId != null) {
                            feature.setId(String.valueOf(featureId));
                        }
                    }
                } catch (Exception ex) {
                    LOG.error(KmlGpkgDao.class, ex.getMessage(), ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Only features with an id and a style get a style link, attribute values and a
                // place in the batch count.
                if ((featureId != null) && feature.getStyle() != null) {

                    // Set.add returns true only the first time an id is seen, which gates the
                    // single insert of each style.
                    if (insertedStyles.add(feature.getStyle().getId())) {
                        GeoPackageStyleDao.insertGeoPackageStyle(database,
                                isGlobal ? "global" : tableName,
                                feature.getStyle(),
                                1L);
                    }

                    styleLinkStmt.bindLong(1, featureId);
                    styleLinkStmt.bindLong(2, feature.getStyle().getId());
                    styleLinkStmt.executeInsert();
                    styleLinkStmt.clearBindings();

                    if (feature instanceof PlacemarkFeature) {
                        PlacemarkFeature pFeature = (PlacemarkFeature) feature;

                        ExtendedData extendedData = pFeature.getExtendedData();
                        if (extendedData != null) {
                            List<SchemaData> schemaDatas = extendedData.getSchemaDatas();
                            if (schemaDatas != null) {
                                // Each SchemaData becomes its own update of the same row. A later
                                // SchemaData naming the same column overwrites the earlier value.
                                for (SchemaData schemaData : schemaDatas) {
                                    if (schemaData != null) {
                                        List<SimpleData> simpleDatas = schemaData.getSimpleDatas();
                                        if (simpleDatas != null) {
                                            addAttributeValues(database,
                                                    tableName,
                                                    featureId.toString(),
                                                    simpleDatas);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    count++;
                    // For example, 12000 counted features commit at 5000 and at 10000, and the
                    // last 2000 are committed after the loop.
                    if (count % 5000 == 0) {
                        database.setTransactionSuccessful();
                        database.endTransaction();
                        database.beginTransaction();
                    }
                }
            }
            // min() and max() merge with the stored extent, which starts inverted. Each call can
            // therefore only widen the extent, never shrink it.
            database.execSQL(
                    new StringBuilder()
                            .append("update gpkg_contents set min_x = min(min_x, ")
                            .append(bounds.getMinX())
                            .append("), ")
                            .append("min_y = min(min_y, ")
                            .append(bounds.getMinY())
                            .append("), ")
                            .append("max_x = max(max_x, ")
                            .append(bounds.getMaxX())
                            .append("), ")
                            .append("max_y = max(max_y, ")
                            .append(bounds.getMaxY())
                            .append(") ")
                            .append("where table_name = '")
                            .append(tableName)
                            .append("'")
                            .toString());

            // Commits the last batch. The finally block then closes both statements before ending
            // the transaction.
            database.setTransactionSuccessful();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (styleLinkStmt != null) {
                styleLinkStmt.close();
            }
            database.endTransaction();
        }
    }

    /**
     * Runs a SQL function for its side effect by selecting it. moveToNext steps the query so the
     * function actually executes, and the result is ignored.
     */
    private static void executeFunction(SQLiteDatabase database, String funcDef) throws SQLException {
        SQLiteCursor cursor = null;
        try {
            cursor = database.rawQuery("select " + funcDef, new String[0]);
            cursor.moveToNext();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

}
