CREATE TABLE IF NOT EXISTS "${tableName}_style_images" (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    path TEXT,
    data BLOB
);
CREATE TABLE IF NOT EXISTS "${tableName}_style_rules" (
    id INTEGER PRIMARY KEY,
    ordinal_pos INTEGER,
    min_scale_denom REAL,
    max_scale_denom REAL,
    is_else INTEGER DEFAULT 0,
    rule_type INTEGER DEFAULT 0
);
CREATE TABLE IF NOT EXISTS "${tableName}_styles" (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    rule_id INTEGER NOT NULL,
    ordinal_pos INTEGER,
    stroke_colour TEXT,
    stroke_weight REAL,
    stroke_opacity REAL,
    stroke_join TEXT,
    stroke_cap TEXT,
    dash_pattern TEXT,
    line_pattern INTEGER,
    fill_colour TEXT,
    fill_opacity REAL,
    fill_pattern INTEGER,
    text_colour TEXT,
    text_opacity REAL,
    font_family TEXT,
    font_size INTEGER,
    label_expr TEXT,
    image INTEGER,
    image_opacity REAL,
    image_scale REAL,
    delta_x REAL,
    delta_y REAL,
    horiz_align TEXT,
    vert_align TEXT,
    halo_colour TEXT,
    halo_radius REAL,
    wrap_width REAL,
    text_transform TEXT,
    text_placement TEXT,
    text_spacing REAL,
    priority INTEGER,
    line_offset INTEGER
);
