/*
 * Gathers vector style packages for a GeoPackage tile layer, or for a list of semantic
 * annotations, by reading style sheet records from the GeoPackage's SQLite database. Each record
 * goes to the MapBox or SLD parser according to its format string. Every parsed map is merged into
 * one insertion-ordered result, so a later key replaces an earlier one. A per-call set of handled
 * style sheet ids stops the same id being read twice in one call. A static cache keyed by record
 * id plus GeoPackage path lets some paths reuse parsed results across calls. A separate method
 * parses a lone style document string, falling back to a second parser when the first throws.
 */
package net.dorroria.ccps.geopackage.style;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.context.GeoPackageContextStyle;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileLayer;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.geopackage.style.sld.SLDStyleParser;
import net.dorroria.ccps.geopackage.style.sld.ext3dd.SL3DDStyleParser;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileInfo;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;

public class VectorStyleParser {
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Shared by every call and never cleared in this class, so a cached parse lasts for the life
     * of the class. Keys are the record id followed directly by a path. Values are the parser maps
     * themselves; callers only receive copies of their entries through putAll.
     */
    private static Map<String, LinkedHashMap<String, VectorStylePackage>> styleCache = new HashMap<>();

    /**
     * For a vector tile layer, each tile info takes exactly one source. A style set id is used
     * only when the layer has no semantic annotations; otherwise layer references are used when
     * present, else the semantic annotations. For example, a style set id with annotations and no
     * references falls through to the annotation branch. Other layers use only layer-level
     * references. Returns an empty map when nothing matches.
     */
    public static LinkedHashMap<String, net.dorroria.ccps.geopackage.style.VectorStylePackage> parse(GeoPackageTileLayer geoPackageLayer) throws MapBoxStyleException, SQLException {
        LinkedHashMap<String, net.dorroria.ccps.geopackage.style.VectorStylePackage> styles = new LinkedHashMap<>();
        // Shared by all three branches. Because ids are stored as text, a reference to sheet 7 and
        // an annotation naming sheet 7 both become "7", and only the first is read.
        Set<String> retrievedStyles = new HashSet<>();
        if (geoPackageLayer instanceof GeoPackageVectorTileLayer) {
            GeoPackageVectorTileLayer vtLayer = (GeoPackageVectorTileLayer) geoPackageLayer;
            for (VectorTileInfo layer : vtLayer.getInfoMap().values()) {
                if (layer.getVtLayer().getStyleSetID() != null && (layer.getVtLayer().getSemanticAnnotations() == null || layer.getVtLayer().getSemanticAnnotations().isEmpty())) {
                    if (!retrievedStyles.contains(layer.getVtLayer().getStyleSetID())) {
                        // Opens a database handle for each new id, and try-with-resources closes
                        // it before the id is recorded.
                        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackageFile(), true)) {
                            List<GeoPackageContextStyle> styleContent = GeoPackageManager.getStyles(layer.getVtLayer().getStyleSetID(), db);
                            for (GeoPackageContextStyle style : styleContent) {
                                // Format matching ignores case. Records in any other format are
                                // skipped without notice. This branch has no cache, and parser
                                // exceptions propagate out of parse.
                                if ("mbstyle".equalsIgnoreCase(style.getFormat())) {
                                    LinkedHashMap<String, VectorStylePackage> result = MapBoxStyleParser.parse(style, geoPackageLayer.getGeoPackageFile());
                                    if (result != null) {
                                        // putAll replaces any entry whose key an earlier style
                                        // already produced.
                                        styles.putAll(result);
                                    }
                                } else if ("sld".equalsIgnoreCase(style.getFormat())) {
                                    LinkedHashMap<String, VectorStylePackage> result = SLDStyleParser.parse(style);
                                    if (result != null) {
                                        styles.putAll(result);
                                    }
                                }
                            }
                        }
                        // Recorded only after the database block finishes, so an exception from
                        // getStyles or a parser leaves the id unmarked as it leaves the method.
                        retrievedStyles.add(layer.getVtLayer().getStyleSetID());
                    }
                } else if (layer.getVtLayer().getReferences() != null && !layer.getVtLayer().getReferences().isEmpty()) {
                    for (GeoPackageStyleReference reference : layer.getVtLayer().getReferences()) {
                        if (!retrievedStyles.contains(reference.getStylesheetId() + "")) {
                            try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackageFile(), true)) {
                                List<GeoPackageContextStyle> styleContent = GeoPackageManager.getStyles(reference.getStylesheetId() , db);
                                for (GeoPackageContextStyle style : styleContent) {
                                    // The id and path are joined with no separator; id 12 with
                                    // path "/data/a.gpkg" gives "12/data/a.gpkg".
                                    String cacheKey = style.getId() + geoPackageLayer.getGeoPackage().getGeoPackagePath();
                                    if (! styleCache.containsKey(cacheKey)) {
                                        // A parser failure is logged and swallowed so the
                                        // remaining records still load. Nothing is cached for it,
                                        // so a later call will try that record again.
                                        try {
                                            if ("mbstyle".equalsIgnoreCase(style.getFormat())) {
                                                LinkedHashMap<String, VectorStylePackage> result = MapBoxStyleParser.parse(style, geoPackageLayer.getGeoPackageFile());
                                                if (result != null) {
                                                    styles.putAll(result);
                                                    // Only non-null results are cached, so a null result
                                                    // is parsed again on the next call.
                                                    styleCache.put(cacheKey, result);
                                                }
                                            } else if ("sld".equalsIgnoreCase(style.getFormat())) {
                                                LinkedHashMap<String, VectorStylePackage> result = SLDStyleParser.parse(style);
                                                if (result != null) {
                                                    styles.putAll(result);
                                                    styleCache.put(cacheKey, result);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            LOG.error(VectorStyleParser.class, "Unable to parse style document", ex);
                                        }
                                    } else {
                                        // A cache hit merges the stored result without parsing the
                                        // document again.
                                        styles.putAll(styleCache.get(cacheKey));
                                    }
                                }
                            }
                            retrievedStyles.add(reference.getStylesheetId() + "");
                        }
                    }
                } else if (layer.getVtLayer().getSemanticAnnotations() != null && !layer.getVtLayer().getSemanticAnnotations().isEmpty()) {
                    for (GeoPackageStyle semanticAnnotation : layer.getVtLayer().getSemanticAnnotations()) {
                        if (semanticAnnotation.getStylesheets() != null && !semanticAnnotation.getStylesheets().isEmpty()) {
                            for (Integer styleSheetId : semanticAnnotation.getStylesheets()) {
                                if (!retrievedStyles.contains(styleSheetId + "")) {
                                    try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackageFile(), true)) {
                                        List<GeoPackageContextStyle> styleContent = GeoPackageManager.getStyles(styleSheetId.intValue(), db);
                                        for (GeoPackageContextStyle style : styleContent) {
                                            // Unlike the other branches, this one also accepts the
                                            // MIME-style format strings. It does not use the
                                            // cache, and parser exceptions are not caught.
                                            if ("mbstyle".equalsIgnoreCase(style.getFormat()) || "application/json".equalsIgnoreCase(style.getFormat())) {
                                                LinkedHashMap<String, VectorStylePackage> result = MapBoxStyleParser.parse(style, geoPackageLayer.getGeoPackageFile());
                                                if (result != null) {
                                                    styles.putAll(result);
                                                }
                                            } else if ("sld".equalsIgnoreCase(style.getFormat()) || "application/vnd.ogc.sld+xml".equalsIgnoreCase(style.getFormat())) {
                                                LinkedHashMap<String, VectorStylePackage> result = SLDStyleParser.parse(style);
                                                if (result != null) {
                                                    styles.putAll(result);
                                                }
                                            }
                                        }
                                    }
                                    // Marked after the database block, as in the style set branch.
                                    retrievedStyles.add(styleSheetId + "");
                                }
                            }
                        }
                    }
                }
            }
        } else if (geoPackageLayer.getReferences() != null && !geoPackageLayer.getReferences().isEmpty()) {
            // Layer-level references follow the same cached, exception-logging flow as the vector
            // reference branch.
            for (GeoPackageStyleReference reference : geoPackageLayer.getReferences()) {
                if (!retrievedStyles.contains(reference.getStylesheetId() + "")) {
                    try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageLayer.getGeoPackageFile(), true)) {
                        List<GeoPackageContextStyle> styleContent = GeoPackageManager.getStyles(reference.getStylesheetId() , db);
                        for (GeoPackageContextStyle style : styleContent) {
                            String cacheKey = style.getId() + geoPackageLayer.getGeoPackage().getGeoPackagePath();
                            if (! styleCache.containsKey(cacheKey)) {
                                try {
                                    if ("mbstyle".equalsIgnoreCase(style.getFormat())) {
                                        LinkedHashMap<String, VectorStylePackage> result = MapBoxStyleParser.parse(style, geoPackageLayer.getGeoPackageFile());
                                        if (result != null) {
                                            styles.putAll(result);
                                            styleCache.put(cacheKey, result);
                                        }
                                    } else if ("sld".equalsIgnoreCase(style.getFormat())) {
                                        LinkedHashMap<String, VectorStylePackage> result = SLDStyleParser.parse(style);
                                        if (result != null) {
                                            styles.putAll(result);
                                            styleCache.put(cacheKey, result);
                                        }
                                    }
                                } catch (Exception ex) {
                                    LOG.error(VectorStyleParser.class, "Unable to parse style document", ex);
                                }
                            } else {
                                styles.putAll(styleCache.get(cacheKey));
                            }
                        }
                    }
                    retrievedStyles.add(reference.getStylesheetId() + "");
                }
            }
        }
        return styles;
    }

    /**
     * Chooses a first parser from the format and, if it throws, returns the result of a second
     * parser, whose own exception propagates to the caller. The JSON content type, or any format
     * containing lower-case "sld", tries SLD first and then MapBox. The 3dd content type tries
     * SL3DD first and then SLD. Anything else tries MapBox first and then SLD. The format must not
     * be null, because contains is called on it when the JSON check fails.
     */
    public static List<VectorStylePackage> parse(String format, String styleDocument) throws MapBoxStyleException {

        if (MimeType.json.getContentType().equalsIgnoreCase(format) || format.contains("sld")) {
            try {
                return SLDStyleParser.parse(styleDocument);
            } catch (Exception ex) {
                // No GeoPackage file is passed when a plain document string is parsed.
                return MapBoxStyleParser.parse(styleDocument, null);
            }
        } else if (MimeType.$3dd.getContentType().equalsIgnoreCase(format)) {
            try {
                return SL3DDStyleParser.parse(styleDocument);
            } catch (Exception ex) {
                return SLDStyleParser.parse(styleDocument);
            }
        } else {
            try {
                return MapBoxStyleParser.parse(styleDocument, null);
            } catch (Exception ex) {
                return SLDStyleParser.parse(styleDocument);
            }
        }
    }

    /**
     * Reads every style sheet id named by the semantic annotations from the given GeoPackage file,
     * using the shared cache. Parser exceptions are not caught here; they propagate to the caller.
     */
    public static LinkedHashMap<String, net.dorroria.ccps.geopackage.style.VectorStylePackage> parse(List<GeoPackageStyle> semantics, File gpkg) throws net.dorroria.ccps.db.SQLException, MapBoxStyleException {
        LinkedHashMap<String,net.dorroria.ccps.geopackage.style.VectorStylePackage> styles = new LinkedHashMap<>();
        Set<String> retrievedStyles = new HashSet<>();
        if (semantics!=null  && (!semantics.isEmpty())) {
            for (GeoPackageStyle semanticAnnotation : semantics) {
                if (semanticAnnotation.getStylesheets() != null && !semanticAnnotation.getStylesheets().isEmpty()) {
                    for (Integer styleSheetId : semanticAnnotation.getStylesheets()) {
                        if (!retrievedStyles.contains(styleSheetId + "")) {
                            try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg, true)) {
                                List<GeoPackageContextStyle> styleContent = GeoPackageManager.getStyles(styleSheetId.intValue(), db);
                                for (GeoPackageContextStyle style : styleContent) {
                                    // This path builds keys from the file's absolute path, while
                                    // the layer paths use the GeoPackage's own path string.
                                    // Entries are shared between them only when the two strings
                                    // match.
                                    String cacheKey = style.getId() + gpkg.getAbsolutePath();
                                    if (! styleCache.containsKey(cacheKey)) {
                                        // The JSON content type or "mbstyle" selects the MapBox
                                        // parser.
                                        if (MimeType.json.getContentType().equalsIgnoreCase(style.getFormat()) || "mbstyle".equalsIgnoreCase(style.getFormat())) {
                                            LinkedHashMap<String, VectorStylePackage> result = MapBoxStyleParser.parse(style, gpkg);
                                            if (result != null) {
                                                styles.putAll(result);
                                                styleCache.put(cacheKey, result);
                                            }
                                        } else if (MimeType.sld.getContentType().equalsIgnoreCase(style.getFormat()) || style.getFormat().toLowerCase().contains("sld")) {
                                            LinkedHashMap<String, VectorStylePackage> result = SLDStyleParser.parse(style);
                                            if (result != null) {
                                                styles.putAll(result);
                                                styleCache.put(cacheKey, result);
                                            }
                                        }
                                    } else {
                                        styles.putAll(styleCache.get(cacheKey));
                                    }
                                }
                            }
                            // Ensures that a sheet named by several annotations is read only once
                            // per call.
                            retrievedStyles.add(styleSheetId + "");
                        }
                    }
                }
            }
        }

        // Empty when semantics is null or empty, or when no record has a recognised format.
        return styles;
    }
}
