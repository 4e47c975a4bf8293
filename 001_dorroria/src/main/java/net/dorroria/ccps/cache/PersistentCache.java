/*
 * Stores cache entries on disk. Each value goes to its own file, named by a random UUID, in the
 * environment cache directory. A per-cache table a_cache_<name> maps each key to that file along
 * with an access count, a last access time and an expiry, both times in milliseconds. Reads look
 * up the file name by key, have the subclass read the file, and record the access. Writes remove
 * any old entry, have the subclass write a fresh file and insert a row. Purging deletes rows and
 * their files together: expired entries first, then the least recently accessed.
 */
package net.dorroria.ccps.cache;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.datamodel.Database;
import net.dorroria.ccps.util.EnvironmentFactory;

public abstract class PersistentCache<V> extends AbstractPurgingCache<V> {

	/**
	 * In these templates [CACHE_NAME] is replaced by the cache name in the constructor. key is the
	 * primary key, so a table holds at most one row per key.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS a_cache_[CACHE_NAME] (key TEXT PRIMARY KEY, " + "filename TEXT, access_count INTEGER default 1, " + "access INTEGER, expiry INTEGER)";
	private static final String CREATE_EXPIRY_INDEX_SQL = "CREATE INDEX IF NOT EXISTS c_exp_[CACHE_NAME]_idx ON a_cache_[CACHE_NAME](expiry)";
	private static final String CREATE_ACCESS_INDEX_SQL = "CREATE INDEX IF NOT EXISTS c_acc_[CACHE_NAME]_idx ON a_cache_[CACHE_NAME](access)";

	private File dir;
	/**
	 * These statements are built once per instance from the cache name, because each cache has its
	 * own table.
	 */
	private final String GET_CACHE_SIZE_SQL;
	private final String SELECT_ALL_FILENAMES_SQL;
	private final String SELECT_FILENAME_BY_KEY_SQL;
	private final String SELECT_ALL_KEYS_SQL;
	private final String TOUCH_SQL;
	private final String STORE_SQL;
	private final String CACHE_TABLE_NAME;

	private static final String TRUE_SQL = "1=1";
	private static final String KEY_EQUAL_SQL = "key = ?";

	public PersistentCache(String name, int purgeLimit, int purgePercentage) {
		super(name, purgeLimit, purgePercentage);
		// Tables and indexes are created only if absent, so constructing a cache with the same
		// name again reuses its existing rows and files. The expiry and access indexes match the
		// two filters that purge uses.
		getDb().execSQL(CREATE_TABLE_SQL.replace("[CACHE_NAME]", name));
		getDb().execSQL(CREATE_EXPIRY_INDEX_SQL.replace("[CACHE_NAME]", name));
		getDb().execSQL(CREATE_ACCESS_INDEX_SQL.replace("[CACHE_NAME]", name));
		this.dir = EnvironmentFactory.getCacheDirectory();
		this.CACHE_TABLE_NAME = "a_cache_" + name;
		this.GET_CACHE_SIZE_SQL = "SELECT count(*) FROM a_cache_" + name;
		this.SELECT_ALL_FILENAMES_SQL = "SELECT filename FROM a_cache_" + name;
		this.SELECT_FILENAME_BY_KEY_SQL = "SELECT filename FROM a_cache_" + name + " WHERE key = ?";
		this.SELECT_ALL_KEYS_SQL = "SELECT key FROM a_cache_" + name;
		this.TOUCH_SQL = "UPDATE a_cache_" + name + " SET access_count = access_count + 1, access = ? WHERE key = ?";
		this.STORE_SQL = "INSERT INTO a_cache_" + name + " (key, filename, access_count, access, expiry) VALUES (?, ?, 1, ?, ?)";
	}

	@Override
	public synchronized void put(CacheObject<V> cacheObject) {
		// A null value removes the key instead of storing anything.
		if (cacheObject.getValue() == null) {
			clear(cacheObject.getKey());
		} else {
			_put(cacheObject);
		}
	}

	@Override
	public void clear() {
		// The rows and their files go first, then the superclass clears whatever it holds.
		purgeAll();
		super.clear();
	}

	@Override
	public void put(Set<CacheObject<V>> cacheObjects) {
		for (CacheObject<V> cacheObject : cacheObjects) {
			put(cacheObject);
		}
	}

	@Override
	protected int getSize() {
		int size = 0;
		Database db = getDb();
		SQLiteCursor cursor = null;
		try {
			cursor = db.rawQuery(GET_CACHE_SIZE_SQL, null);
			// count(*) returns a single row, so size stays 0 only if no row comes back.
			if (cursor.moveToNext()) {
				size = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return size;
	}

	@Override
	protected void purgeAll() {
		Database db = getDb();
		SQLiteCursor cursor = null;
		// File names are collected before the rows are deleted, because once the rows are gone
		// nothing records which files belong to this cache.
		Set<String> filesToDelete = new HashSet<String>();
		try {
			cursor = db.rawQuery(SELECT_ALL_FILENAMES_SQL, null);
			while (cursor.moveToNext()) {
				filesToDelete.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		db.delete(CACHE_TABLE_NAME, "1=1", null);
		for (String name : filesToDelete) {
			if (name != null) {
				File file = new File(dir, name);
				file.delete();
			}
		}
	}

	@Override
	protected void purge(int numberToPurge) {
		Database db = getDb();
		SQLiteCursor cursor = null;
		Set<String> toDelete = new HashSet<String>();
		long now = System.currentTimeMillis();
		Set<String> expired = new HashSet<String>();
		try {
			cursor = db.rawQuery("SELECT filename FROM a_cache_" + name + " WHERE expiry < " + now, null);
			while (cursor.moveToNext()) {
				expired.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		toDelete.addAll(expired);
		// Expired rows are deleted before the oldest query runs, so that query cannot pick them
		// again.
		db.delete(CACHE_TABLE_NAME, "expiry < " + now, null);
		Set<String> oldest = new HashSet<String>();
		try {
			// a negative LIMIT means "no limit" in SQLite, so clamp at zero
			cursor = db.rawQuery("SELECT filename FROM a_cache_" + name + " ORDER BY access LIMIT " + Math.max(0, numberToPurge - expired.size()), null);
			while (cursor.moveToNext()) {
				oldest.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		toDelete.addAll(oldest);
		StringBuilder sb = new StringBuilder();
		sb.append("filename IN (");
		// One placeholder is added per collected file name and bound from toDelete below. The
		// expired rows are already gone by now, so this removes the chosen oldest rows.
		for (int i = 0; i < toDelete.size(); ++i) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append("?");
		}
		sb.append(")");
		db.delete(CACHE_TABLE_NAME, sb.toString(), toDelete.toArray(new String[] {}));
		for (String name : toDelete) {
			if (name != null) {
				File file = new File(dir, name);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	@Override
	public V get(String key) {
		V result = null;
		SQLiteCursor cursor = null;
		try {
			cursor = getDb().rawQuery(SELECT_FILENAME_BY_KEY_SQL, new String[] { key });
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				result = read(new File(dir, name));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (result != null) {
			// Touching adds one to access_count and sets access to now, which moves the entry to
			// the back of the order purge uses.
			touch(key);
		}
		return (result != null) ? result : super.get(key);
	}

	@Override
	public void clear(String key) {
		Database db = getDb();
		SQLiteCursor cursor = null;
		try {
			cursor = db.rawQuery(SELECT_FILENAME_BY_KEY_SQL, new String[] { key });
			List<String> filesToDelete = new LinkedList<String>();
			while (cursor.moveToNext()) {
				filesToDelete.add(cursor.getString(0));
			}
			db.delete(CACHE_TABLE_NAME, KEY_EQUAL_SQL, new String[] { key });
			for (String file : filesToDelete) {
				new File(dir, file).delete();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		super.clear(key);
	}

	@Override
	protected void _put(CacheObject<V> cacheObject) {
		// The lock is held across clear, write and insert, so two puts cannot interleave between
		// removing an old row and inserting the new one.
		synchronized (this) {
			// Removing the old entry first deletes its file and frees the primary key, so the
			// INSERT below does not collide with an existing row.
			clear(cacheObject.getKey());
			String name = UUID.randomUUID().toString();
			write(new File(dir, name), cacheObject.getValue());
			// Access starts at now and expiry comes from the object, so getExpiry() must not be
			// null here.
			getDb().execSQL(STORE_SQL, new String[] { cacheObject.getKey(), name, Long.toString(System.currentTimeMillis()), Long.toString(cacheObject.getExpiry().getTime()) });
		}
	}

	private void touch(String key) {
		getDb().execSQL(TOUCH_SQL, new String[] { Long.toString(System.currentTimeMillis()), key });
	}

	private Database getDb() {
		// A writable handle is fetched from the DataModel singleton on every call rather than kept
		// in a field.
		return DataModel.getInstance().getWritableDatabase();
	}

	protected abstract V read(File file);

	protected abstract void write(File file, V value);

	@Override
	public void visit(Visitor<V> visitor) {
		SQLiteCursor cursor = null;
		try {
			cursor = getDb().rawQuery(SELECT_ALL_KEYS_SQL, new String[] {});
			while (cursor.moveToNext()) {
				String key = cursor.getString(0);
				// Each value is loaded through get, so visiting also touches every entry that
				// reads successfully. A key whose file cannot be read is passed along with
				// whatever super.get returns.
				V value = get(key);
				visitor.visitEntry(key, value);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected PurgeTask<V> getPurgeTask() {
		// Each task gets a distinct id built from the cache name and a fresh UUID, with a period
		// of 5000.
		return new PersistentPurgeTask<V>("PersistentCache PurgeTask : " + name + " : " + UUID.randomUUID().toString(), 5000L, this);
	}

	public static class PersistentPurgeTask<V> extends PurgeTask<V> {
		public PersistentPurgeTask(String id, long period, AbstractPurgingCache<V> cache) {
			super(id, period, cache);
		}

		@Override
		int getMaxBackgroundCount() {
			return -1;
		}
	}
}
