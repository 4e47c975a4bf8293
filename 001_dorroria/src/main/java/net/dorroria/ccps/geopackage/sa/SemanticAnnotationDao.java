/*
 * Reads semantic annotations and their table links from a GeoPackage SQLite database and turns
 * them into style, style-reference and layer-set objects. Every public method takes the caller's
 * open database and runs its own queries, closing each cursor itself. Style lookups go from a
 * layer id to annotation ids, through either a caller-named mapping table or gpkgext_sa_reference,
 * then to the annotation row and on to its stylesheet ids. Most read methods log SQL errors and
 * return an empty list or map, or null, instead of throwing. setReferences is the exception: it
 * can throw and writes the found style ids onto the tile layer.
 */
package net.dorroria.ccps.geopackage.sa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.style.GeoPackageStyle;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleReference;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleableLayerSet;
import net.dorroria.ccps.geopackage.vectortiles.VectorTileLayer;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class SemanticAnnotationDao {
    protected static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Finds the annotation ids linked to one row of a table, with the row given by its key column
     * and key value.
     */
    protected static final String GET_SEMANTIC_REFERENCE = "SELECT sa_id FROM gpkgext_sa_reference WHERE " +
            "table_name = ? and key_column_name = ? and key_value = ?";

    /**
     * The reverse of the query above: given an annotation id, it lists the key values it points to
     * in one table and key column.
     */
    protected static final String GET_SEMANTIC_REFERENCE_VALUES = "SELECT key_value FROM gpkgext_sa_reference WHERE " +
            "table_name = ? and key_column_name = ? and sa_id = ?";

    protected static final String QUERY_SEMANTIC_ANNOTATION_FOR_ID = "SELECT title, description, uri, type FROM" +
            " gpkgext_semantic_annotations WHERE id = ?";

    protected static final String QUERY_SEMANTIC_ANNOTATION_FOR_TYPE = "SELECT title, description, uri, type, id FROM" +
            " gpkgext_semantic_annotations WHERE type = ?";

    /**
     * Same lookup by id, but reads a name column in place of title, for annotation tables built
     * without a title column.
     */
    protected static final String QUERY_SEMANTIC_ANNOTATION_FOR_ID_WITH_NAME = "SELECT name, description, uri, type FROM " +
            "gpkgext_semantic_annotations WHERE id = ?";

    protected static final String QUERY_VECTOR_TILE_LAYER_STYLE_REFEFERENCES = "SELECT id, table_name, layer_name, " +
            "stylesheet_id, title, description FROM gpkgext_stylesheet_references WHERE table_name = ? and layer_name" +
            " = ?";

    /**
     * Used by getReferences; it binds the tile table name first, then the layer name.
     */
    protected static final String QUERY_VECTOR_TILE_LAYER_STYLE_SA = "SELECT id, table_name, layer_name, stylesheet_id" +
            ", title, description FROM gpkgext_stylesheet_references WHERE table_name = ? and layer_name = ?";

    /**
     * Get's a list of GeoPackageStyles linked to a Tile Layer
     */
    public static List<GeoPackageStyle> getSemanticAnnotationStyles(String layerId, SQLiteDatabase gpDatabase,
                                                                    String styleMappingTable, String layerMappingTable, String tableName) {
        // Stays empty, not null, when layerId is null or a query fails, so callers can iterate the
        // result without checking.
        List<GeoPackageStyle> semanticAnnotations = new ArrayList<>();
        if (layerId != null) {
            SQLiteCursor cursor = null;
            try {
                if (layerMappingTable != null) {
                    // use the mapping table
                    cursor = gpDatabase.rawQuery("SELECT related_id FROM " + layerMappingTable
                            + " WHERE base_id = ?", new String[]{layerId});
                    while (cursor.moveToNext()) {
                        // Only annotations whose type is "style" are kept; ids of any other type
                        // give null and are skipped.
                        GeoPackageStyle annotation = getSemanticAnnotation(cursor.getLong(0),
                                styleMappingTable, gpDatabase,"style");
                        if (annotation != null) {
                            semanticAnnotations.add(annotation);
                        }
                    }
                } else {
                    // use the semantic annotation reference table
                    cursor = gpDatabase.rawQuery("SELECT sa_id FROM gpkgext_sa_reference WHERE " +
                            "table_name = 'gpkg_contents' AND key_column_name = 'rowid' AND key_value = ?", new String[]{layerId});
                    while (cursor.moveToNext()) {
                        GeoPackageStyle annotation = getSemanticAnnotation(cursor.getLong(0),
                                styleMappingTable, gpDatabase,"style");
                        if (annotation != null) {
                            semanticAnnotations.add(annotation);
                        }
                    }
                    // Closed here because the variable is reassigned just below, and the finally
                    // block only closes the last cursor it holds.
                    cursor.close();

                    // also include annotations referencing the table by name
                    cursor = gpDatabase.rawQuery("SELECT sa_id FROM gpkgext_sa_reference WHERE " +
                            "table_name = ?", new String[]{tableName});
                    while (cursor.moveToNext()) {
                        GeoPackageStyle annotation = getSemanticAnnotation(cursor.getLong(0),
                                styleMappingTable, gpDatabase,"style");
                        if (annotation != null) {
                            semanticAnnotations.add(annotation);
                        }
                    }
                }
            } catch (SQLException e) {
                // Rows already added before a failing query stay in the returned list.
                LOG.error(GeoPackageManager.class, e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return semanticAnnotations;
    }

    private static GeoPackageStyle getSemanticAnnotation(Long semanticId, String styleMappingTable, SQLiteDatabase gpDatabase,String type) {
        SQLiteCursor annoCursor = null;
        try {
            // Picks between the title and name forms of the query. Both return title-like text in
            // column 0, so the mapping below is the same for either.
            boolean hasTitle = GeoPackageManager.hasTableColumn(gpDatabase, "gpkgext_semantic_annotations", "title");

            if (hasTitle) {
                // The type filter is appended to the shared id query, so only the first row
                // matching both id and type is read.
                annoCursor = gpDatabase.rawQuery(QUERY_SEMANTIC_ANNOTATION_FOR_ID +  " and type = ?", new String[]{semanticId + "",type});
            } else {
                annoCursor = gpDatabase.rawQuery(QUERY_SEMANTIC_ANNOTATION_FOR_ID_WITH_NAME +  " and type = ?", new String[]{semanticId + "",type});
            }

            if (annoCursor.moveToNext()) {
                GeoPackageStyle annotation = new GeoPackageStyle(semanticId);
                annotation.setTitle(annoCursor.getString(0));
                annotation.setDescription(annoCursor.getString(1));
                annotation.setUri(annoCursor.getString(2));
                annotation.setType(annoCursor.getString(3));
                // The stylesheet list can be null if its query failed; the style is still returned
                // in that case.
                annotation.setStylesheets(getAnnotationStylesheets(gpDatabase, semanticId, styleMappingTable));
                return annotation;
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        } finally {
            if (annoCursor != null) {
                annoCursor.close();
            }
        }
        // Reached when no row matches or a query fails, so callers cannot tell the two cases
        // apart.
        return null;
    }

    private static List<Integer> getAnnotationStylesheets(SQLiteDatabase gpDatabase, Long semanticId,
                                                          String styleMappingTable) {
        SQLiteCursor styleCursor = null;
        try {
            // In the mapping table, base_id holds the stylesheet and related_id holds the
            // annotation, the reverse of the layer mapping used above.
            if (styleMappingTable != null) {
                // use the mapping table
                styleCursor = gpDatabase.rawQuery("select base_id FROM " + styleMappingTable + " WHERE " +
                        "related_id = ?", new String[]{semanticId + ""});
                List<Integer> stylesheetIds = new ArrayList<>();
                while (styleCursor.moveToNext()) {
                    stylesheetIds.add(styleCursor.getInt(0));
                }
                return stylesheetIds;
            } else {
                // use the semantic annotation reference table
                styleCursor = gpDatabase.rawQuery("select key_value FROM gpkgext_sa_reference WHERE " +
                        "table_name = 'gpkgext_styles' AND key_column_name = 'id' AND sa_id = ?", new String[]{semanticId + ""});
                List<Integer> stylesheetIds = new ArrayList<>();
                while (styleCursor.moveToNext()) {
                    stylesheetIds.add(styleCursor.getInt(0));
                }
                return stylesheetIds;
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
            // Null here, unlike the empty list returned when an annotation has no stylesheets.
            return null;
        } finally {
            if (styleCursor != null) {
                styleCursor.close();
            }
        }
    }

    /**
     * Get's a list of SemanticAnnotationId's for a given reference
     */
    public static List<Integer> getSemanticAnnotationReferences(SemanticAnnotationReference sar,
                                                                SQLiteDatabase gpDatabase) {
        // The table name, key column and key value must be set on the reference; each is bound as
        // text.
        try (SQLiteCursor cursor = gpDatabase.rawQuery(GET_SEMANTIC_REFERENCE,
                new String[]{sar.getTableName(), sar.getKeyColumnName(),
                        sar.getKeyValue()})) {
            List<Integer> sars = new ArrayList<Integer>();
            while (cursor.moveToNext()) {
                sars.add(cursor.getInt(0));
            }
            return sars;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
            // Null on error but an empty list when nothing matches; setReferences relies on this
            // to decide whether to try its fallback table.
            return null;
        }
    }

    /**
     * Get's a list of key_values for a semantic annotation reference definition
     */
    public static List<String> getSemanticReferenceValues(SemanticAnnotationReference sar,
                                                          SQLiteDatabase gpDatabase) {
        try (SQLiteCursor cursor = gpDatabase.rawQuery(GET_SEMANTIC_REFERENCE_VALUES,
                new String[]{sar.getTableName(), sar.getKeyColumnName(), sar.getSemanticAnnotationId() + ""})) {
            List<String> saValues = new ArrayList<String>();
            while (cursor.moveToNext()) {
                saValues.add(cursor.getString(0));
            }
            return saValues;
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads every stylesheet reference for the layer's table and layer name pair. The result is an
     * empty list if there are none or the query fails.
     */
    public static List<GeoPackageStyleReference> getReferences(VectorTileLayer layer,
                                                               SQLiteDatabase gpDatabase) {
        List<GeoPackageStyleReference> references = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery(QUERY_VECTOR_TILE_LAYER_STYLE_SA, new String[]{
                    layer.getTableName(), layer.getName()});
            while (cursor.moveToNext()) {
                // Columns are read in the order of the select list: id, table name, layer name,
                // stylesheet id, title, description.
                GeoPackageStyleReference reference = new GeoPackageStyleReference(cursor.getInt(0));
                reference.setTableName(cursor.getString(1));
                reference.setLayerName(cursor.getString(2));
                reference.setStylesheetId(cursor.getInt(3));
                reference.setTitle(cursor.getString(4));
                reference.setDescription(cursor.getString(5));
                references.add(reference);
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return references;
    }

    /**
     * Given a set of semantic annotations defined for the "StylableLayerSet" class,
     * and a set of annotations for semantic annotations for the "Style" class,
     * this method creates a GeoPackageStyleableLayerSet object that contains a collection of all the layers
     * published by a StyleableLayerSet, including the name of the Style that should be applied to each.
     */
    public static GeoPackageStyleableLayerSet createSet(SemanticAnnotation annotation, List<SemanticAnnotationReference> references,
                                                        Map<Long, GeoPackageStyle> stylesMap, Map<Long, Set<String>> stylesToTables) {
        GeoPackageStyleableLayerSet layerSet = new GeoPackageStyleableLayerSet();
        layerSet.setName(annotation.getTitle());
        layerSet.setDescription(annotation.getDescription());
        Map<String, String> tableToStyle = new HashMap<>();
        // Only references without a key column and key value count as whole-table members of the
        // set.
        Set<String> tablesInSet = getTables(references);


        for (SemanticAnnotationReference reference : references) {
            // A reference to gpkgext_styles carries a style id in its key value. It must parse as
            // a number or Long.valueOf throws.
            if (reference.getTableName().equals("gpkgext_styles")) {
                Long styleId = Long.valueOf(reference.getKeyValue());
                if (stylesToTables.containsKey(styleId)) {
                    Set<String> tablesForStyle = stylesToTables.get(styleId);
                    // For example, with set tables {roads} and style 7 mapped to {roads, rivers},
                    // only roads gets style 7's title. rivers is skipped because it is not in the
                    // set.
                    for (String table : tablesInSet) {
                        if (tablesForStyle.contains(table)) {
                            if (stylesMap.containsKey(styleId)) {
                                // A later style reference that also covers a table replaces the
                                // title stored by an earlier one.
                                tableToStyle.put(table, stylesMap.get(styleId).getTitle());
                            }
                        }
                    }
                }
            }
        }
        layerSet.setTableToStyle(tableToStyle);
        return layerSet;
    }

    /**
     * Collects the table names of references whose key column and key value are both null, meaning
     * the link covers a whole table.
     */
    private static Set<String> getTables(List<SemanticAnnotationReference> references) {
        Set<String> tables = new HashSet<>();
        for (SemanticAnnotationReference reference : references) {
            if (reference.getKeyColumnName() == null && reference.getKeyValue() == null) {
                tables.add(reference.getTableName());
            }
        }
        return tables;
    }

    public static Map<SemanticAnnotation, List<SemanticAnnotationReference>> getAnnotationMapForType(SQLiteDatabase db, String type) {
        SQLiteCursor cursor = null;
        Map<SemanticAnnotation, List<SemanticAnnotationReference>> annotationMap = new HashMap<>();
        try {
            // The filter on gsa.type drops join rows that have no matching annotation, so every
            // row has annotation columns.
            cursor = db.rawQuery("select gsa.id, gsa.type, gsa.title, gsa.description, gsa.uri, " +
                    "gsr.table_name,gsr.key_column_name, gsr.key_value, gsr.sa_id from gpkgext_sa_reference" +
                    " gsr left join gpkgext_semantic_annotations gsa on gsr.sa_id = gsa.id" +
                    " where gsa.type=?", new String[]{String.valueOf(type)});
            while (cursor.moveToNext()) {
                // A fresh annotation is built per row, so rows share a key only as far as
                // SemanticAnnotation's equals and hashCode treat them as equal.
                SemanticAnnotation annotation = getSemanticAnnotation(cursor);
                if (!annotationMap.containsKey(annotation)) {
                    annotationMap.put(annotation, new ArrayList<SemanticAnnotationReference>());
                }
                annotationMap.get(annotation).add(getSemanticAnnotationReference(cursor, annotation));
            }
        } catch (Exception e) {
            // Any exception, not only SQL errors, is logged here, and the map built so far is
            // returned.
            LOG.error(GeoPackageManager.class, "Unable to retrieve geopackage style layer sets.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return annotationMap;
    }

    public static Map<Long, List<SemanticAnnotationReference>> getLongValueMapForTable(SQLiteDatabase db, String tableName) {
        SQLiteCursor cursor = null;
        Map<Long, List<SemanticAnnotationReference>> valueMap = new HashMap<>();
        try {
            // Without the reference table the method returns an empty map without running a query.
            if (GeoPackageManager.hasTable(db, "gpkgext_sa_reference")) {
                // Because of the left join, a reference whose sa_id has no annotation row still
                // appears, with NULL annotation columns.
                cursor = db.rawQuery("select gsa.id, gsa.type, gsa.title, gsa.description, gsa.uri, " +
                        "gsr.table_name,gsr.key_column_name, gsr.key_value, gsr.sa_id from gpkgext_sa_reference" +
                        " gsr left join gpkgext_semantic_annotations gsa on gsr.sa_id = gsa.id" +
                        " where gsr.table_name=?", new String[]{String.valueOf(tableName)});
                while (cursor.moveToNext()) {
                    SemanticAnnotation annotation = getSemanticAnnotation(cursor);
                    SemanticAnnotationReference reference = getSemanticAnnotationReference(cursor, annotation);
                    // References are grouped by their key value as converted by getKeyValueAsLong,
                    // so rows pointing at the same target row share one list.
                    if (!valueMap.containsKey(reference.getKeyValueAsLong())) {
                        valueMap.put(reference.getKeyValueAsLong(), new ArrayList<SemanticAnnotationReference>());
                    }
                    valueMap.get(reference.getKeyValueAsLong()).add(reference);
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to retrieve geopackage annotation reference value map for table : " + tableName, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return valueMap;
    }

    /**
     * Reads columns 5 to 8, which match the select order used by getAnnotationMapForType and
     * getLongValueMapForTable.
     */
    private static SemanticAnnotationReference getSemanticAnnotationReference(SQLiteCursor cursor, SemanticAnnotation annotation) {
        SemanticAnnotationReference reference = new SemanticAnnotationReference();
        reference.setTableName(cursor.getString(5));
        reference.setKeyColumnName(cursor.getString(6));
        reference.setKeyValue(cursor.getString(7));
        reference.setSemanticAnnotationId(cursor.getInt(8));
        reference.setAnnotation(annotation);
        return reference;
    }

    /**
     * Reads columns 0 to 4 of the same joined select. Those two queries must keep this column
     * order.
     */
    private static SemanticAnnotation getSemanticAnnotation(SQLiteCursor cursor) {
        SemanticAnnotation annotation = new SemanticAnnotation();
        annotation.setId(cursor.getInt(0));
        annotation.setType(cursor.getString(1));
        annotation.setTitle(cursor.getString(2));
        annotation.setDescription(cursor.getString(3));
        annotation.setUri(cursor.getString(4));
        return annotation;
    }

    /**
     * Gets the semantic annotation with the given id
     */
    public static SemanticAnnotation getSemanticAnnotation(Integer sar,
                                                           SQLiteDatabase gpDatabase) {
        // Unlike the private lookup, this one has no type filter and assumes the title column
        // exists.
        try (SQLiteCursor cursor = gpDatabase.rawQuery(QUERY_SEMANTIC_ANNOTATION_FOR_ID,
                new String[]{sar + ""})) {
            if (cursor.moveToNext()) {
                // The id passed in is reused as given, and the other arguments are the title,
                // description, uri and type columns in select order.
                SemanticAnnotation annotation = new SemanticAnnotation(sar, cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3));
                return annotation;
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Gets the first semantic annotation of the given type
     *
     * @param type type of Semantic Annotation to retrieve
     */
    public static SemanticAnnotation getSemanticAnnotationByType(String type,
                                                                 SQLiteDatabase gpDatabase) {
        try (SQLiteCursor cursor = gpDatabase.rawQuery(QUERY_SEMANTIC_ANNOTATION_FOR_TYPE,
                new String[]{type})) {
            // With no ORDER BY, which matching row comes first is left to SQLite.
            if (cursor.moveToNext()) {
                // The id comes from column 4, the last column of the type query, not from the
                // first.
                SemanticAnnotation annotation = new SemanticAnnotation(cursor.getInt(4), cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3));
                return annotation;
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sets style references on the tile layer from its semantic annotations
     */
    public static void setReferences(GeoPackageTileLayer geoPackageLayer,
                                     SQLiteDatabase gpDatabase) throws SQLException {
        // Without the annotations table the layer is left unchanged.
        boolean hasSemanticAnnotations = GeoPackageManager.hasTable(gpDatabase, "gpkgext_semantic_annotations");

        if (hasSemanticAnnotations) {
            // First looks for annotations linked through the layer's gpkg_contents rowid.
            List<Integer> sars = SemanticAnnotationDao.getSemanticAnnotationReferences(new SemanticAnnotationReference("gpkg_contents", "rowid", geoPackageLayer.getRowId() + ""), gpDatabase);

            if (sars == null || sars.isEmpty()) {
                // Falls back to gpkgext_contents only when the first lookup fails (null) or finds
                // nothing.
                sars = SemanticAnnotationDao.getSemanticAnnotationReferences(new SemanticAnnotationReference("gpkgext_contents", "rowid", geoPackageLayer.getRowId() + ""), gpDatabase);
            }

            if (sars != null) {
                for (Integer sar : sars) {
                    SemanticAnnotation sa = SemanticAnnotationDao.getSemanticAnnotation(sar, gpDatabase);
                    // Only StylableLayerSet and GeoDataClass annotations add style references;
                    // other types are skipped.
                    if (sa != null && (sa.getType().equals("StylableLayerSet") || sa.getType().equals("GeoDataClass"))) {
                        // Lists the style ids this annotation points to in gpkgext_styles through
                        // the id column.
                        List<String> styleSars = SemanticAnnotationDao.getSemanticReferenceValues(new SemanticAnnotationReference("gpkgext_styles", "id", sa.getId()), gpDatabase);
                        if (styleSars != null && !styleSars.isEmpty()) {
                            List<GeoPackageStyleReference> references = new ArrayList<>();
                            for (String styleSar : styleSars) {
                                // Each key value must be an integer string; otherwise
                                // Integer.valueOf throws NumberFormatException out of this method.
                                int id = Integer.valueOf(styleSar);
                                // The same id is passed for both constructor arguments.
                                GeoPackageStyleReference styleReference = new GeoPackageStyleReference(id, id);
                                references.add(styleReference);
                            }
                            // Called again with a fresh list for each qualifying annotation that
                            // has style rows.
                            geoPackageLayer.setReferences(references);
                        }
                    }
                }
            }
        }
    }
}
