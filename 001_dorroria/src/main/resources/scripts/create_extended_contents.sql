CREATE TABLE IF NOT EXISTS gpkgext_extended_contents (
    table_name TEXT NOT NULL PRIMARY KEY,
    max_scale_denom REAL,
    style_pkg TEXT,
    identifiable INTEGER DEFAULT 1,
    layer_filter TEXT
);
