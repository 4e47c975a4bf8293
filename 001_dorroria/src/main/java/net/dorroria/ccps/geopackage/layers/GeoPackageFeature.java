/*
 * Represents one feature-table row for map display, scripting and editing, with its details loaded
 * only when first needed. Data entries live in an insertion-ordered map keyed by data name.
 * processData loads the row details once, guarded by loaded, and re-decodes names, flags and
 * labels whenever decodePending has been set by addData or by the data-taking constructor. Title,
 * description, summary and metadata getters all go through processData, so the first read can
 * trigger the load. Edits made through setMetadataForKey collect in updatedData until
 * flushUpdatedData hands them to GeoPackageFeatureWriter; drag methods swap the geometry and set
 * geometryUpdated before a write.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.SpatialiteGeometryParser;
import net.dorroria.ccps.geopackage.attribs.Attribute;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.attribs.AttributeValue;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.metadata.GeopackageLayerMetadata;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureWithClass;
import net.dorroria.ccps.obj.panel.map.overlay.feature.GeoImageFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeFeature;
import net.dorroria.ccps.script.function.Functions;

/**
 * One row of a GeoPackage feature table. The overview query fills the id, geometry, title and the
 * queryable attributes; the remaining columns and related rows are loaded on first use through
 * {@link GeoPackageManager#loadGeoPackageFeatureDetails}. Data names are the lower-cased column
 * names.
 */
public class GeoPackageFeature implements DisplayableFeature, FeatureWithClass, GeoImageFeature, MarkerTypeFeature, Cloneable {

    /**
     * Used only by forceDelete to report a failed delete.
     */
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Script function that displayFeature calls by default; featuredSelectedFunctionId starts with
     * this value and may be changed by subclasses.
     */
    private static final String FEATURE_SELECTED_FUNCTION = "GeoPackageFeatureSelected";

    /**
     * Owning layer; may be null, and most accessors check for that and return null, false or an
     * empty result instead of failing.
     */
    private final GeoPackageFeatureLayer geoPackageFeatureLayer;
    /**
     * Numeric primary key; when present, getId reports it and ignores the string id.
     */
    private Long rawId;
    /**
     * String id given to setId; getId reports it only when rawId is null, e.g. for a non-numeric
     * id such as "a-1".
     */
    private String id;
    /**
     * Set only by the second constructor and only read back by getGeometryId.
     */
    private Long geometryId;
    /**
     * Explicit source layer name; while null, getLayerName derives one from the layer.
     */
    private String layerName;
    /**
     * Marks a row read from the staged copy; it is part of the unique key, equals and hashCode,
     * and it is passed to the per-row metadata lookups.
     */
    private boolean staged;
    /** The whole row and its related rows have been read (or the data was given). */
    private boolean loaded;
    /** Data was added since the last decoding. */
    private boolean decodePending;
    /**
     * Toggled by setUseHighlightStyle; while false, getStyle returns the plain style.
     */
    private boolean useHighlightStyle;
    /**
     * Cached highlight variant built by createHighlightStyle from highlightBase.
     */
    private Style highlightStyle;
    /**
     * The style that highlightStyle was built from; getStyle compares it by reference with the
     * current style to know when the cache is stale.
     */
    private Style highlightBase;
    private boolean cacheable = true;
    private boolean shouldDrawGeoImage;
    /**
     * True once style is a private copy made by updateStyle, so later sub-styles go into that copy
     * and not into the object it was copied from; reset whenever the style is replaced.
     */
    private boolean ownStyle;
    /**
     * Cached result of getAuxiliaryData; cleared by clearData.
     */
    private JSONObject auxiliaryData;
    /**
     * Geometry saved when a drag starts; dragFinished(false) restores it and every dragFinished
     * call clears it.
     */
    private Geometry dragOriginalGeometry;
    /** Set when a new geometry awaits writing; cleared by GeoPackageFeatureWriter. */
    boolean geometryUpdated;
    /**
     * Ids of the style rules applied so far, in order; updateStyle uses its emptiness to decide
     * whether the incoming rule is the first one.
     */
    private final Set<Long> appliedStyleIds = new LinkedHashSet<>();
    /**
     * Free-form key/value annotations kept apart from the data map; clearData leaves them in
     * place.
     */
    private final Map<String, String> internalAnnotations = new HashMap<>();
    /**
     * Related rows grouped by relation name, with relations kept in the order they were first
     * added.
     */
    private final Map<String, List<GeoPackageAssociatedFeature>> associatedData = new LinkedHashMap<>();
    /** Values set since the last flush, keyed by column name. */
    private final Map<String, String> updatedData = new LinkedHashMap<>();
    /** The file the row was read from when it is not the layer's own GeoPackage file. */
    protected File origin;

    /**
     * Null means the feature has no geometry, which makes isDisplayable false.
     */
    protected BufferedGeometry bufferedGeometry;
    /**
     * Entry chosen as title by processData; a later decoding that finds no title entry leaves the
     * previous choice in place.
     */
    protected GeoPackageFeatureData titleData;
    protected GeoPackageFeatureData descriptionData;
    protected Style style;
    /**
     * Keys are the names exactly as given to addData; findData falls back to the lower-cased name
     * when the exact key is missing.
     */
    protected LinkedHashMap<String, GeoPackageFeatureData> data;
    protected String title;
    protected String description;
    protected String featuredSelectedFunctionId = FEATURE_SELECTED_FUNCTION;

    /**
     * For data that is already complete: loaded is true, so no detail load ever runs, and
     * decodePending is true, so the first processData still decodes the entries. A null map
     * becomes an empty one.
     */
    public GeoPackageFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, LinkedHashMap<String, GeoPackageFeatureData> data) {
        this.geoPackageFeatureLayer = geoPackageFeatureLayer;
        this.data = data != null ? data : new LinkedHashMap<>();
        this.loaded = true;
        this.decodePending = true;
    }

    /**
     * For rows from the overview query: loaded stays false, so the first processData fetches the
     * details. allocData only sizes the map, with a floor of 1, so 0 gives capacity 1.
     */
    public GeoPackageFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, Long id, Long geometryId, int allocData, Style style) {
        this.geoPackageFeatureLayer = geoPackageFeatureLayer;
        this.rawId = id;
        this.geometryId = geometryId;
        this.style = style;
        this.data = new LinkedHashMap<>(Math.max(allocData, 1));
    }

    // ---- identity

    public Long getRawId() {
        return rawId;
    }

    @ScriptCallable
    @Override
    public String getId() {
        // rawId 7 gives "7"; with rawId null the string id is returned as set.
        return rawId != null ? rawId.toString() : id;
    }

    /**
     * "12" stores both the string and rawId 12; "a-1" fails to parse, so rawId becomes null and
     * getId falls back to "a-1". A null id clears both.
     */
    public void setId(String id) {
        this.id = id;
        try {
            this.rawId = id == null ? null : Long.valueOf(id);
        } catch (NumberFormatException e) {
            this.rawId = null;
        }
    }

    public Long getGeometryId() {
        return geometryId;
    }

    @ScriptCallable
    public String getTableName() {
        return geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getTableName() : null;
    }

    /**
     * The source layer name style documents refer to: the one set, else the layer's native
     * identifier, else its table name.
     */
    @ScriptCallable
    public String getLayerName() {
        // Returns null only when no name was set and there is no layer.
        if (layerName == null && geoPackageFeatureLayer != null) {
            return geoPackageFeatureLayer.getNativeIdentifier() != null ? geoPackageFeatureLayer.getNativeIdentifier() : geoPackageFeatureLayer.getTableName();
        }
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    @ScriptCallable
    @Override
    public String getFeatureClass() {
        // Falls back to the layerName field itself, not to getLayerName, so a feature without a
        // layer and without a set name has no class.
        return getTableName() != null ? getTableName() : layerName;
    }

    /**
     * GeoPackage path, table, id and staged flag, e.g. "/data/a.gpkg|media|7|false".
     */
    public String getUniqueKey() {
        // The file the row was read from wins over the package file. A missing path or id shows up
        // as the text "null" in the key.
        GeoPackage gpkg = getGeoPackage();
        String path = origin != null ? origin.getAbsolutePath()
                : (gpkg != null && gpkg.getGeoPackageFile() != null ? gpkg.getGeoPackageFile().getAbsolutePath() : null);
        return path + "|" + getTableName() + "|" + getId() + "|" + staged;
    }

    public File getOrigin() {
        return origin;
    }

    @ScriptCallable
    public boolean isStaged() {
        return staged;
    }

    public void setStaged(boolean staged) {
        this.staged = staged;
    }

    /**
     * The main-database copy of a staged feature, or null when the feature is not staged or has no
     * main copy.
     */
    public GeoPackageFeature getOriginalFeature() {
        // Needs the numeric id, so a feature that only has a string id never finds its original.
        if (!staged || geoPackageFeatureLayer == null || rawId == null) {
            return null;
        }
        Long originalId = GeoPackageManager.getInstance().getOriginalFeatureId(rawId, geoPackageFeatureLayer);
        if (originalId == null) {
            return null;
        }
        // Builds a fresh feature through the layer with no geometry id, sizing its data map like
        // this one's and sharing this style object.
        GeoPackageFeature original = geoPackageFeatureLayer.createGeoPackageFeature(originalId, null, data.size(), style);
        // Marked non-staged so that its unique key and equality differ from this staged feature.
        original.setStaged(false);
        return original;
    }

    // ---- owner

    @ScriptCallable
    public GeoPackageFeatureLayer getGeoPackageFeatureLayer() {
        return geoPackageFeatureLayer;
    }

    @ScriptCallable
    public GeoPackage getGeoPackage() {
        return geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getGeoPackage() : null;
    }

    public GeoPackageDataColumns getDataColumns() {
        return geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getDataColumns() : null;
    }

    protected AttributeList getAttributeList() {
        return geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getAttributeDict() : null;
    }

    protected String getPkColumn() {
        return geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getPkColumn() : null;
    }

    @ScriptCallable
    public List<GeoPackageRelatedTable> getEditableRelatedTables() {
        // Returns a new empty list when there is no layer.
        return geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getEditableRelatedTables() : new ArrayList<>();
    }

    @ScriptCallable
    @Override
    public boolean hasEditPermission() {
        GeoPackage gpkg = getGeoPackage();
        return gpkg != null && gpkg.hasEditPermission();
    }

    @ScriptCallable
    public boolean hasColumnWithMeaning(String meaning) {
        GeoPackageDataColumns dataColumns = getDataColumns();
        return dataColumns != null && dataColumns.getColumnWithMeaning(meaning) != null;
    }

    // ---- data

    @ScriptCallable
    public List<GeoPackageFeatureData> getData() {
        // The list is a copy, so changes to it do not touch the map, but the entries in it are the
        // feature's own objects.
        processData();
        return new ArrayList<>(data.values());
    }

    /**
     * @param displayableOnly keep only entries marked displayable
     * @param columns         keep only these data names (any case); null keeps all
     * @param process         load and decode the details first
     */
    public List<GeoPackageFeatureData> getData(boolean displayableOnly, Collection<String> columns, boolean process) {
        // With process false the current entries are filtered without loading, so an unloaded
        // feature returns only the columns the overview query filled.
        if (process) {
            processData();
        }
        List<GeoPackageFeatureData> result = new ArrayList<>();
        for (GeoPackageFeatureData fd : data.values()) {
            if (displayableOnly && !fd.isDisplayable()) {
                continue;
            }
            // Names match ignoring case; an empty collection keeps nothing, while null keeps
            // everything.
            if (columns != null && !containsIgnoreCase(columns, fd.getDataName())) {
                continue;
            }
            result.add(fd);
        }
        return result;
    }

    /**
     * Null entries are skipped, and a null name matches nothing because equalsIgnoreCase(null) is
     * false.
     */
    private static boolean containsIgnoreCase(Collection<String> names, String name) {
        for (String n : names) {
            if (n != null && n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact key first, then the default-locale lower case, so "NAME" finds an entry stored as
     * "name"; an entry stored as "NAME" is found only by its exact name.
     */
    private GeoPackageFeatureData findData(String dataName) {
        if (dataName == null) {
            return null;
        }
        GeoPackageFeatureData fd = data.get(dataName);
        return fd != null ? fd : data.get(dataName.toLowerCase(Locale.getDefault()));
    }

    /**
     * The decoded value when the attribute dictionary has a label for it, otherwise the value.
     */
    @ScriptCallable
    @Override
    public String getData(String dataName) {
        GeoPackageFeatureData fd = findData(dataName);
        // Two cases trigger processData: a missing entry on an unloaded feature (load it), or a
        // found entry on a loaded feature with decoding pending (decode it). A found entry on an
        // unloaded feature is returned as it is, and a missing entry on a loaded feature yields
        // null at once.
        if (fd == null ? !loaded : decodePending && loaded) {
            processData();
            fd = findData(dataName);
        }
        if (fd == null) {
            return null;
        }
        return fd.dataValueDecoded != null ? fd.dataValueDecoded : fd.dataValue;
    }

    @ScriptCallable
    public String getRawData(String dataName) {
        // Loads only when the entry is missing and the row is unloaded; it never waits for
        // decoding, because the raw value does not depend on it.
        GeoPackageFeatureData fd = findData(dataName);
        if (fd == null && !loaded) {
            processData();
            fd = findData(dataName);
        }
        return fd != null ? fd.dataValue : null;
    }

    @ScriptCallable
    public boolean hasData(String dataName) {
        // An entry whose value is null counts as absent.
        return getRawData(dataName) != null;
    }

    @ScriptCallable
    public void addData(String dataName, String dataValue) {
        addData(new GeoPackageFeatureData(dataName, dataValue));
    }

    public void addData(GeoPackageFeatureData featureData) {
        // Replaces any entry under the same exact name; decodePending makes the next read decode
        // the map again.
        data.put(featureData.getDataName(), featureData);
        decodePending = true;
    }

    @ScriptCallable
    public void clearData() {
        // loaded goes back to false so that the next processData fetches the row again.
        // decodePending is cleared because there is nothing to decode. Pending updates in
        // updatedData, styles and annotations remain.
        data.clear();
        associatedData.clear();
        titleData = null;
        descriptionData = null;
        auxiliaryData = null;
        loaded = false;
        decodePending = false;
    }

    /**
     * Loads the whole row and its related rows once, then decodes names, values and flags of new
     * data from the data columns and the attribute dictionary.
     */
    @ScriptCallable
    public void processData() {
        // loaded is set before the load, so any call back into processData during the load, or
        // after the load throws, does not start it again.
        if (!loaded) {
            loaded = true;
            // Without a layer or an id, nothing is fetched, but the feature still counts as
            // loaded.
            if (geoPackageFeatureLayer != null && getId() != null) {
                GeoPackageManager.getInstance().loadGeoPackageFeatureDetails(geoPackageFeatureLayer, this, false);
            }
        }
        if (!decodePending) {
            return;
        }
        // Every entry in the map is decoded again, not only the ones added since the last pass.
        decodePending = false;
        GeoPackageDataColumns dataColumns = getDataColumns();
        AttributeList attributeList = getAttributeList();
        String pk = getPkColumn();
        for (GeoPackageFeatureData fd : data.values()) {
            String name = fd.getDataName();
            // Blob entries only take their mime type from the data columns; their other flags are
            // left untouched.
            if (fd instanceof GeoPackageBlobFeatureData) {
                if (dataColumns != null && dataColumns.hasColumnInfo(name)) {
                    fd.mimeType = dataColumns.getColumnMimeType(name);
                }
                continue;
            }
            if (dataColumns != null && dataColumns.hasColumnInfo(name)) {
                fd.dataNameDecoded = dataColumns.getColumnTitle(name);
                fd.meaning = dataColumns.getColumnMeaning(name);
                fd.mimeType = dataColumns.getColumnMimeType(name);
                fd.editable = dataColumns.isColumnEditable(name);
            }
            if (dataColumns != null) {
                // Displayability can depend on whether the value is present, so the same column
                // may be shown for one row and hidden for another.
                fd.displayable = dataColumns.isColumnDisplayable(name, fd.dataValue != null);
            }
            // The primary key column, matched ignoring case, is always hidden and read-only,
            // whatever the data columns say.
            if (pk != null && pk.equalsIgnoreCase(name)) {
                fd.displayable = false;
                fd.editable = false;
            }
            Attribute attribute = findAttribute(attributeList, name);
            if (attribute != null) {
                // A title from the data columns wins over the attribute dictionary's description.
                if (fd.dataNameDecoded == null) {
                    fd.dataNameDecoded = attribute.getDescription();
                }
                // Any code list marks the entry as an enumeration, even when no code matches; in
                // that case dataValueDecoded keeps its previous value. Codes are compared as exact
                // strings, so with code "1" labelled "Open", a value of "1" decodes to "Open" but
                // "01" does not.
                if (!attribute.getCodeList().isEmpty()) {
                    fd.setEnumeration(true);
                    for (AttributeValue av : attribute.getCodeList()) {
                        if (av.getCode() != null && av.getCode().equals(fd.dataValue)) {
                            fd.dataValueDecoded = av.getLabel();
                            break;
                        }
                    }
                }
            }
        }
        // With a layer, only its title column is used (and a null column means no match); the data
        // column with meaning "title" is consulted only when there is no layer.
        GeoPackageFeatureData td = findColumnData(geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getTitleColumn()
                : (dataColumns != null ? dataColumns.getColumnWithMeaning("title") : null));
        if (td != null) {
            titleData = td;
        }
        GeoPackageFeatureData dd = findColumnData(geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getDescriptionColumn()
                : (dataColumns != null ? dataColumns.getColumnWithMeaning("description") : null));
        if (dd != null) {
            descriptionData = dd;
        }
    }

    /**
     * Tries the exact name, then its default-locale upper case, e.g. "name" then "NAME", which is
     * the opposite direction from findData.
     */
    private static Attribute findAttribute(AttributeList attributeList, String name) {
        if (attributeList == null || name == null) {
            return null;
        }
        Attribute attribute = attributeList.getAttributes().get(name);
        if (attribute == null) {
            attribute = attributeList.getAttributes().get(name.toUpperCase(Locale.getDefault()));
        }
        return attribute;
    }

    private GeoPackageFeatureData findColumnData(String column) {
        return column == null ? null : findData(column);
    }

    /**
     * Writes the values set through setMetadataForKey since the last flush.
     */
    @ScriptCallable
    public void flushUpdatedData(boolean refreshMap, boolean changeLogEntry, boolean pushAndCommit) {
        // Without a layer the recorded values stay queued for a later call.
        if (updatedData.isEmpty() || geoPackageFeatureLayer == null) {
            return;
        }
        // The values are copied and the queue is cleared before the write, so any value set during
        // the write goes into the next flush.
        Map<String, String> values = new LinkedHashMap<>(updatedData);
        updatedData.clear();
        GeoPackageFeatureWriter.updateFeature(geoPackageFeatureLayer, this, values, refreshMap, changeLogEntry, pushAndCommit);
    }

    @ScriptCallable
    public GeoPackageFeatureData getTitleData() {
        // May trigger the detail load and decoding before the title entry is returned.
        processData();
        return titleData;
    }

    @ScriptCallable
    public GeoPackageFeatureData getDescriptionData() {
        processData();
        return descriptionData;
    }

    @ScriptCallable
    public boolean hasTitleData() {
        return getTitleData() != null;
    }

    @ScriptCallable
    public boolean hasDescriptionData() {
        return getDescriptionData() != null;
    }

    @ScriptCallable
    @Override
    public CharSequence getTitle() {
        // Order of precedence: explicit title, decoded title value, raw title value, id. A title
        // column holding "3" with label "Bridge" gives "Bridge"; with no title entry, id 7 gives
        // "7".
        if (title != null) {
            return title;
        }
        GeoPackageFeatureData td = getTitleData();
        if (td != null) {
            String value = td.dataValueDecoded != null ? td.dataValueDecoded : td.dataValue;
            if (value != null) {
                return value;
            }
        }
        return getId();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    @Override
    public CharSequence getDescription() {
        // Unlike the title, there is no id fallback, so the result can be null.
        if (description != null) {
            return description;
        }
        GeoPackageFeatureData dd = getDescriptionData();
        return dd == null ? null : (dd.dataValueDecoded != null ? dd.dataValueDecoded : dd.dataValue);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @ScriptCallable
    @Override
    public CharSequence getSummary() {
        // Falls back to the title, which itself falls back to the id.
        CharSequence summary = getDescription();
        return summary != null ? summary : getTitle();
    }

    @ScriptCallable
    public Map<String, List<GeoPackageAssociatedFeature>> getAssociatedData() {
        // Returns the live map, so changes made by callers affect the feature.
        processData();
        return associatedData;
    }

    public void addAssociatedData(String relationName, GeoPackageAssociatedFeature feature) {
        // A relation name gets its list on first use, and rows keep the order in which they were
        // added.
        List<GeoPackageAssociatedFeature> list = associatedData.get(relationName);
        if (list == null) {
            list = new ArrayList<>();
            associatedData.put(relationName, list);
        }
        list.add(feature);
    }

    /**
     * The auxiliary JSON stored for this row in gpkg_metadata; read once.
     */
    @ScriptCallable
    public JSONObject getAuxiliaryData() {
        // Only a non-null result is cached, so a row without auxiliary data is queried again on
        // every call.
        if (auxiliaryData == null && geoPackageFeatureLayer != null && getId() != null) {
            auxiliaryData = GeopackageMetadataDao.loadAuxiliaryData(geoPackageFeatureLayer, getId(), staged);
        }
        return auxiliaryData;
    }

    // ---- marker metadata (the attribute values)

    @ScriptCallable
    @Override
    public String getMetadataForKey(String key) {
        // Returns the raw value, not the decoded label.
        return getRawData(key);
    }

    @ScriptCallable
    @Override
    public Map<String, String> getMetadataMap() {
        // Raw values under the stored names, in map order; entries with null values are kept as
        // null.
        processData();
        Map<String, String> map = new LinkedHashMap<>();
        for (GeoPackageFeatureData fd : data.values()) {
            map.put(fd.getDataName(), fd.dataValue);
        }
        return map;
    }

    @ScriptCallable
    @Override
    public boolean hasMetadata() {
        // Loads first, so a feature the overview query left empty may still report metadata.
        processData();
        return !data.isEmpty();
    }

    @Override
    public void setMetadataForKey(Object value, String key) {
        // Uses the value's toString and never pushes or commits.
        setMetadataForKey(value == null ? null : value.toString(), key, false);
    }

    /**
     * Sets the value locally and records it for the next {@link #flushUpdatedData}, which writes
     * it (and decides on staging and the change log).
     */
    public void setMetadataForKey(String value, String key, boolean pushAndCommit) {
        if (key == null) {
            return;
        }
        // Loading first lets the key match a loaded column instead of being added as a second
        // entry.
        processData();
        GeoPackageFeatureData fd = findData(key);
        if (fd != null) {
            // The decoded label is dropped and decodePending is not set, so getData shows the new
            // raw value until some later decoding runs.
            fd.setDataValue(value);
            fd.rawDataValue = value;
            fd.dataValueDecoded = null;
        } else {
            // A new entry is stored under the lower-cased key, while updatedData keeps the key as
            // given.
            addData(key.toLowerCase(Locale.getDefault()), value);
        }
        // Setting the same key again overwrites the queued value but keeps its first position in
        // the queue.
        updatedData.put(key, value);
    }

    /**
     * The marker type recorded for the row, else the one named by its type column, else the
     * layer's first.
     */
    @Override
    public MarkerType getMarkerType() {
        // Null when the layer has no metadata or the metadata lists no marker types.
        GeopackageLayerMetadata metadata = geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getLayerMetadata() : null;
        if (metadata == null || metadata.getMarkerTypes().isEmpty()) {
            return null;
        }
        // The type recorded for this row in the metadata comes first; the type column is read only
        // when nothing is recorded there.
        String type = getId() != null ? GeopackageMetadataDao.loadFeatureType(geoPackageFeatureLayer, getId(), staged) : null;
        if (type == null && geoPackageFeatureLayer.getTypeColumn() != null) {
            type = getRawData(geoPackageFeatureLayer.getTypeColumn());
        }
        if (type != null && metadata.getMarkerType(type) != null) {
            return metadata.getMarkerType(type);
        }
        // A missing or unknown type falls back to the first marker type in the collection's
        // iteration order.
        return metadata.getMarkerTypes().iterator().next();
    }

    @Override
    public String getRegexForField(String key) {
        // The same pattern serves every key; the class covers word and non-word characters, so any
        // single character matches.
        return "[\\w|\\W]";
    }

    @Override
    public String getValidationMessageForField(String key) {
        return "Invalid value specified.";
    }

    @Override
    public boolean isFieldEditable(String key) {
        // Requires edit permission and data columns; the key is passed as given, without any case
        // folding.
        GeoPackageDataColumns dataColumns = getDataColumns();
        return hasEditPermission() && dataColumns != null && dataColumns.isColumnEditable(key);
    }

    @ScriptCallable
    public String getInternalAnnotation(String key) {
        return internalAnnotations.get(key);
    }

    public void putInternalAnnotation(String key, String value) {
        internalAnnotations.put(key, value);
    }

    // ---- geometry

    @ScriptCallable
    public Geometry getGeometry() {
        BufferedGeometry bg = getBufferedGeometry();
        return bg != null ? bg.getGeometry() : null;
    }

    public void setGeometry(Geometry geometry) {
        // Each call wraps the geometry in a new buffer; null removes the geometry.
        bufferedGeometry = geometry == null ? null : new BufferedGeometry(geometry);
    }

    /**
     * The first geometry is kept as is; further ones turn it into a MultiGeometry.
     */
    public void addGeometry(Geometry geometry) {
        if (geometry == null) {
            return;
        }
        // Repeated adds flatten one level: point A, then B gives a MultiGeometry of [A, B], and
        // adding C gives [A, B, C] rather than a nested collection.
        Geometry current = bufferedGeometry != null ? bufferedGeometry.getGeometry() : null;
        if (current == null) {
            setGeometry(geometry);
            return;
        }
        List<Geometry> parts = new ArrayList<>();
        if (current instanceof MultiGeometry) {
            parts.addAll(((MultiGeometry) current).getGeometries());
        } else {
            parts.add(current);
        }
        parts.add(geometry);
        // The existing buffer is updated in place, and the collection takes its SRS from the
        // current geometry.
        bufferedGeometry.setGeometry(new MultiGeometry(current.getSrs(), parts));
    }

    @ScriptCallable
    @Override
    public BufferedGeometry getBufferedGeometry() {
        return bufferedGeometry;
    }

    public SpatialiteGeometryParser.GeometryType getGeometryType() {
        return geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getGeometryType() : null;
    }

    // ---- style and display

    /**
     * While highlighted, the style registered in GeoPackageFeatureHighlightStyles, else the
     * feature's style drawn with a wider yellow outline.
     */
    @ScriptCallable
    @Override
    public Style getStyle() {
        // The registered style is looked up on every call, even when highlighting is off, and when
        // present it wins over the derived one.
        Style registered = GeoPackageFeatureHighlightStyles.getHighlightedFeatureStyle(this);
        if (!useHighlightStyle) {
            return style;
        }
        if (registered != null) {
            return registered;
        }
        // Rebuilds when there is no cached variant or when the style object has been replaced
        // since the last build.
        if (highlightStyle == null || highlightBase != style) {
            highlightBase = style;
            highlightStyle = createHighlightStyle(style);
        }
        return highlightStyle;
    }

    /**
     * Works on a copy, so the base style is not changed. A base stroke weight of 2.0 gives 5.0; a
     * null base or a missing weight gives 1.0 + 3.0 = 4.0.
     */
    static Style createHighlightStyle(Style base) {
        Style highlight = base != null ? new Style(base) : new Style();
        highlight.setStrokeColor("#FFFF00");
        highlight.setStrokeOpacity(1.0);
        highlight.setStrokeWeight((base != null && base.getStrokeWeight() != null ? base.getStrokeWeight() : 1.0) + 3.0);
        return highlight;
    }

    @Override
    public Style getFallbackStyle() {
        return GeoPackageManager.DEFAULT_STYLE;
    }

    /**
     * Replaces the style and forgets the rules applied so far.
     */
    public void overwriteStyle(Style style) {
        // A style without an id leaves appliedStyleIds empty, so the next updateStyle again counts
        // as the first and replaces it.
        this.style = style;
        this.ownStyle = false;
        appliedStyleIds.clear();
        if (style != null && style.getId() != null) {
            appliedStyleIds.add(style.getId());
        }
    }

    /**
     * Applies one style rule: the first becomes the style, later ones are added as sub-styles of a
     * copy, so the shared package style is never changed.
     */
    public void updateStyle(Long featureId, Style style) {
        if (style == null) {
            return;
        }
        // Rules without an id do not count, so if the first rule has no id, the next rule replaces
        // it too.
        boolean first = appliedStyleIds.isEmpty();
        if (style.getId() != null) {
            appliedStyleIds.add(style.getId());
        }
        // Example: rule 5 becomes the style; rule 9 turns the style into a copy of rule 5 with
        // rule 9 as a sub-style; rule 12 is added to that same copy. A repeated id is stored once,
        // but its style is still added again.
        if (first || this.style == null) {
            this.style = style;
            this.ownStyle = false;
        } else {
            if (!ownStyle) {
                this.style = new Style(this.style);
                ownStyle = true;
            }
            this.style.addSubStyle(style);
        }
    }

    /**
     * Returns the live set.
     */
    public Collection<Long> getAppliedStyleIds() {
        return appliedStyleIds;
    }

    public void setUseHighlightStyle(boolean useHighlightStyle) {
        this.useHighlightStyle = useHighlightStyle;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    @Override
    public boolean isCacheable() {
        return cacheable;
    }

    @ScriptCallable
    @Override
    public boolean isDisplayable() {
        return getGeometry() != null;
    }

    @ScriptCallable
    @Override
    public void displayFeature() {
        // Passes this feature to the script function; a null function id disables the call.
        if (featuredSelectedFunctionId != null) {
            Functions.callFunction(featuredSelectedFunctionId, this);
        }
    }

    public void setShouldDrawGeoImage(boolean shouldDrawGeoImage) {
        this.shouldDrawGeoImage = shouldDrawGeoImage;
    }

    @Override
    public boolean shouldDrawGeoImage() {
        return shouldDrawGeoImage;
    }

    public boolean showGlows() {
        return true;
    }

    @ScriptCallable
    public boolean has3DRepresentation() {
        return geoPackageFeatureLayer != null && geoPackageFeatureLayer.has3DRepresentation();
    }

    @ScriptCallable
    public boolean isRouteFeature() {
        return false;
    }

    @ScriptCallable
    public boolean isStartOrEnd() {
        return false;
    }

    // ---- editing

    @ScriptCallable
    public void dragStarted() {
        // Saves the geometry so that a cancelled drag can put it back.
        dragOriginalGeometry = getGeometry();
    }

    /**
     * A null location marks the start of an edit; otherwise the new geometry is shown at once and
     * written when the drag finishes.
     */
    public void dragLocationUpdated(Geometry newLocation) {
        if (newLocation == null) {
            dragOriginalGeometry = getGeometry();
        } else {
            // The new geometry is shown at once; geometryUpdated marks it as waiting to be
            // written.
            setGeometry(newLocation);
            geometryUpdated = true;
        }
    }

    /**
     * Writes the dragged geometry, or puts the original one back when the drag was cancelled.
     */
    public void dragFinished(boolean persist) {
        if (persist) {
            if (geoPackageFeatureLayer != null && getGeometry() != null) {
                // Called with no attribute values and with map refresh, change log entry and
                // push/commit all on; nothing is written when there is no layer or no geometry.
                GeoPackageFeatureWriter.updateFeature(geoPackageFeatureLayer, this, new HashMap<>(), true, true, true);
            }
        } else if (dragOriginalGeometry != null) {
            setGeometry(dragOriginalGeometry);
            geometryUpdated = false;
        }
        dragOriginalGeometry = null;
    }

    @ScriptCallable
    public boolean isDraggingPermitted() {
        return hasEditPermission();
    }

    @ScriptCallable
    public boolean canDelete() {
        return hasEditPermission();
    }

    @ScriptCallable
    public void delete() {
        // Without permission the call does nothing and reports nothing.
        if (canDelete()) {
            forceDelete();
        }
    }

    /**
     * Deletes the row (staged when staging is on), its simplified geometries and its change
     * tracking, without the permission check. Returns true when the row was deleted.
     */
    @ScriptCallable
    public boolean forceDelete() {
        GeoPackage gpkg = getGeoPackage();
        String table = getTableName();
        String pk = getPkColumn();
        // Needs the package, table, primary key column and id; a missing one returns false before
        // the database is opened.
        if (gpkg == null || table == null || pk == null || getId() == null) {
            return false;
        }
        // try-with-resources closes the connection on every path, including failures.
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gpkg.getGeoPackageFile())) {
            // Staging is set up on this connection before isStagingEnabled is queried.
            StagedChangesHelper.setupChangeStaging(db);
            String fid = getId();
            // With staging on, a non-staged row is first copied to the staged side, and the copy's
            // id is the one deleted; if no copy id comes back, the original id is used.
            if (StagedChangesHelper.isStagingEnabled() && !staged) {
                Long stagedId = StagedChangesHelper.copyFeatureToStagedIfRequired(table, fid, geoPackageFeatureLayer.findStylePackage(), db);
                if (stagedId != null) {
                    fid = stagedId.toString();
                }
            }
            // The change log entry is written before the delete, and only when the change log
            // table exists.
            if (GeoPackageManager.hasTable(db, "gpkg_change_log")) {
                GeoPackageFeatureWriter.insertChangeLogEntry(db, table, fid, RevisionsDAO.ChangeType.DELETE);
            }
            // The table name comes from StagedChangesHelper for this connection, the key column is
            // quoted, and the id is bound as a parameter.
            db.execSQL("DELETE FROM " + StagedChangesHelper.getTableName(db, table) + " WHERE " + GeoPackageFeatureWriter.quote(pk) + " = ?", new Object[]{fid});
            // Simplified geometries live in "<table>_geometries", e.g. "roads_geometries", keyed
            // by feature_id.
            if (GeoPackageManager.hasTable(db, table + "_geometries")) {
                db.execSQL("DELETE FROM " + StagedChangesHelper.getTableName(db, table + "_geometries") + " WHERE feature_id = ?", new Object[]{fid});
            }
        } catch (Exception e) {
            LOG.error(GeoPackageFeature.class, "Unable to delete feature " + getId() + " from " + table, e);
            return false;
        }
        GeoPackageFeatureWriter.refreshMap(geoPackageFeatureLayer, this, true);
        return true;
    }

    /**
     * True when the other feature shows this row: a feature of the same table and id, or its
     * draw-canvas copy.
     */
    public boolean matchesOtherFeature(DisplayableFeature other) {
        // Two GeoPackageFeatures match on table and id alone, ignoring staged and the layer,
        // unlike equals.
        if (other == null) {
            return false;
        }
        if (other instanceof GeoPackageFeature) {
            GeoPackageFeature o = (GeoPackageFeature) other;
            return eq(getTableName(), o.getTableName()) && eq(getId(), o.getId());
        }
        // A draw-canvas copy is named "<layer identifier>-<feature id>".
        String prefix = geoPackageFeatureLayer != null ? geoPackageFeatureLayer.getIdentifier() + "-" : "";
        return other.getId() != null && other.getId().equals(prefix + getId());
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public GeoPackageFeature clone() {
        try {
            // super.clone copies field references, so the clone shares updatedData,
            // associatedData, appliedStyleIds, annotations and the style with the original. Only
            // the data map is copied, and even then its entries are the same objects.
            GeoPackageFeature clone = (GeoPackageFeature) super.clone();
            clone.data = new LinkedHashMap<>(data);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        // Table "roads", id "7", staged: 31 * "roads".hashCode() + "7".hashCode() + 1. The layer
        // is left out, which stays consistent with equals because equals only adds the layer
        // check.
        String tableName = getTableName();
        String fid = getId();
        return 31 * (tableName == null ? 0 : tableName.hashCode()) + (fid == null ? 0 : fid.hashCode()) + (staged ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass, so a subclass instance never equals a base-class one even for the same
        // row.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GeoPackageFeature other = (GeoPackageFeature) obj;
        // Equal only for the same staged flag, the same layer, the same table name and the same
        // id.
        return staged == other.staged && eq(geoPackageFeatureLayer, other.geoPackageFeatureLayer)
                && eq(getTableName(), other.getTableName()) && eq(getId(), other.getId());
    }
}
