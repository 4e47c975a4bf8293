/*
 * Reads one table's GeoPackage layer metadata at construction: the geometry column and SRS id from
 * gpkg_geometry_columns, the identifier and bounds from gpkg_contents, and whether a companion
 * table with a "_geometries" suffix exists. Values that are not found stay null, zero or false.
 */
package net.dorroria.ccps.geopackage.revisions;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;

public class LayerInfo {

	private static final Logger LOG = LoggerFactory.getLogger();
	
	private String identifier;
	private String tableName;
	private String geometryColumn;
	private Envelope bounds;
	private int srsId;
	private boolean hasGeometries = false;
	
	public LayerInfo(SQLiteDatabase db, String tableName) {
		this.tableName = tableName;
		init(db);
	}
	
	private void init(SQLiteDatabase db) {
		SQLiteCursor cursor = null;
		
		try {
			cursor = db.rawQuery("select column_name, srs_id from gpkg_geometry_columns where table_name = ?", new String[]{tableName});
			
			// When there is no row, as for a table without geometry, geometryColumn stays null and
			// srsId stays 0.
			if(cursor.moveToNext()) {
				geometryColumn = cursor.getString(0);
				srsId = cursor.getInt(1);
			}
			
			cursor.close();
			cursor = db.rawQuery("select identifier, min_x, min_y, max_x, max_y from gpkg_contents where table_name = ?", new String[]{tableName});
			
			if(cursor.moveToNext()) {
				identifier = cursor.getString(0);
				
				// Bounds need all four values present and not all zero, so an extent stored as
				// 0,0,0,0 leaves bounds null.
				if(!cursor.isNull(1) && !cursor.isNull(2) && !cursor.isNull(3) && !cursor.isNull(4)) {
					double minX = cursor.getDouble(1);
					double minY = cursor.getDouble(2);
					double maxX = cursor.getDouble(3);
					double maxY = cursor.getDouble(4);
					
					if(minX != 0 || minY != 0 || maxX != 0 || maxY != 0) {
						bounds = new Envelope(null, minX, minY, maxX, maxY);
					}
				}
			}

			cursor.close();
			// The cursor is set to null so finally does not close it a second time.
			cursor = null;

			hasGeometries = GeoPackageManager.hasTable(db, tableName + "_geometries");

		} catch (SQLException e) {
			LOG.error(LayerInfo.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getTableName() {
		return tableName;
	}



	public String getGeometryColumn() {
		return geometryColumn;
	}

	public Envelope getBounds() {
		return bounds;
	}

	public int getSrsId() {
		return srsId;
	}

	public boolean hasGeometries() {
		return hasGeometries;
	}

}
