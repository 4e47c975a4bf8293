/*
 * Turns a list of staged changes into per-GeoPackage, per-layer counts of inserts, updates and
 * deletes for script callers. The constructor reads each change's "GeoPackages" details once and
 * groups the entries by featureUuid into file summaries. Each file summary opens its GeoPackage
 * from the portfolio's files directory on first need. It then matches each changed table name,
 * ignoring case, to a feature layer or to a related table of one. Counts for a feature table go
 * straight onto that layer's summary. Counts for a related table are kept under the relation name,
 * and the getters return results sorted by filename or layer title.
 */
package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.productx.portfolios.Portfolio;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * helper class which walks through the staging change list and summarizes
 * all the changes per geopackage.
 */
public class StagingSummary {

	/**
	 * Keyed by featureUuid, so every staged change that touches the same GeoPackage adds into one
	 * file summary.
	 */
	private Map<String, GeoPackageFileStagingSummary> gpkgSummaryMap = new HashMap<String, GeoPackageFileStagingSummary>();
	private Portfolio portfolio;

	public StagingSummary(Portfolio portfolio, List<StagedChange> stagedChanges) {
		this.portfolio = portfolio;
		// All counting happens here, so the summary is a snapshot of the list passed in and does
		// not follow later staged changes.
		populate(stagedChanges);
	}

	private void populate(List<StagedChange> stagedChanges) {
		Iterator<StagedChange> changeIter = stagedChanges.iterator();
		while (changeIter.hasNext()) {
			StagedChange stagedChange = changeIter.next();
			JSONObject details = stagedChange.getDetails();
			// A change with no GeoPackage details adds nothing and is skipped.
			if (!details.has("GeoPackages")) {
				continue;
			}

			JSONArray gpkgArray = details.getJSONArray("GeoPackages");
			for (int i = 0; i < gpkgArray.length(); i++) {
				processGpkgDetails(gpkgArray.getJSONObject(i));
			}
		}
	}

	private void processGpkgDetails(JSONObject gpkgDetails) {
		// An entry without "layers" is ignored before any file summary exists, so it cannot create
		// an empty file summary.
		if (!gpkgDetails.has("layers")) {
			return;
		}

		String featureUuid = gpkgDetails.getString("featureUuid");
		GeoPackageFileStagingSummary fileSummary = gpkgSummaryMap.get(featureUuid);
		if (fileSummary == null) {
			// The filename is taken from the first entry seen for this featureUuid; later entries
			// with the same uuid keep that name.
			fileSummary = new GeoPackageFileStagingSummary(featureUuid, gpkgDetails.getString("filename"));
			gpkgSummaryMap.put(featureUuid, fileSummary);
		}

		JSONArray layersArray = gpkgDetails.getJSONArray("layers");
		for (int i = 0; i < layersArray.length(); i++) {
			fileSummary.processLayer(layersArray.getJSONObject(i));
		}
	}


	@ScriptCallable
	public List<GeoPackageFileStagingSummary> getFileStagingSummary() {
		// Builds a new list on each call, sorted by filename, so callers cannot change the map
		// through it.
		List<GeoPackageFileStagingSummary> list = new LinkedList<GeoPackageFileStagingSummary>(gpkgSummaryMap.values());
		Collections.sort(list, new Comparator<GeoPackageFileStagingSummary>() {
			public int compare(GeoPackageFileStagingSummary g1, GeoPackageFileStagingSummary g2) {
				return g1.filename.compareTo(g2.filename);
			}
		});

		return list;
	}

	/**
	 * summary of staging information for each geopackage file.
	 */
	public class GeoPackageFileStagingSummary {
		private String featureUuid;
		private String filename;
		private GeoPackage geoPackage;
		/**
		 * Keys are lower-cased table names. A related table and its primary table can both point
		 * at the same summary object.
		 */
		private Map<String, GeoPackageLayerStagingSummary> layerSummaryMap = new HashMap<String, GeoPackageLayerStagingSummary>();
		/**
		 * Holds at most one summary per layer title, in first-seen order until
		 * getLayerStagingSummary sorts it.
		 */
		private List<GeoPackageLayerStagingSummary> layerSummaryList = new LinkedList<GeoPackageLayerStagingSummary>();
		private Set<String> processedLayerNames = new HashSet<String>();
		/**
		 * True for tables matched as a related table's foreign table and false for feature tables;
		 * tables never matched have no entry.
		 */
		private Map<String, Boolean> isRelatedTableMap = new HashMap<String, Boolean>();
		private Map<String, String> relationNameMap = new HashMap<String, String>();

		private GeoPackageFileStagingSummary(String featureUuid, String filename) {
			this.featureUuid = featureUuid;
			this.filename = filename;
		}

		@ScriptCallable
		public String getFilename() {
			return filename;
		}

		@ScriptCallable
		public List<GeoPackageLayerStagingSummary> getLayerStagingSummary() {
			// Sorts the stored list in place by title and returns that same list, not a copy.
			Collections.sort(layerSummaryList, new Comparator<GeoPackageLayerStagingSummary>() {
				public int compare(GeoPackageLayerStagingSummary f1, GeoPackageLayerStagingSummary f2) {
					return f1.layerName.compareTo(f2.layerName);
				}
			});

			return layerSummaryList;
		}

		private void processLayer(JSONObject layerObj) {
			String tableName = layerObj.getString("tableName");
			GeoPackageLayerStagingSummary summary = getLayerSummary(tableName);
			if (summary == null) {
				return;
			}

			// A missing count key counts as 0, so a layer entry can list only the operations that
			// happened.
			int inserts = layerObj.optInt("INSERT", 0);
			int updates = layerObj.optInt("UPDATE", 0);
			int deletes = layerObj.optInt("DELETE", 0);

			// Example: a related table reporting INSERT 3 and DELETE 1 under relation R adds {3,
			// 0, 1} to relatedUpdates[R], while the layer's own counts stay unchanged.
			if (isRelatedTable(tableName)) {
				String relationName = getRelationName(tableName);
				int[] changes = summary.relatedUpdates.get(relationName);
				if (changes == null) {
					changes = new int[] {0, 0, 0};
					summary.relatedUpdates.put(relationName, changes);
				}

				changes[0] += inserts;
				changes[1] += updates;
				changes[2] += deletes;
			} else {
				summary.inserts += inserts;
				summary.updates += updates;
				summary.deletes += deletes;
			}
		}

		/**
		 * Returns the cached summary for the table or builds one from the GeoPackage's layers;
		 * null means no feature layer or related table matched.
		 */
		private GeoPackageLayerStagingSummary getLayerSummary(String tableName) {
			GeoPackageLayerStagingSummary layerSummary = layerSummaryMap.get(tableName.toLowerCase());
			if (layerSummary != null) {
				return layerSummary;
			}

			// The GeoPackage is opened only when a table misses the cache. If opening fails, null
			// is returned and the next call tries again.
			if (geoPackage== null) {
				File baseFilesDir = new File(portfolio.getBaseDirectory(), "files");
				File fileDir = new File(baseFilesDir, featureUuid);
				File gpkgFile = new File(fileDir, filename);
				geoPackage = GeoPackageManager.getInstance().getGeoPackage(gpkgFile.getAbsolutePath(), false);
				if (geoPackage == null) {
					return null;
				}
			}

			if (geoPackage.getLayers() != null) {
				for (GeoPackageLayer layer : geoPackage.getLayers()) {
					if (!(layer instanceof GeoPackageFeatureLayer)) {
						continue;
					}

					GeoPackageFeatureLayer fLayer = (GeoPackageFeatureLayer) layer;
					// A direct match with a feature layer's table is checked before that layer's
					// related tables.
					if (tableName.equalsIgnoreCase(fLayer.getTableName())) {
						layerSummary = layerSummaryMap.get(tableName.toLowerCase());
						if (layerSummary == null) {
							layerSummary = new GeoPackageLayerStagingSummary(fLayer.getTitle());
							layerSummaryMap.put(tableName.toLowerCase(), layerSummary);
						}
						// Marks the table as a plain layer table, so processLayer adds its counts
						// to the layer totals.
						isRelatedTableMap.put(tableName.toLowerCase(), false);
						break;
					}

					Map<String, List<GeoPackageRelatedTable>> relatedTables = fLayer.getRelatedTables();
					if (relatedTables != null && !relatedTables.isEmpty()) {
						for (List<GeoPackageRelatedTable> list : relatedTables.values()) {
							for (GeoPackageRelatedTable relatedTable : list) {
								// Only the foreign table of a relation is matched here; the
								// summary still takes its title from the owning feature layer.
								if (!tableName.equalsIgnoreCase(relatedTable.getForeignTable())) {
									continue;
								}

								layerSummary = layerSummaryMap.get(tableName.toLowerCase());
								if (layerSummary == null) {
									layerSummary = new GeoPackageLayerStagingSummary(fLayer.getTitle());
									layerSummaryMap.put(tableName.toLowerCase(), layerSummary);
									// The primary table is mapped to the same summary without an
									// isRelatedTableMap entry, so its later changes count as plain
									// layer changes.
									layerSummaryMap.put(relatedTable.getPrimaryTable().toLowerCase(), layerSummary);
								}
								isRelatedTableMap.put(tableName.toLowerCase(), true);
								relationNameMap.put(tableName.toLowerCase(), relatedTable.getRelationName());
								break;
							}

							if (layerSummary != null) {
								break;
							}
						}
					}

					if (layerSummary != null) {
						break;
					}
				}
			}

			// A second summary that shares an already-listed title is still cached and counted,
			// but it is not added to the returned list.
			if (layerSummary != null && processedLayerNames.add(layerSummary.layerName)) {
				layerSummaryList.add(layerSummary);
			}

			return layerSummary;
		}

		private boolean isRelatedTable(String tableName) {
			Boolean isRelatedTable = isRelatedTableMap.get(tableName.toLowerCase());
			// An unmatched table, with no map entry, counts as not related.
			return (isRelatedTable != null && isRelatedTable);
		}

		private String getRelationName(String tableName) {
			return relationNameMap.get(tableName.toLowerCase());
		}
	}

	/**
	 * summary of staging information for a layer.
	 */
	public class GeoPackageLayerStagingSummary {

		private String layerName;
		private int inserts;
		private int updates;
		private int deletes;
		/**
		 * Per relation name, holds an int array of {inserts, updates, deletes}.
		 */
		private Map<String, int[]> relatedUpdates = new HashMap<String, int[]>();

		private GeoPackageLayerStagingSummary(String layerName) {
			this.layerName = layerName;
		}

		@ScriptCallable
		public String getLayerName() {
			return layerName;
		}

		@ScriptCallable
		public String getSummaryString() {
			StringBuilder sb = new StringBuilder();
			// Example: inserts 2, updates 1, deletes 0 gives "Added: 2\nUpdated: 1", because zero
			// counts are left out.
			if (inserts > 0) {
				sb.append("Added: ").append(inserts).append("\n");
			}

			if (updates > 0) {
				sb.append("Updated: ").append(updates).append("\n");
			}

			if (deletes > 0) {
				sb.append("Deleted: ").append(deletes).append("\n");
			}

			if (!relatedUpdates.isEmpty()) {
				List<String> relationTypes = new LinkedList<String>(relatedUpdates.keySet());
				// Relation names are sorted so the lines come out in a stable order.
				Collections.sort(relationTypes);
				Iterator<String> typeIter = relationTypes.iterator();
				while (typeIter.hasNext()) {
					String relationType = typeIter.next();
					int[] changes = relatedUpdates.get(relationType);
					if (changes == null) {
						continue;
					}

					// Only added and deleted counts are printed for relations; index 1 holds
					// updates.
					if (changes[0] > 0) {
						sb.append(relationType).append(" Added: ").append(changes[0]).append("\n");
					}
					if (changes[2] > 0) {
						sb.append(relationType).append(" Deleted: ").append(changes[2]).append("\n");
					}
				}
			}

			// trim drops the trailing newline and returns an empty string when there are no
			// changes.
			return sb.toString().trim();
		}
	}

}
