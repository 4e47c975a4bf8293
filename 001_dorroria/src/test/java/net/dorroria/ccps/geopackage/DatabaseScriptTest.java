/*
 * Runs the style-table creation script with the table name "roads" filled in, then stores one
 * style twice through GeoPackageStyleDao. The queries check that the prefixed tables exist, that
 * the style's values are kept, and that the second insert adds no second row.
 */
package net.dorroria.ccps.geopackage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.dorroria.ccps.db.JDBCSQLiteDatabaseFactory;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleDao;
import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

class DatabaseScriptTest {

    @BeforeAll
    static void platform() {
        LoggerFactory.IMPL = new Log4JLogger();
        EnvironmentFactory.IMPL = new JavaGuiEnvironmentFactory();
        SQLiteDatabaseFactory.IMPL = new JDBCSQLiteDatabaseFactory();
    }

    /**
     * Returns the first column of the first row as a string, so the query must return at least one
     * row.
     */
    private static String query(SQLiteDatabase db, String sql) throws Exception {
        try (SQLiteCursor cursor = db.rawQuery(sql, new String[0])) {
            cursor.moveToNext();
            return cursor.getString(0);
        }
    }

    @Test
    void styleTablesAreCreatedForThePrefixAndAStyleIsStoredOnce(@TempDir File dir) throws Exception {
        // The database file is created inside the test's temporary directory.
        try (SQLiteDatabase db = SQLiteDatabaseFactory.openOrCreateDatabase(new File(dir, "styles.gpkg").getAbsolutePath(), false)) {
            // The map supplies the tableName parameter; the queries below show that tables named
            // roads_styles and roads_style_rules result from it.
            new DatabaseScript("scripts/create_style_tables.sql").executeScript(db, Collections.singletonMap("tableName", "roads"));

            Style style = new Style("#FF0000", 0.5, 2.0, null, null);
            // The style id 7 becomes rule_id in roads_styles and id in roads_style_rules.
            style.setId(7L);
            GeoPackageStyleDao.insertGeoPackageStyle(db, "roads", style, 1);
            // The identical second insert must leave both counts at 1.
            GeoPackageStyleDao.insertGeoPackageStyle(db, "roads", style, 1);

            assertEquals("1", query(db, "select count(*) from roads_styles where rule_id = 7"));
            assertEquals("#FF0000", query(db, "select stroke_colour from roads_styles where rule_id = 7"));
            // Opacity 0.5 is read back as the string "0.5".
            assertEquals("0.5", query(db, "select stroke_opacity from roads_styles where rule_id = 7"));
            assertEquals("1", query(db, "select count(*) from roads_style_rules where id = 7"));
        }
    }
}
