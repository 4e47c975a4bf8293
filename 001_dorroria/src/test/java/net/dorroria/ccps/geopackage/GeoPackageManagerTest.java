/*
 * Runs a feature end to end through the shared GeoPackageManager. It builds a GeoPackage with a
 * point table "sites" using the gpkg SQL functions, opens it with upgrading turned on, and writes
 * one feature through GeoPackageFeatureWriter. It then checks the layer bounds in gpkg_contents
 * and reads the feature back, first its geometry through the overview and then its attributes
 * through the details. The manager and its static DB_POOL outlive the test, so the pool is
 * released after all tests.
 */
package net.dorroria.ccps.geopackage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager.FeaturePointers;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.graphics.DisplayMetrics;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiGraphicsFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.properties.PropertyManager;

class GeoPackageManagerTest {

    @BeforeAll
    static void platform() throws Exception {
        // The program's start: CCPSJavaGui's static block sets every IMPL.
        Class.forName("net.dorroria.ccps.CCPSJavaGui");
        // No JavaFX toolkit runs here, so the screen is a fixed 96 dpi desktop screen.
        GraphicsFactory.IMPL = new JavaGuiGraphicsFactory() {
            @Override
            protected DisplayMetrics _getDisplayMetrics() {
                DisplayMetrics metrics = new DisplayMetrics();
                metrics.densityDpi = 96;
                // 0.6 is 96 / 160.
                metrics.density = metrics.scaledDensity = 0.6f;
                // The screen is 1920x1080 pixels.
                metrics.widthPixels = 1920;
                metrics.heightPixels = 1080;
                return metrics;
            }
        };
    }

    @AfterAll
    static void release() {
        // DB_POOL is static and keeps connections across tests, so they are released once all
        // tests have run.
        GeoPackageManager.DB_POOL.releaseAllPooledDatabases();
    }

    /**
     * Runs a SELECT that matters only for its effect, such as a gpkg function call: the cursor is
     * stepped once, its result is ignored, and it is closed.
     */
    private static void exec(SQLiteDatabase db, String sql) throws Exception {
        try (SQLiteCursor cursor = db.rawQuery(sql, new String[0])) {
            cursor.moveToNext();
        }
    }

    @Test
    void featureWrittenToAnOpenedGeoPackageIsReadBackWithGeometryAndAttributes(@TempDir File dir) throws Exception {
        File gpkg = new File(dir, "sites.gpkg");
        GeoPackageManager manager = GeoPackageManager.getInstance();
        try (SQLiteDatabase db = manager.getSQLiteDatabase(gpkg)) {
            // The base tables come first, then the feature table, then the registration of its
            // POINT geometry column with SRS 4326 and z and m flags of 0.
            exec(db, "SELECT gpkgCreateBaseTables()");
            db.execSQL("create table sites (fid integer primary key autoincrement, name text)");
            exec(db, "SELECT gpkgAddGeometryColumn('sites', 'geom', 'POINT', 0, 0, 4326)");
            // Gives the layer the identifier "Sites" in gpkg_contents.
            db.execSQL("update gpkg_contents set identifier = 'Sites' where table_name = 'sites'");
        }

        // With the UPGRADE_GEOPACKAGES configuration property, opening adds the change tables and extended contents.
        PropertyManager.setValue("UPGRADE_GEOPACKAGES", "true");
        try {
            manager.openGeoPackageFile(gpkg.getAbsolutePath(), true, true);
        } finally {
            // Clearing the property in finally keeps it from leaking into later tests, even when
            // opening fails.
            PropertyManager.setValue("UPGRADE_GEOPACKAGES", null);
        }
        List<ManageableOverlay> overlays = manager.getOverlays(gpkg.getAbsolutePath());
        // The single overlay is the one for sites.
        assertEquals(1, overlays.size());
        GeoPackageFeatureLayer layer = ((GeoPackageFeatureOverlay) overlays.get(0)).getGeoPackageLayer();

        // The feature gets the attribute name=Well and a point at x 10.5, y 45.25 in EPSG:4326.
        GeoPackageFeature created = GeoPackageFeatureWriter.createNewFeature(Collections.singletonMap("name", "Well"), layer,
                new Point(SRS.EPSG4326, 10.5, 45.25), null);
        try (SQLiteDatabase db = manager.getSQLiteDatabase(gpkg);
             SQLiteCursor bounds = db.rawQuery("select min_x, max_y, (select count(*) from gpkg_contents) from gpkg_contents where table_name = 'sites'", new String[0])) {
            bounds.moveToNext();
            assertEquals(10.5, bounds.getDouble(0), 1e-9);
            assertEquals(45.25, bounds.getDouble(1), 1e-9);
            // The extended contents' sites_geometries table is no layer of its own.
            assertEquals(1, bounds.getInt(2));
        }

        // The overview locates the feature by the raw id that creation returned.
        FeaturePointers read = manager.loadGeoPackageFeatureOverview(layer, null).findByFeatureID(created.getRawId());
        Point point = (Point) read.getFeature().getGeometry();
        assertEquals(10.5, point.getX(), 1e-9);
        assertEquals(45.25, point.getY(), 1e-9);
        // The name is asserted only after the details have been loaded.
        manager.loadGeoPackageFeatureDetails(layer, read.getFeature());
        assertEquals("Well", read.getFeature().getData("name"));
    }
}
