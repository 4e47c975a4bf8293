package net.dorroria.ccps.geopackage.style.matcher;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Matcher that evaluates SQL expressions using the GeoPackage database. It will match a feature by running a query
 * that checks a WHERE clause in the database, and returns a flag if the feature identifier retrieved exists.
 */
class DBExpressionMatcher implements ExpressionMatcher {

  private static final Logger LOG = LoggerFactory.getLogger();

  private String matchExpr;

  DBExpressionMatcher(String matchExpr) {
    this.matchExpr = matchExpr;
  }

  public boolean matchesFeature(GeoPackageFeature feature, boolean staged) {
    GeoPackageFeatureLayer layer = feature.getGeoPackageFeatureLayer();

    String tableName = layer.getTableName();
    String pkColumn = layer.getPkColumn();

    String sql = null;
    SQLiteDatabase gpDatabase = null;
    SQLiteCursor cursor = null;
    try {
      // Determine base query around the filter
      gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(layer.getGeoPackageFile());
      StagedChangesHelper.setupChangeStaging(gpDatabase, staged);
      sql = "select 0 from " + StagedChangesHelper.getTableName(gpDatabase, tableName, feature.isStaged())
        + " where " + pkColumn + " = ? and (" + matchExpr + ")";
      cursor = gpDatabase.rawQuery(sql, new String[] { feature.getId() });
      return cursor.moveToNext();
    } catch (Exception e) {
      LOG.debug(DBExpressionMatcher.class, "Failed to run sql: " + sql, e);
      return false;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (gpDatabase != null) {
        gpDatabase.close();
      }
    }
  }
}
