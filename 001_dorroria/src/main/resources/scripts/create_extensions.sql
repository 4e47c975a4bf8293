CREATE TABLE IF NOT EXISTS gpkg_extensions (
    table_name TEXT,
    column_name TEXT,
    extension_name TEXT NOT NULL,
    definition TEXT NOT NULL,
    scope TEXT NOT NULL,
    CONSTRAINT ge_tce UNIQUE (table_name, column_name, extension_name)
);
INSERT INTO gpkg_extensions (table_name, column_name, extension_name, definition, scope)
    SELECT 'gpkgext_extended_contents', NULL, 'dorroria_extended_contents', 'Scale ranges, style packages and filters of feature tables', 'read-write'
    WHERE NOT EXISTS (SELECT 1 FROM gpkg_extensions WHERE table_name = 'gpkgext_extended_contents' AND extension_name = 'dorroria_extended_contents');
