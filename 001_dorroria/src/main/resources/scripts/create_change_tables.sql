CREATE TABLE IF NOT EXISTS gpkg_revisions (
    revision_uuid TEXT NOT NULL PRIMARY KEY,
    parent_revision_uuid TEXT,
    CONSTRAINT rev_parent_uk UNIQUE (revision_uuid, parent_revision_uuid)
);
CREATE TABLE IF NOT EXISTS gpkg_revisions_audits (
    revision_uuid TEXT NOT NULL,
    device_id TEXT,
    device TEXT,
    manufacturer TEXT,
    model TEXT,
    product TEXT,
    username TEXT,
    sync_date TEXT
);
CREATE TABLE IF NOT EXISTS gpkg_feature_uuids (
    table_name TEXT NOT NULL,
    column_name TEXT NOT NULL,
    feature_id INTEGER NOT NULL,
    feature_uuid TEXT NOT NULL,
    CONSTRAINT feature_uuid_uk UNIQUE (feature_uuid)
);
CREATE INDEX IF NOT EXISTS gpkg_feature_uuids_feature ON gpkg_feature_uuids (table_name, feature_id);
CREATE TABLE IF NOT EXISTS gpkg_change_log (
    change_id INTEGER PRIMARY KEY AUTOINCREMENT,
    table_name TEXT NOT NULL,
    feature_uuid TEXT NOT NULL,
    change_type TEXT NOT NULL,
    change_date TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
    revision_uuid TEXT
);
CREATE INDEX IF NOT EXISTS gpkg_change_log_feature ON gpkg_change_log (feature_uuid);
CREATE TABLE IF NOT EXISTS gpkg_change_historic_values (
    change_id INTEGER NOT NULL,
    attribute_id TEXT NOT NULL,
    historic_value TEXT
);
