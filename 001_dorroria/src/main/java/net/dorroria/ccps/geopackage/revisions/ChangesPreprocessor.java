/*
 * Collapses a list of incoming changes so each feature keeps only the changes that still matter,
 * rewriting the caller's list in place. It then removes local change log entries that would clash
 * with the kept changes. Changes are grouped by feature UUID in first-seen order, each group is
 * reduced by the switch rules, and the survivors are appended back group by group.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

class ChangesPreprocessor {

	private static final Logger LOG = LoggerFactory.getLogger();
	
	static void preprocessChanges(List<Change> changes, SQLiteDatabase db) {
		Map<String, List<Change>> groupedChanges = new LinkedHashMap<>();
		
		for(Change change : changes) {
			List<Change> featureChanges = groupedChanges.get(change.getFeatureUUID());
			
			if(featureChanges == null) {
				featureChanges = new LinkedList<>();
				groupedChanges.put(change.getFeatureUUID(), featureChanges);
			}
			
			featureChanges.add(change);
		}
		
		// The caller's list is emptied and refilled, so its order becomes grouped by feature.
		changes.clear();
		Set<String> changeLogUpdatesToDelete = new HashSet<>();
		Set<String> changeLogDeletesToDelete = new HashSet<>();
		
		for(Map.Entry<String, List<Change>> e : groupedChanges.entrySet()) {
			List <Change> featureChanges = e.getValue();
			List<Change> changesToKeep = new LinkedList<>();
			boolean hasSeenInsert = false;
			boolean hasSeenUpdate = false;
			boolean hasSeenDelete = false;
			
			for(Iterator<Change> it = featureChanges.iterator(); it.hasNext(); ) {
				Change change = it.next();
				
				// Examples: [UPDATE, UPDATE] keeps the first UPDATE; [INSERT, UPDATE] keeps
				// INSERT; [UPDATE, DELETE] keeps DELETE; [INSERT, DELETE] keeps nothing, because
				// the DELETE clears the list and is dropped after an INSERT.
				switch(change.getChangeType()) {
					case INSERT:
						if(!hasSeenDelete) {
							changesToKeep.add(change);
						}

						hasSeenInsert = true;
						break;
					case UPDATE:
						if(!hasSeenDelete && !hasSeenInsert && !hasSeenUpdate) {
							changesToKeep.add(change);
						}
						
						hasSeenUpdate = true;
						break;
					case DELETE:
						changesToKeep.clear();
						
						if(!hasSeenDelete && !hasSeenInsert) {
							changesToKeep.add(change);
						}
						
						hasSeenDelete = true;
						break;
				}
			}
			
			if(!changesToKeep.isEmpty()) {
				changes.addAll(changesToKeep);
				
				// A kept UPDATE drops the feature's local DELETE log rows, and a kept DELETE drops
				// its local UPDATE log rows.
				for(Change change : changesToKeep) {
					if(change.getChangeType() == RevisionsDAO.ChangeType.UPDATE) {
						changeLogDeletesToDelete.add(e.getKey());
					} else if (change.getChangeType() == RevisionsDAO.ChangeType.DELETE) {
						changeLogUpdatesToDelete.add(e.getKey());
					}
				}
			}
		}
		
		deleteFromChangelog(changeLogDeletesToDelete, RevisionsDAO.ChangeType.DELETE, db);
		deleteFromChangelog(changeLogUpdatesToDelete, RevisionsDAO.ChangeType.UPDATE, db);
	}

	private static void deleteFromChangelog(Set<String> featureUuids, RevisionsDAO.ChangeType type, SQLiteDatabase db) {
		if(featureUuids == null || featureUuids.isEmpty()) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("delete from gpkg_change_log ");
		sb.append("where change_type = '");
		sb.append(type.name());
		// The type name is written into the SQL, while each UUID gets its own placeholder; two
		// UUIDs give "in (?, ?)".
		sb.append("' and feature_uuid in (");
		
		int count = 0;
		Object[] bindArgs = new Object[featureUuids.size()];
		
		for(String featureUuid : featureUuids) {
			if(count > 0) {
				sb.append(", ");
			}
			
			sb.append("?");
			bindArgs[count++] = featureUuid;
		}
		
		sb.append(")");
		
		try {
			db.execSQL(sb.toString(), bindArgs);
		} catch (SQLException e) {
			LOG.error(ChangesPreprocessor.class, e.getMessage(), e);
		}
	}
}
