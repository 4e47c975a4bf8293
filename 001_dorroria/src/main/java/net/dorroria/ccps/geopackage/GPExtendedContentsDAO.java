/*
 * Builds and maintains multi-scale geometry tables for the feature layers of a GeoPackage. Each
 * features table with a usable SRS gets a companion '<table>_geometries' table holding one row per
 * feature and scale range. Non-point geometries are stored unchanged for the finest range and then
 * as simplified copies for coarser ranges. Points are thinned with a grid-and-distance test, and
 * each point is stored up to the coarsest range it survived. The ranges come from a cutoff that
 * starts at MIN_SCALE_DENOM_CUTOFF and doubles while below MAX_SCALE_DENOM_CUTOFF;
 * gpkgext_extended_contents records each layer's maximum scale denominator and style package, and
 * a version table drives upgradeExtendedContents.
 */
package net.dorroria.ccps.geopackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.Simplifier;
import net.dorroria.ccps.obj.panel.map.geometry.utils.WKTEncoder;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * Holds only static members; every method takes the open database as a parameter, so no state is
 * kept between calls.
 */
public class GPExtendedContentsDAO {

	private final static Logger LOG = LoggerFactory.getLogger();

	/**
	 * Lower bound for the scale ranges. The first range is [0, MIN), and each later range doubles
	 * its upper bound, so the second range is [MIN, 2*MIN).
	 */
	public  final static double MIN_SCALE_DENOM_CUTOFF = 17061.83667079827;
	/**
	 * The doubling cutoff loops stop once they reach this value. populateGeometries also returns
	 * it when a layer produced no simplified geometry.
	 */
	public  final static double MAX_SCALE_DENOM_CUTOFF = 5.590822640287178E08;

	/**
	 * Joins gpkg_contents to gpkg_geometry_columns to list each features table, skipping SRS ids
	 * -1 and 0. Every caller reads the columns by position: name, SRS id, geometry column.
	 */
	private final static String SELECT_FEATURE_TABLES_SQL = 
			"SELECT gc.table_name, gc.srs_id, ggc.column_name " +
					"FROM gpkg_contents gc, gpkg_geometry_columns ggc " +
					"WHERE gc.table_name = ggc.table_name " +
					"AND gc.data_type = '" + GeoPackageManager.DataType.FEATURES.getDataType() + "' " +
					"AND ggc.srs_id NOT IN(" + -1 + "," + 0 + ") COLLATE NOCASE";

	/**
	 * SQL scripts loaded from a path. The feature-extras script runs once per layer with a
	 * FEATURE_TABLENAME parameter; the other two run against the whole database.
	 */
	private final static DatabaseScript  CREATE_FEATURE_EXTRAS_SCRIPT   = new DatabaseScript("scripts/create_feature_extras.sql");
	private final static DatabaseScript  CREATE_EXTENDED_CONTENTS_SCRIPT= new DatabaseScript("scripts/create_extended_contents.sql");
	private final static DatabaseScript  CREATE_EXTENSIONS_SCRIPT = new DatabaseScript("scripts/create_extensions.sql");
	
	/**
	 * Version that upgradeExtendedContents writes into gpkgext_extended_contents_version and
	 * compares with the stored value.
	 */
	protected final static int EXTENDED_CONTENTS_VERSION = 1;

	/**
	 * Number of parsed non-point features per transaction when populateGeometries batches. Rows
	 * that fail to parse do not count toward it.
	 */
	private final static int NUM_GEOMS_PER_BATCH = 1000;

	/**
	 * Number of distinct points collected before a batch is thinned and written. Thinning
	 * therefore only compares points within the same batch.
	 */
	private final static int NUM_POINTS_PER_BATCH = 10000;

	/**
	 * Returns at once when gpkg_geometry_columns is absent. Otherwise it gathers every candidate
	 * layer and closes that cursor before writing anything, then builds or refills each layer's
	 * geometries table. gpkgext_extended_contents is created and filled in one transaction only
	 * when it is absent; an existing table keeps its rows.
	 */
	public static void extendContents(SQLiteDatabase gpDatabase) throws SQLException {
		SQLiteCursor cursor = null;
		boolean shouldFinishTransaction = false;
		try {
			if (!GeoPackageManager.hasTable(gpDatabase, "gpkg_geometry_columns")) {
				return;
			}
			cursor = gpDatabase.rawQuery(SELECT_FEATURE_TABLES_SQL, new String[] { });
			LinkedList<ExtendedContentRow> extendedContents = new LinkedList<>();

			while (cursor.moveToNext()) {
				String tableName     = cursor.getString(0);
				int    srsId         = cursor.getInt(1);
				String geomColumnName= cursor.getString(2);
				
				// stylePkg is set only when '<table>_style_links' exists. The layer's own
				// '<table>_styles' wins over 'global_styles'; otherwise stylePkg stays null.
				// Example: roads with roads_style_links and only global_styles gives 'global'.
				String stylePkg = null;
				String styleLinkTableName = tableName + "_style_links";
				if (GeoPackageManager.hasTable(gpDatabase, styleLinkTableName)) {
					if (GeoPackageManager.hasTable(gpDatabase, tableName + "_styles")) {
						stylePkg = tableName;
					} else if (GeoPackageManager.hasTable(gpDatabase, "global_styles")) {
						stylePkg = "global";
					}
				}

				// maxScaleDenom starts at 0 and is replaced once createFeatureTables has run for
				// this row.
				extendedContents.add(new ExtendedContentRow(tableName, srsId, geomColumnName, 0d, stylePkg));
			}
			cursor.close();
			cursor = null;

			CREATE_EXTENSIONS_SCRIPT.executeScript(gpDatabase);

			// Each population call manages its own batched transactions, so this loop is not
			// wrapped in one. Row-level SQL errors are logged inside those calls, while failures
			// from the schema steps propagate out of this method.
			for (ExtendedContentRow row : extendedContents) {
				double maxScaleDenom = createFeatureTables(gpDatabase, row.getTableName(), row.getGeomColumnName(), row.getSrsId());
				row.maxScaleDenom = maxScaleDenom;
			}

			if (!GeoPackageManager.hasTable(gpDatabase, "gpkgext_extended_contents")) {

				// The flag is set right after beginTransaction, so the finally block ends the
				// transaction even if the script or an insert throws. setTransactionSuccessful is
				// reached only after every row has been inserted.
				gpDatabase.beginTransaction();
				shouldFinishTransaction = true;
	
				CREATE_EXTENDED_CONTENTS_SCRIPT.executeScript(gpDatabase);
				for (ExtendedContentRow extendedContentRow : extendedContents) {
					String sql = "INSERT INTO gpkgext_extended_contents" + 
							"(table_name, max_scale_denom, style_pkg) values (?,?,?)";
					gpDatabase.execSQL(sql, new Object [] { 
							extendedContentRow.getTableName(), extendedContentRow.getMaxScaleDenom(), extendedContentRow.getStylePkg()
					});
				}
				gpDatabase.setTransactionSuccessful();
			}
		} finally {
			if (shouldFinishTransaction) {
				gpDatabase.endTransaction();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Overload with no extra feature filter.
	 */
	public static double createFeatureTables(SQLiteDatabase gpDatabase, String featureTableName, String geomColumnName, int srsId) throws SQLException {
		return createFeatureTables(gpDatabase, featureTableName, geomColumnName, srsId, null);
	}

	/**
	 * Creates '<table>_geometries', with its geometry column and spatial index, only when that
	 * table is absent. It then clears the table/column cache so later hasTableColumn checks see
	 * the new column. Population runs on every call, so rows are appended again when the table
	 * already had them. When featureCriteria is given, it is appended verbatim after ' and ' to
	 * both selects.
	 */
	public static double createFeatureTables(SQLiteDatabase gpDatabase, String featureTableName, String geomColumnName, int srsId, String featureCriteria) throws SQLException {

		String featureGeomsTableName = featureTableName + "_geometries";
		if (!GeoPackageManager.hasTable(gpDatabase, featureGeomsTableName)) {
			Map<String, String> params = new HashMap<>(2);
			params.put("FEATURE_TABLENAME", featureTableName);
			CREATE_FEATURE_EXTRAS_SCRIPT.executeScript(gpDatabase, params);

			createGeometryColumn(gpDatabase, featureGeomsTableName, geomColumnName, "GEOMETRY", srsId);
			createSpatialIndex(gpDatabase, featureGeomsTableName, geomColumnName);
			
			GeoPackageManager.clearHasTableColumnCache();
		}

		double geomMaxScaleDenom = populateGeometries(gpDatabase, featureTableName, featureGeomsTableName, geomColumnName, srsId, featureCriteria);

		// populatePoints returns MAX_SCALE_DENOM_CUTOFF on every path, so the value returned below
		// is never smaller than that cutoff.
		double pointMaxScaleDenom = populatePoints(gpDatabase, featureTableName, featureGeomsTableName, geomColumnName, srsId, featureCriteria, true);

		return Math.max(geomMaxScaleDenom, pointMaxScaleDenom);
	}

	/**
	 * Runs the gpkgAddGeometryColumn SQL function as a query and steps the cursor once to execute
	 * it. Table, column and type are bound as parameters, while the SRS id is concatenated as an
	 * int.
	 */
	private static void createGeometryColumn(SQLiteDatabase gpDatabase, String tableName, String geomColumnName, String geometryType, int srsId) throws SQLException {
		SQLiteCursor cursor = null;
		try {
			cursor = gpDatabase.rawQuery("SELECT gpkgAddGeometryColumn(?, ?, ?, 0, 0, " + srsId + ")", new String [] { tableName, geomColumnName, geometryType });
			cursor.moveToNext();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// SpatiaLite 5 also lists the table in gpkg_contents, where it would be loaded as a layer
		// of its own (and extended again on the next open).
		gpDatabase.execSQL("DELETE FROM gpkg_contents WHERE table_name = ?", new Object[] { tableName });
	}

	/**
	 * Same pattern as createGeometryColumn: gpkgAddSpatialIndex is issued as a query and stepped
	 * once.
	 */
	public static void createSpatialIndex(SQLiteDatabase gpDatabase, String tableName, String geomColumnName) throws SQLException {
		SQLiteCursor cursor = null;
		try {
			cursor = gpDatabase.rawQuery("SELECT gpkgAddSpatialIndex(?, ?)", new String [] { tableName, geomColumnName });
			cursor.moveToNext();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Variant used by createFeatureTables, with batched transactions and staged tables both
	 * allowed.
	 */
	private static double populateGeometries(SQLiteDatabase gpDatabase, String featureTableName, String featureGeomsTableName, String geomColumnName, int srsId, String featureCriteria) {
		return populateGeometries(gpDatabase, featureTableName, featureGeomsTableName, geomColumnName, srsId, featureCriteria, true, true);
	}

	/**
	 * Reads every feature whose geometry type is not POINT and writes its scale-range rows. When
	 * allowStaging permits, it reads from the staged table name. With transaction true, a
	 * transaction opens at the first row of a batch and commits after NUM_GEOMS_PER_BATCH counted
	 * rows; for example, 2500 rows commit at 1000 and 2000, and the last 500 commit after the
	 * loop. Returns the largest upper bound of any simplified range, or MAX_SCALE_DENOM_CUTOFF
	 * when there is none.
	 */
	public static double populateGeometries(SQLiteDatabase gpDatabase, String featureTableName, String featureGeomsTableName, String geomColumnName, int srsId, String featureCriteria, boolean transaction, boolean allowStaging) {

		boolean shouldEndTransaction = false;
		double maxScaleDenom = 0d;
		SQLiteCursor cursor = null;
		try {
			String primaryColumn = GeoPackageManager.getPrimaryColumn(gpDatabase, featureTableName);

			// Column names go through quoteIdentifier, but featureCriteria is raw SQL and is
			// inserted as is.
			cursor = gpDatabase.rawQuery("SELECT " + quoteIdentifier(primaryColumn) + ", " + quoteIdentifier(geomColumnName) + 
					" FROM " + StagedChangesHelper.getTableName(gpDatabase, featureTableName, allowStaging) +
					" WHERE GeometryType(GeomFromGPB(" + quoteIdentifier(geomColumnName) + ")) != 'POINT'"
					+ (featureCriteria == null ? "" :  " and " + featureCriteria), null);

			int curGeomsInBatch = 0;
			while (cursor.moveToNext()) {

				if (transaction) {
					if (curGeomsInBatch == 0) {
						gpDatabase.beginTransaction();
						shouldEndTransaction = true;
					}
				}

				long id = cursor.getLong(0);

				byte [] bytes = cursor.getBlob(1);

				try {
					GeoPackageGeometryReader reader = new GeoPackageGeometryReader(new ByteArrayInputStream(bytes));
					Geometry curGeom = reader.readGeoPackageGeometry();

					// A null geometry from the reader writes nothing for that feature but still
					// counts toward the batch.
					if (curGeom != null) {
						double curMaxScaleDenom = writeSimplifiedGeometries(gpDatabase, featureGeomsTableName, geomColumnName, id, curGeom, srsId, allowStaging);
						maxScaleDenom = Math.max(maxScaleDenom, curMaxScaleDenom);
					}
					
				} catch (IOException e) {
					// An unparsable blob is logged and skipped before the counter is incremented.
					// A batch can therefore span more than NUM_GEOMS_PER_BATCH cursor rows.
					LOG.warn(GeoPackageManager.class, "Unable to parse Geometry", e);
					continue;
				}

				++curGeomsInBatch;

				if (transaction) {
					// Same test as curGeomsInBatch == NUM_GEOMS_PER_BATCH. Resetting the counter
					// to 0 makes the next row open a new transaction.
					if ((curGeomsInBatch - NUM_GEOMS_PER_BATCH) == 0) {
						curGeomsInBatch = 0;
	
						gpDatabase.setTransactionSuccessful();
						gpDatabase.endTransaction();
						shouldEndTransaction = false;
					}
				}
			}
			if (transaction) {
				if (curGeomsInBatch > 0) {
					gpDatabase.setTransactionSuccessful();
					gpDatabase.endTransaction();
					shouldEndTransaction = false;
				}
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger().error(GPExtendedContentsDAO.class, e.getMessage(), e);
		} finally {
			// Reached with the flag set only when an exception left a batch open; that transaction
			// is ended without being marked successful.
			if (shouldEndTransaction) {
				gpDatabase.endTransaction();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// maxScaleDenom stays 0 when no feature produced a simplified range or no rows were read.
		return (maxScaleDenom>0d) ? maxScaleDenom : MAX_SCALE_DENOM_CUTOFF;
	}

	/**
	 * Collects POINT features into an id-keyed set, and for every NUM_POINTS_PER_BATCH distinct
	 * points thins and writes them inside one transaction per batch. The remainder is written
	 * after the loop. Returns MAX_SCALE_DENOM_CUTOFF after a normal run and also after a logged
	 * SQLException.
	 */
	private static double populatePoints(SQLiteDatabase gpDatabase, String featureTableName,
			String featureGeomsTableName, String geomColumnName, int srsId, String featureCriteria, boolean allowStaging) {

		boolean shouldEndTransaction = false;
		SQLiteCursor cursor = null;
		try {
			String primaryColumn = GeoPackageManager.getPrimaryColumn(gpDatabase, featureTableName);

			cursor = gpDatabase.rawQuery("SELECT " + quoteIdentifier(primaryColumn) + ", " + quoteIdentifier(geomColumnName) + 
					" FROM " + StagedChangesHelper.getTableName(gpDatabase, featureTableName, allowStaging) +
					" WHERE GeometryType(GeomFromGPB(" + quoteIdentifier(geomColumnName) + ")) = 'POINT'"
					+ (featureCriteria == null ? "" :  " and " + featureCriteria), null);

			// LinkedHashSet keeps cursor order, which decides which point of a cluster survives
			// thinning. Because PointFeature equality uses only the id, a repeated id adds
			// nothing.
			Set<PointFeature> pointFeatures = new LinkedHashSet<>();
			while (cursor.moveToNext()) {

				// A transaction opens whenever the set is empty at the top of a row, which is at
				// the start of each batch.
				if (pointFeatures.isEmpty()) {
					shouldEndTransaction = true;
					gpDatabase.beginTransaction();
				}

				long id = cursor.getLong(0);

				byte [] bytes = cursor.getBlob(1);

				try {
					GeoPackageGeometryReader reader = new GeoPackageGeometryReader(new ByteArrayInputStream(bytes));
					Geometry ptGeom = reader.readGeoPackageGeometry();

					// Results that are not a Point, including null, are ignored.
					if (ptGeom instanceof Point) {
						PointFeature pf = new PointFeature();
						pf.id = id;
						pf.point = (Point)ptGeom;
						pointFeatures.add(pf);
					}

				} catch (IOException e) {
					LOG.warn(GeoPackageManager.class, "Unable to parse point geometry", e);
					continue;
				}

				// When the batch is full, its points are thinned, written and committed before the
				// next row starts a new batch.
				if (pointFeatures.size() >= NUM_POINTS_PER_BATCH) {
					writeSimplifiedPointFeatures(gpDatabase, featureGeomsTableName, geomColumnName, pointFeatures, srsId);
					pointFeatures.clear();

					gpDatabase.setTransactionSuccessful();
					gpDatabase.endTransaction();
					shouldEndTransaction = false;
				}
			}
			if (!pointFeatures.isEmpty()) {
				writeSimplifiedPointFeatures(gpDatabase, featureGeomsTableName, geomColumnName, pointFeatures, srsId);
				pointFeatures.clear();

				if (shouldEndTransaction) {
					gpDatabase.setTransactionSuccessful();
					gpDatabase.endTransaction();
					shouldEndTransaction = false;
				}
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger().error(GPExtendedContentsDAO.class, e.getMessage(), e);
			return MAX_SCALE_DENOM_CUTOFF;
		} finally {
			if (shouldEndTransaction) {
				gpDatabase.endTransaction();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return MAX_SCALE_DENOM_CUTOFF;
	}

	/**
	 * Writes the geometry unchanged for [0, MIN_SCALE_DENOM_CUTOFF), then simplifies it for each
	 * doubled range with a tolerance proportional to the range's lower bound. Consecutive ranges
	 * that simplify to equal geometries merge into one row, and a changed result flushes the
	 * previous one. The loop stops early when the envelope is smaller than the range's minimum
	 * size or the simplified shape is rejected. Returns the upper bound of the last simplified
	 * range written, or 0 when none was written.
	 */
	private static double writeSimplifiedGeometries(SQLiteDatabase gpDatabase, String featureGeomsTableName,
			String geomColumnName, long featureId, Geometry geom, int srsId, boolean allowStaging) {

		SRS srs = SRS.valueOf(Integer.toString(srsId));

		Geometry lastSimplerGeom = null;
		double lastSimplerMinScaleDenom = 0d;
		double lastSimplerMaxScaleDenom = 0d;

		double minScaleDenom = 0d;
		double maxScaleDenom = 0d;
		for (double cutoff = MIN_SCALE_DENOM_CUTOFF; cutoff < MAX_SCALE_DENOM_CUTOFF; cutoff *= 2) {

			// Bump cutoff
			minScaleDenom = maxScaleDenom;
			maxScaleDenom = cutoff;

			// Original geometry
			if (minScaleDenom == 0d) {
				// Only the first pass has minScaleDenom 0, so the unsimplified geometry covers
				// exactly the finest range.
				writeGeometryAtScale(gpDatabase, featureGeomsTableName, geomColumnName, featureId, minScaleDenom, maxScaleDenom, geom, srsId, allowStaging);
				continue;
			}

			// All-line geometries get five times the tolerance used for others. For the range
			// [MIN, 2*MIN), that is about 17.06 for lines against 3.41 otherwise, before the SRS
			// adjustment.
			double tolerance;
			if (isLineString(geom)) {
				tolerance = minScaleDenom * 0.001d;
			} else {
				tolerance = minScaleDenom * 0.0002d;
			}
			tolerance = MapViewport.adjustScaleFromMeters(tolerance, srs);
			
			// The minimum envelope extent is 0.0002 of the range midpoint. For [MIN, 2*MIN) the
			// midpoint is about 25592.76, giving about 5.12 before the adjustment; the geometry
			// passes if either its width or its height reaches that.
			double minSize = minScaleDenom + maxScaleDenom;
			minSize /= 2d;

			minSize *= 0.0002d;
			minSize = MapViewport.adjustScaleFromMeters(minSize, srs);
			
			Envelope env = geom.getEnvelope();

			// If envelope is above min size for range, create simplified geometry
			if ((env.getMaxX() - env.getMinX() >= minSize) ||
					(env.getMaxY() - env.getMinY() >= minSize)) {

				// The same tolerance is passed for both Simplifier parameters.
				Geometry simplerGeom = Simplifier.simplify(tolerance, tolerance, geom);

				// A rejected result ends the loop. preprocessSimplifiedGeometry may already have
				// removed parts of simplerGeom, and any pending earlier range is still written
				// after the loop.
				if (!preprocessSimplifiedGeometry(simplerGeom, geom)) {
					break;
				}

				// First pass?
				if (lastSimplerGeom == null) {
					// Last simpler geom is initialized to current
					lastSimplerGeom = simplerGeom;
					lastSimplerMinScaleDenom = minScaleDenom;
					lastSimplerMaxScaleDenom = maxScaleDenom;
				} else if (simplerGeom.equals(lastSimplerGeom)) {
					// No change from previous cutoff -- coalesce into a single simplified geom for last range
					lastSimplerMaxScaleDenom = maxScaleDenom;
				} else {
					// Geometry is different -- write previous geometry and start new one
					writeGeometryAtScale(gpDatabase, featureGeomsTableName, geomColumnName, featureId, lastSimplerMinScaleDenom, lastSimplerMaxScaleDenom, lastSimplerGeom, srsId, allowStaging);
					
					lastSimplerGeom         = simplerGeom;
					lastSimplerMinScaleDenom= minScaleDenom;
					lastSimplerMaxScaleDenom= maxScaleDenom;
				}
			} else {
				// Stop processing geometry -- it is small
				break;
			}
		}

		// Write previous geometry in case not covered by above
		if (lastSimplerGeom != null) {
			// Flushes the pending range. For example, if [MIN, 2*MIN) and [2*MIN, 4*MIN)
			// simplified to equal geometries, a single row covering [MIN, 4*MIN) is written here.
			writeGeometryAtScale(gpDatabase, featureGeomsTableName, geomColumnName, featureId, lastSimplerMinScaleDenom, lastSimplerMaxScaleDenom, lastSimplerGeom, srsId, allowStaging);
		}

		// Stays 0 when no simplified range was kept; populateGeometries then falls back to
		// MAX_SCALE_DENOM_CUTOFF.
		return lastSimplerMaxScaleDenom;
	}

	/**
	 * True for a LineString, or for a MultiGeometry with at least one member whose members are all
	 * LineStrings. Null, an empty or null member collection, and any other type give false.
	 */
	private static boolean isLineString(Geometry geom) {
		if (geom != null) {
			if (geom instanceof LineString) {
				return true;
			} else if (geom instanceof MultiGeometry) {
				MultiGeometry multiGeometry = (MultiGeometry)geom;
				
				Collection<Geometry> geoms = multiGeometry.getGeometries();
				if (geoms != null && (geoms.size() > 0)) {
					for (Geometry curGeom : geoms) {
						if (!(curGeom instanceof LineString)) {
							return false;
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns false when the simplified geometry must not be stored: points, lines with 0 or 1
	 * points, and 2-point lines unless the original is an open LineString. Polygons are judged by
	 * their shell alone. For two MultiGeometries, members are matched by position and rejected
	 * ones are removed from the simplified collection, giving false only if none remain. Any other
	 * type combination is accepted.
	 */
	private static boolean preprocessSimplifiedGeometry(Geometry simpleGeom, Geometry originalGeom) {

		if (simpleGeom instanceof Point) {
			// Skip points
			return false;
		} else if (simpleGeom instanceof LineString) {
			// Avoid zero and 1-length lines and closed 2-length line
			List<Point> points = ((LineString)simpleGeom).getPoints();
			int numPoints = GeometryUtils.countPoints(points);
			if (numPoints <= 1) {
				return false;
			}
			// A polygon shell reduced to 2 points is rejected because its original is a Polygon,
			// not a LineString. A closed line reduced to 2 points is rejected as well.
			if (numPoints == 2) {
				if (originalGeom instanceof LineString) {
					return !((LineString)originalGeom).isClosed();
				}
				return false;
			}
		} else if (simpleGeom instanceof Polygon) {
			return preprocessSimplifiedGeometry(((Polygon)simpleGeom).getShell(), originalGeom);
		} else if ((simpleGeom instanceof MultiGeometry) && (originalGeom instanceof MultiGeometry)) {
			MultiGeometry simpleMG = (MultiGeometry)simpleGeom;
			MultiGeometry originalMG = (MultiGeometry)originalGeom;

			Iterator<Geometry> simpleIt = simpleMG.getGeometries().iterator();
			Iterator<Geometry> originalIT = originalMG.getGeometries().iterator();

			// Pairing stops at the shorter collection; unmatched trailing simplified members are
			// kept as they are.
			while (simpleIt.hasNext() && originalIT.hasNext()) {
				Geometry _simpleGeom = simpleIt.next();
				Geometry _originalGeom = originalIT.next();

				if (!preprocessSimplifiedGeometry(_simpleGeom, _originalGeom)) {
					// Rejected members are removed through the iterator, and the emptiness check
					// below reads the collection again afterwards.
					simpleIt.remove();
				}
			}
			if (simpleMG.getGeometries().isEmpty()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Thins the batch one range at a time. Each pass considers only points that survived all
	 * earlier passes and sets maxScale on every survivor to that pass's upper bound. Every point
	 * in the batch is then written with the range [0, maxScale), so a point dropped in the first
	 * thinning pass keeps its default of MIN_SCALE_DENOM_CUTOFF.
	 */
	private static void writeSimplifiedPointFeatures(SQLiteDatabase gpDatabase, String featureGeomsTableName, String geomColumnName, Set<PointFeature> pointFeatures, int srsId) {
		SRS srs = SRS.valueOf(Integer.toString(srsId));

		Set<PointFeature> displayablePointFeatures = new LinkedHashSet<>(pointFeatures);

		double minScaleDenom = 0d;
		double maxScaleDenom = 0d;
		for (double cutoff = MIN_SCALE_DENOM_CUTOFF; cutoff < MAX_SCALE_DENOM_CUTOFF; cutoff *= 2) {

			// Bump cutoff
			minScaleDenom = maxScaleDenom;
			maxScaleDenom = cutoff;

			if (minScaleDenom == 0d) {
				continue;
			}

			// The distance threshold is 0.002 of the range midpoint. For [MIN, 2*MIN) that is
			// about 51.19 before the SRS adjustment, ten times the geometry minimum size.
			double scale = minScaleDenom + maxScaleDenom;
			scale /= 2;

			double distanceThreshold = scale * 0.002d;
			distanceThreshold = MapViewport.adjustScaleFromMeters(distanceThreshold, srs);

			List<PointFeature> pointFeaturesForScale = getPointFeaturesForScale(displayablePointFeatures, 
					distanceThreshold, maxScaleDenom, srs);

			// Narrows the set to this pass's survivors, so each later and larger threshold only
			// weighs points that are still shown.
			displayablePointFeatures.retainAll(pointFeaturesForScale);
		}

		// Set minScale to 0 so it is always shown
		for (PointFeature pf : pointFeatures) {
			// Point rows always use allowStaging true, whatever flag populatePoints was given.
			writeGeometryAtScale(gpDatabase, featureGeomsTableName, geomColumnName, pf.id, 0d, pf.maxScale, pf.point, srsId, true);
		}
	}

	/**
	 * Delegates to the grid variant that also checks neighbouring cells.
	 */
	private static List<PointFeature> getPointFeaturesForScale(Set<PointFeature> pointFeatures, double distanceThreshold, double scale, SRS srs) {
		return _getPointFeaturesForScaleV3(pointFeatures, distanceThreshold, scale, srs);
	}

	// O(n^2)
	private static List<PointFeature> _getPointFeaturesForScaleV1(Set<PointFeature> pointFeatures, double distanceThreshold, double scale, SRS srs) {
		// Keeps points in order and removes every later point within distanceThreshold of a kept
		// one, setting maxScale on the points it keeps.
		List<PointFeature> _pointFeatures = new ArrayList<>(pointFeatures);
		List<PointFeature> ret = new ArrayList<>();

		for (int i=0; i<_pointFeatures.size(); ++i) {
			PointFeature primaryFeature = _pointFeatures.get(i);
			primaryFeature.maxScale = scale;
			ret.add(primaryFeature);

			for (int j=i+1; j<_pointFeatures.size(); ++j) {
				PointFeature secondaryFeature = _pointFeatures.get(j);

				if (distance(primaryFeature.point, secondaryFeature.point) <= distanceThreshold) {
					// Stepping j back after a removal keeps the element that shifted into slot j
					// from being skipped.
					_pointFeatures.remove(j);
					--j;
				} else {
					// Feature was not within distance -- keep using it
					secondaryFeature.maxScale = scale;
				}
			}
		}
		return ret;
	}

	// O(n)
	private static List<PointFeature> _getPointFeaturesForScaleV2(Set<PointFeature> pointFeatures, double distanceThreshold, double scale, SRS srs) {
		// Maps each point to a grid cell about distanceThreshold wide across the SRS bounds and
		// keeps only the first point seen in each cell.
		Envelope srsBounds = srs.getProjectionInfo().getBounds();
		List<PointFeature> ret = new ArrayList<>();
		Set<Bucket> buckets = new HashSet<>();

		double width = srsBounds.getMaxX() - srsBounds.getMinX();
		double height = srsBounds.getMaxY() - srsBounds.getMinY();

		// Cell counts round up. A width of 100 with a threshold of 30 gives 4 columns, and an x
		// offset of 65 falls in column (long)(0.65*4) = 2.
		long xPartitions = (long) Math.ceil(width / distanceThreshold);
		long yPartitions = (long) Math.ceil(height / distanceThreshold);

		for (PointFeature pf : pointFeatures) {
			long xPartition = (long) (((pf.point.getX() - srsBounds.getMinX()) / width) * xPartitions);
			long yPartition = (long) (((pf.point.getY() - srsBounds.getMinY()) / height) * yPartitions);

			Bucket bucket = new Bucket(xPartition, yPartition);

			// Set.add returns false for a cell that is already taken, so later points in that cell
			// are dropped.
			if (buckets.add(bucket)) {
				// Didn't have this bucket -- keep point feature
				pf.maxScale = scale;
				ret.add(pf);
			}
		}

		return ret;
	}

	// Effectively O(n); also drops features in neighbouring buckets that lie within the distance threshold
	private static List<PointFeature> _getPointFeaturesForScaleV3(Set<PointFeature> pointFeatures, double distanceThreshold, double scale, SRS srs) {
		// Uses the same grid as V2 but keeps each cell's points in a list. Within a cell, the
		// set's iteration order picks the kept point; between neighbouring cells, the HashMap's
		// visiting order decides which cell removes points from the other.
		Envelope srsBounds = srs.getProjectionInfo().getBounds();
		List<PointFeature> ret = new ArrayList<>();
		Map<Bucket, List<PointFeature>> buckets = new HashMap<>();

		double width = srsBounds.getMaxX() - srsBounds.getMinX();
		double height = srsBounds.getMaxY() - srsBounds.getMinY();

		long xPartitions = (long) Math.ceil(width / distanceThreshold);
		long yPartitions = (long) Math.ceil(height / distanceThreshold);

		for (PointFeature pf : pointFeatures) {
			long xPartition = (long) (((pf.point.getX() - srsBounds.getMinX()) / width) * xPartitions);
			long yPartition = (long) (((pf.point.getY() - srsBounds.getMinY()) / height) * yPartitions);

			Bucket bucket = new Bucket(xPartition, yPartition);

			List<PointFeature> list = buckets.get(bucket);
			if (list == null) {
				list = new ArrayList<>();
				buckets.put(bucket, list);
			}

			list.add(pf);
		}

		for (Map.Entry<Bucket, List<PointFeature>> e : buckets.entrySet()) {
			Bucket bucket = e.getKey();
			List<PointFeature> _pointFeatures = e.getValue();
			// A cell can be emptied by removals made while a neighbouring cell was visited; it
			// then contributes nothing.
			if (_pointFeatures.isEmpty()) {
				continue;
			}

			PointFeature primaryFeature = _pointFeatures.get(0);
			// The list is trimmed to its kept point, so neighbours visited later compare only
			// against that point.
			if (_pointFeatures.size() > 1) {
				_pointFeatures.clear();
				_pointFeatures.add(primaryFeature);
			}
			primaryFeature.maxScale = scale;
			ret.add(primaryFeature);

			for (Bucket neighboringBucket : 
				new Bucket[] { 
							new Bucket(bucket.x - 1, bucket.y), new Bucket(bucket.x - 1, bucket.y - 1),
							new Bucket(bucket.x - 1, bucket.y + 1), new Bucket(bucket.x + 1, bucket.y),
							new Bucket(bucket.x + 1, bucket.y - 1), new Bucket(bucket.x + 1, bucket.y + 1),
							new Bucket(bucket.x, bucket.y - 1), new Bucket(bucket.x, bucket.y + 1) }) {

				List<PointFeature> neighboringFeatures = buckets.get(neighboringBucket);
				if (neighboringFeatures != null) {
					for (int j=0; j<neighboringFeatures.size(); ++j) {
						PointFeature secondaryFeature = neighboringFeatures.get(j);
						if (distance(primaryFeature.point, secondaryFeature.point) <= distanceThreshold) {
							// The same step-back as in V1 keeps the shifted element from being
							// skipped.
							neighboringFeatures.remove(j);
							--j;
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Wraps the name in double quotes and doubles any embedded quote: my"tab becomes "my""tab".
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Planar Euclidean distance on raw x and y coordinates.
	 */
	private static double distance(Point p1, Point p2) {
		return Math.sqrt((p2.getX()-p1.getX()) * (p2.getX()-p1.getX()) + (p2.getY()-p1.getY()) * (p2.getY()-p1.getY()));
	}

	/**
	 * A point with its feature id and the upper scale bound it is shown to. equals and hashCode
	 * use only the id, so sets and retainAll treat points with the same id as one.
	 */
	private static class PointFeature {
		private long id;
		private Point point;
		/**
		 * Default kept by points that are removed in the first thinning pass.
		 */
		private double maxScale = MIN_SCALE_DENOM_CUTOFF;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (id ^ (id >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PointFeature other = (PointFeature) obj;
			if (id != other.id)
				return false;
			return true;
		}
	}
	
	/**
	 * One gpkgext_extended_contents row collected by extendContents. srsId and geomColumnName feed
	 * createFeatureTables, and maxScaleDenom is filled in afterwards.
	 */
	private static class ExtendedContentRow {
		private String tableName;
		private int    srsId;
		private String geomColumnName;
		private double maxScaleDenom;
		private String stylePkg;

		public ExtendedContentRow(String tableName, int srsId, String geomColumnName, double maxScaleDenom, String stylePkg) {
			this.tableName      = tableName;
			this.srsId          = srsId;
			this.geomColumnName = geomColumnName;
			this.maxScaleDenom  = maxScaleDenom;
			this.stylePkg       = stylePkg;
		}

		public String getTableName() {
			return tableName;
		}
		int getSrsId() {
			return srsId;
		}
		String getGeomColumnName() {
			return geomColumnName;
		}
		public double getMaxScaleDenom() {
			return maxScaleDenom;
		}
		public String getStylePkg() {
			return stylePkg;
		}
	}

	/**
	 * Grid cell index. Value equality on (x, y) lets it key hash maps and sets.
	 */
	private static class Bucket {
		long x;
		long y;
		
		private Bucket(long x, long y) {
			this.x = x;
			this.y = y;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (x ^ (x >>> 32));
			result = prime * result + (int) (y ^ (y >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Bucket other = (Bucket) obj;
			if (x != other.x)
				return false;
			if (y != other.y)
				return false;
			return true;
		}
	}

	/**
	 * Inserts one scale-range row into the geometries table, or its staged name. When that table
	 * has no column with the feature's geometry column name, 'geom' is used instead. The geometry
	 * is passed as WKT and converted with ST_GeomFromText, using the SRS id, and then AsGPB; SQL
	 * errors are logged rather than thrown.
	 */
	public static void writeGeometryAtScale(SQLiteDatabase gpDatabase, String featureGeomsTableName, String geomColumnName, long featureId,
			double minScaleDenom, double maxScaleDenom, Geometry geom, int srsId, boolean allowStaging) {

		try {
			if (!GeoPackageManager.hasTableColumn(gpDatabase, featureGeomsTableName, geomColumnName)) {
				geomColumnName = "geom";
			}

			String wktStr = new WKTEncoder(geom).asWKT();
			String sql = "INSERT INTO " + StagedChangesHelper.getTableName(gpDatabase, featureGeomsTableName, allowStaging) +
					"(feature_id, min_scale_denom, max_scale_denom, " + quoteIdentifier(geomColumnName) + ") values (?,?,?, AsGPB(ST_GeomFromText(?," + srsId + ")))";

			gpDatabase.execSQL(sql, new Object [] { featureId, minScaleDenom, maxScaleDenom, wktStr });
		} catch (SQLException e) {
			LoggerFactory.getLogger().error(GPExtendedContentsDAO.class, e.getMessage(), e);
		}
	}

	/**
	 * Returns -1 when gpkgext_extended_contents is absent. Returns 0 when that table exists but
	 * the version table is absent or has no row, and otherwise the version from the first row
	 * read.
	 */
	protected static int getExtendedContentsVersion(SQLiteDatabase gpDatabase) throws SQLException {

		if (!GeoPackageManager.hasTable(gpDatabase, "gpkgext_extended_contents")) {
			return -1;
		}
		if (!GeoPackageManager.hasTable(gpDatabase, "gpkgext_extended_contents_version")) {
			return 0;
		}

		SQLiteCursor cursor = null;
		try {
			cursor = gpDatabase.rawQuery("select version from gpkgext_extended_contents_version", new String[] { });

			if (!cursor.moveToNext()) {
				return 0;
			}
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Version -1 builds everything through extendContents, and version 0 repairs the geometry
	 * tables with fixOldGeoPackage; both then create the version table and insert a row. From
	 * version 1 on, it checks each layer: a geometries table that is absent reruns extendContents,
	 * and an empty one whose feature table has rows triggers a repair. Finally it adds the
	 * 'identifiable' column when absent and rewrites the stored version.
	 */
	protected static void upgradeExtendedContents(SQLiteDatabase gpDatabase, int currentVersion) throws SQLException {

		if (currentVersion < 0) {
			extendContents(gpDatabase);
		}

		if (currentVersion < 1) {

			if (currentVersion == 0) {
				// Fill in missing or empty geometry records
				fixOldGeoPackage(gpDatabase);
			}

			gpDatabase.execSQL("create table if not exists gpkgext_extended_contents_version (version integer)");
			gpDatabase.execSQL("insert into gpkgext_extended_contents_version (version) values (" + EXTENDED_CONTENTS_VERSION + ")");
		} else {
			boolean shouldFix = false;
			SQLiteCursor cursor = null;
			try {
				cursor = gpDatabase.rawQuery(SELECT_FEATURE_TABLES_SQL, new String[] { });
				Set<String> tableNames = new HashSet<>();

				while (cursor.moveToNext()) {
					String tableName     = cursor.getString(0);
					tableNames.add(tableName);
				}
				for (String tableName : tableNames) {
					// Closes the previous cursor at the top of each pass. On the first pass that
					// is the table-list cursor; after that it is a probe cursor left open by
					// 'continue'.
					cursor.close();

					String geomTableName = tableName + "_geometries";
					// extendContents covers every layer, so after rerunning it the loop stops.
					if (!GeoPackageManager.hasTable(gpDatabase, geomTableName)) {
						// Something hosed up -- geomTable is missing
						extendContents(gpDatabase);
						break;
					}

					// Any row in the geometries table marks this layer as populated. The probe
					// assumes that table has an id column.
					cursor = gpDatabase.rawQuery("select id from " + quoteIdentifier(geomTableName) + " limit 1", new String[] { });
					if (cursor.moveToNext()) {
						continue;
					}
					cursor.close();

					String pk = GeoPackageManager.getPrimaryColumn(gpDatabase, tableName);

					cursor = gpDatabase.rawQuery("select " + quoteIdentifier(pk) + " from " + quoteIdentifier(tableName) + " limit 1", new String[] { });
					if (cursor.moveToNext()) {

						// Something hosed up -- geomTable is empty but feature table isn't
						shouldFix = true;
						break;
					}
				}

			} catch (SQLException e) {
				LoggerFactory.getLogger().error(GPExtendedContentsDAO.class, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Fill in missing or empty geometry records
			if (shouldFix) {
				fixOldGeoPackage(gpDatabase);
			}
		}
		// Cleared because the branches above may have created tables or columns that the cache
		// does not yet reflect.
		GeoPackageManager.clearHasTableColumnCache();

		// Adds the 'identifiable' column with default 1 only when the extended-contents table
		// exists without it, then clears the cache again.
		if (GeoPackageManager.hasTable(gpDatabase, "gpkgext_extended_contents") && !GeoPackageManager.hasTableColumn(gpDatabase, "gpkgext_extended_contents", "identifiable")) {
			gpDatabase.execSQL("alter table gpkgext_extended_contents add column identifiable integer default 1;");
			GeoPackageManager.clearHasTableColumnCache();
		}
		
		// The update sets the version on every row of the version table.
		if (currentVersion != EXTENDED_CONTENTS_VERSION) {
			gpDatabase.execSQL("update gpkgext_extended_contents_version set version = ?", new Object[] { EXTENDED_CONTENTS_VERSION });
		}
	}

	/**
	 * Calls fixGeoPackageFeatureLayer for each listed layer while the layer cursor is still open;
	 * SQL errors are logged.
	 */
	private static void fixOldGeoPackage(SQLiteDatabase database) {
		SQLiteCursor cursor = null;
		try {
			cursor = database.rawQuery(SELECT_FEATURE_TABLES_SQL, new String[] { });
			
			while (cursor.moveToNext()) {
				String layerTableName = cursor.getString(0);
				String layerGeomColumn= cursor.getString(2);

				fixGeoPackageFeatureLayer(layerTableName, layerGeomColumn, database);
			}
		} catch (SQLException e) {
			LoggerFactory.getLogger().error(GPExtendedContentsDAO.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Repairs one layer in one of two ways, never both in the same call. If any feature lacks a
	 * geometries row, rows are inserted for those features with range [0, Double.MAX_VALUE) and
	 * the feature's own geometry. Otherwise, rows with a null geometry get it copied from the
	 * matching feature. Only the second path falls back to a column named 'geom'.
	 */
	private static void fixGeoPackageFeatureLayer(String layerTableName, String layerGeomColumn, SQLiteDatabase database) {
		SQLiteCursor cursor = null;
		try {
			String pk = quoteIdentifier(GeoPackageManager.getPrimaryColumn(database, layerTableName));
			String featureTable = quoteIdentifier(layerTableName);
			String geomsTable = quoteIdentifier(layerTableName + "_geometries");
			String featureGeomColumn = quoteIdentifier(layerGeomColumn);
			
			// Find missing geom table records
			cursor = database.rawQuery("select 0 from " + featureTable + " f " +
					"left join " + geomsTable + " g " +
					"on g.feature_id = f." + pk + " where g.id is null", new String[] { });
			
			// The left join with g.id null finds features without rows, and the insert uses the
			// same join, so only those features are added.
			if (cursor.moveToNext()) {
				database.execSQL("insert into " + geomsTable + " " +
						"(feature_id, min_scale_denom, max_scale_denom, " + featureGeomColumn + ") " +
						"select f." + pk + ", 0, " + Double.MAX_VALUE + ", " + "f." + featureGeomColumn + " from " + featureTable + " f " +
						" left join " + geomsTable + " g " +
						"on g.feature_id = f." + pk + " where g.id is null");
			} else {
				cursor.close();

				String geomCol = layerGeomColumn;
				if (!GeoPackageManager.hasTableColumn(database, layerTableName + "_geometries", geomCol)) {
					geomCol = "geom";
				}
				geomCol = quoteIdentifier(geomCol);
				// Find geom table records with no geometry
				cursor = database.rawQuery("select 0 from " + geomsTable + " " +
										   "where " + geomCol + " is null", new String[] { });

				// The correlated subquery matches each geometries row to its feature through
				// feature_id and the feature table's primary key.
				if (cursor.moveToNext()) {
					database.execSQL("update " + geomsTable + " " +
							"set " + geomCol + " = (select f." + featureGeomColumn  +
							" from " + featureTable + " f where f." + pk + " = feature_id) " +
							"where " + geomCol + " is null");
				}
			}
			
		} catch (SQLException e) {
			LoggerFactory.getLogger().error(GPExtendedContentsDAO.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
