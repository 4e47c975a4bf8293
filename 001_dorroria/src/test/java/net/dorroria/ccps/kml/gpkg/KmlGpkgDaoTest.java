/*
 * Creates a GeoPackage for KML in a JUnit temp directory and checks the gpkg_contents row for the
 * kml_features table: its identifier is KmlFeatures and its min_x is 180. The try-with-resources
 * closes the cursor before the database.
 */
package net.dorroria.ccps.kml.gpkg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;

class KmlGpkgDaoTest {

    @Test
    void freshFileGetsTheKmlFeatureTable(@TempDir File dir) throws Exception {
        try (SQLiteDatabase db = KmlGpkgDao.createGpkgDatabaseForKml(new File(dir, "roads.gpkg"));
             SQLiteCursor cursor = db.rawQuery("select identifier, min_x from gpkg_contents where table_name = 'kml_features'", new String[0])) {
            assertTrue(cursor.moveToNext());
            assertEquals("KmlFeatures", cursor.getString(0));
            assertEquals(180, cursor.getDouble(1), 1e-9);
        }
    }
}
