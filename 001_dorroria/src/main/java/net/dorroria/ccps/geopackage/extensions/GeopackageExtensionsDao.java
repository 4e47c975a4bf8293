/*
 * Loads every row of the gpkg_extensions table into GeoPackageExtension objects and groups them by
 * table name inside a GeoPackageExtensionInfo. getExtensions runs the query and builds the map,
 * calling getExtension to turn the cursor's current row into one object.
 */
package net.dorroria.ccps.geopackage.extensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class GeopackageExtensionsDao {

  private static final Logger LOG =
      LoggerFactory.getLogger();

  /**
   * Reads the extension info, grouped by table name, from the given GeoPackage database
   * @param gpDatabase GeoPackage database
   */
  public static GeoPackageExtensionInfo getExtensions(SQLiteDatabase gpDatabase) {
    Map<String, List<GeoPackageExtension>> extensions = new HashMap<String, List<GeoPackageExtension>>();
    try {
      // If this table is absent, the query is skipped and the result wraps an empty map.
      if (GeoPackageManager.hasTable(gpDatabase, "gpkg_extensions")) {
        try (SQLiteCursor cursor =
            gpDatabase.rawQuery("select table_name, column_name, extension_name, definition, scope from gpkg_extensions",
                null)) {
          while (cursor.moveToNext()) {
            GeoPackageExtension extension = getExtension(cursor);
            // The first row for a table creates its list and later rows append to it, so each
            // table's extensions keep query order.
            if (!extensions.containsKey(extension.getTableName())) {
              extensions.put(extension.getTableName(), new ArrayList<GeoPackageExtension>());
            }
            extensions.get(extension.getTableName()).add(extension);
          }
        }
      }
    } catch (SQLException e) {
      // On an SQL error, the rows read so far are kept and still returned.
      LOG.error(GeopackageMetadataDao.class, e.getMessage(), e);
    }
    return new GeoPackageExtensionInfo(extensions);
  }

  private static GeoPackageExtension getExtension(SQLiteCursor cursor) {
    GeoPackageExtension extension = new GeoPackageExtension();
    // Column indexes follow the select list: table name, column name, extension name, definition,
    // scope.
    extension.setTableName(cursor.getString(0));
    extension.setColumnName(cursor.getString(1));
    extension.setExtensionName(cursor.getString(2));
    extension.setDefinition(cursor.getString(3));
    // Scope text that matches no constant leaves the scope null.
    extension.setScope(GeoPackageExtension.ExtensionScope.fromValue(cursor.getString(4)));
    return extension;
  }

}
