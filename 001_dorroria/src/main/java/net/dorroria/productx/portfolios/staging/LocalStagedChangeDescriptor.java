package net.dorroria.productx.portfolios.staging;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a change staged on this device. It is built either from saved JSON or by scanning a
 * staging directory.
 */
public class LocalStagedChangeDescriptor implements StagedChangeDescriptor {
	private static final Logger LOG = LoggerFactory.getLogger();

	private String title;
	private Date date;
	private long size;
	private Set<String> revisions = new HashSet<>();
	private boolean groomed = false;

	/**
	 * Construct this change descriptor from a directory.
	 *
	 * @param stageDir Directory containing the staged files
	 */
	LocalStagedChangeDescriptor(File stageDir) {
		this(null, stageDir);
	}

	/**
	 * Construct this change descriptor from a JSON object
	 *
	 * @param jsonObject JSONObject representation of this change
	 * @param stageDir Directory containing the staged files
	 */
	LocalStagedChangeDescriptor(JSONObject jsonObject, File stageDir) {
		// asJSON writes neither size nor revisions. A JSON-loaded descriptor recomputes size from
		// disk and has an empty revision set.
		if (jsonObject != null) {
			populateFromJson(jsonObject);
			this.size = calculateSize(stageDir);
		} else {
			populateFromDir(stageDir);
		}
	}

	/**
	 * Sums file lengths recursively. A directory holding a 2 KB file and a subdirectory with 3 KB
	 * gives 5 KB. A path that is neither file nor directory gives 0.
	 */
	private long calculateSize(File f) {
		long size = 0;
		if (f.isFile()) {
			size += f.length();
		} else if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				size += calculateSize(child);
			}
		}
		return size;
	}

	/**
	 * Title of the staged change
	 *
	 * @return Title
	 */
	@Override
	@ScriptCallable
	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Date the changes were staged
	 *
	 * @return Date
	 */
	@Override
	@ScriptCallable
	public Date getDate() {
		return date;
	}

	/**
	 * Size of the staged change
	 *
	 * @return Disk space required for the staged change
	 */
	@Override
	@ScriptCallable
	public long getSize() {
		return size;
	}

	@Override
	public Set<String> getRevisions() {
		return revisions;
	}

	@Override
	public boolean isGroomed() {
		return groomed;
	}

	@Override
	public void setGroomed(boolean groomed) {
		this.groomed = groomed;
	}

	/**
	 * Serialize this staged change descriptor to JSON.
	 *
	 * @return JSONObject representing this staged change
	 * @throws JSONException
	 */
	@Override
	public JSONObject asJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		// Only type, title, date and groomed are persisted.
		jsonObject.put("type", "local");
		jsonObject.put("title", title);
		jsonObject.put("date", DateUtils.toIsoDateString(date));
		jsonObject.put("groomed", groomed);

		return jsonObject;
	}

	private void populateFromJson(JSONObject jsonObject) {

		title = jsonObject.getString("title");
		date = DateUtils.fromIsoDateString(jsonObject.getString("date"));
		groomed = jsonObject.getBoolean("groomed");
	}

	private void populateFromDir(File stageDir) {
		// A bare directory carries no metadata, so a fixed title and the current time are used.
		title = "Imported File";
		date = new Date();
		size = calculateSize(stageDir);
		for (File file : stageDir.listFiles()) {
			// Only top-level files whose whole name matches, e.g. portfolio_2.gpkg, are read.
			// Subdirectories are not searched.
			if (file.getName().matches("portfolio.*\\.gpkg")) {
				SQLiteCursor cursor = null;
				try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(file)) {
					String sql = "select revision_uuid from gpkg_revisions";
					cursor = db.rawQuery(sql, new String[0]);
					while (cursor.moveToNext()) {
						revisions.add(cursor.getString(0));
					}
				} catch (SQLException e) {
					// A failed read is logged and the scan continues, so revisions may hold only
					// some databases' entries.
					LOG.error(LocalStagedChangeset.class, e.getMessage(), e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
	}

}
