/*
 * Builds a "poi" table with one row at fid 1, sets up revision tracking on it, and wraps it in a
 * feature layer that has no geometry columns. The tests check that an update and a delete reach
 * the table and leave an entry in gpkg_change_log. Every database access goes through the shared
 * manager, whose pool is released after all tests.
 */
package net.dorroria.ccps.geopackage.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorroria.ccps.db.JDBCSQLiteDatabaseFactory;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

class GeoPackageFeatureWriterTest {

    @BeforeAll
    static void platform() {
        LoggerFactory.IMPL = new Log4JLogger();
        EnvironmentFactory.IMPL = new JavaGuiEnvironmentFactory();
        SQLiteDatabaseFactory.IMPL = new JDBCSQLiteDatabaseFactory();
    }

    @AfterAll
    static void release() {
        GeoPackageManager.DB_POOL.releaseAllPooledDatabases();
    }

    /**
     * The table is created, filled and initialised with RevisionsDAO.init on one connection. The
     * layer is then configured by hand with table, identifier, primary key column and an empty
     * list of geometry columns.
     */
    private static GeoPackageFeatureLayer poiLayer(File gpkg) throws Exception {
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg)) {
            db.execSQL("create table poi (fid integer primary key autoincrement, name text, kind text)");
            db.execSQL("insert into poi (name, kind) values ('Quay', 'port')");
            RevisionsDAO.init(db);
        }
        // In the delete test, a GeoPackage built with false instead of true yields a feature that
        // cannot be deleted.
        GeoPackageFeatureLayer layer = new GeoPackageFeatureLayer(new GeoPackage(gpkg, true));
        layer.setTableName("poi");
        layer.setIdentifier("poi");
        layer.setPkColumn("fid");
        layer.setGeometryColumns(new ArrayList<>());
        return layer;
    }

    /**
     * Returns the first column of the first row, or null when the query returns no rows.
     */
    private static String query(File gpkg, String sql) throws Exception {
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg);
             SQLiteCursor cursor = db.rawQuery(sql, new String[0])) {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        }
    }

    @Test
    void updatedAttributesAreReadBackThroughTheManagerAndLogged(@TempDir File dir) throws Exception {
        File gpkg = new File(dir, "poi.gpkg");
        GeoPackageFeatureLayer layer = poiLayer(gpkg);
        // Id 1 is the fid of the row inserted by poiLayer.
        GeoPackageFeature feature = layer.createGeoPackageFeature(1L, null, 0, null);

        // Only the name changes; the kind is left out of the map.
        GeoPackageFeatureWriter.updateFeature(layer, feature, Collections.singletonMap("name", "Harbour"), false, true, true);

        // Clears the data the feature holds, so the assertions below see what the update stored.
        feature.clearData();
        assertEquals("Harbour", feature.getData("name"));
        // The untouched kind column keeps its value "port".
        assertEquals("port", feature.getData("kind"));
        // The change log is joined to gpkg_feature_uuids by uuid to find the entry for poi row 1.
        assertEquals("UPDATE", query(gpkg, "select c.change_type from gpkg_change_log c join gpkg_feature_uuids u"
                + " on u.feature_uuid = c.feature_uuid where u.table_name = 'poi' and u.feature_id = 1"));
    }

    @Test
    void deleteRemovesTheRowAndLogsTheDeletion(@TempDir File dir) throws Exception {
        File gpkg = new File(dir, "poi.gpkg");
        GeoPackageFeatureLayer layer = poiLayer(gpkg);
        GeoPackageFeature feature = layer.createGeoPackageFeature(1L, null, 0, null);

        assertTrue(feature.canDelete());
        feature.delete();

        // The row is gone from the table.
        assertEquals("0", query(gpkg, "select count(*) from poi"));
        assertEquals("DELETE", query(gpkg, "select change_type from gpkg_change_log"));
        // A feature from the package opened with false reports that it cannot be deleted.
        GeoPackageFeature readOnly = new GeoPackageFeatureLayer(new GeoPackage(gpkg, false)).createGeoPackageFeature(1L, null, 0, null);
        assertFalse(readOnly.canDelete());
    }
}
