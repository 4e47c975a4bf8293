-- Simplified geometries of ${FEATURE_TABLENAME}, one row per feature and scale band; the
-- geometry column and its spatial index are added by the caller.
CREATE TABLE IF NOT EXISTS "${FEATURE_TABLENAME}_geometries" (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    feature_id INTEGER NOT NULL,
    min_scale_denom REAL NOT NULL,
    max_scale_denom REAL NOT NULL
);
CREATE INDEX IF NOT EXISTS "${FEATURE_TABLENAME}_geometries_feature_id" ON "${FEATURE_TABLENAME}_geometries" (feature_id);
