package net.dorroria.ccps.geopackage.layers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.FileRenamer;
import net.dorroria.ccps.util.MIMETypeUtils;
import net.dorroria.ccps.util.StringUtils;

import org.json.JSONObject;

/**
 * This class is a helper for the data naming policies of relations of data.
 */
public class GeoPackageRelatedDataNamer {


    //create logger
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * The names created for related data is encoded by naming policies of the related media table.
     * Additional constraints can be added to the naming during creation of attributes.
     * The constraints are cached here.
     */
    private static final Map<String, Set<String>> dataNamingAttributeCache = new HashMap<String, Set<String>>();
    /**
     * Keyed by database path, "|", table name. A null template is stored too, so containsKey stops
     * a table without a template from being looked up again.
     */
    private static final Map<String, String> attachmentTemplateCache = new HashMap<String, String>();

    private static String getNamingTemplate(SQLiteDatabase db, String tableName) {
        String key = db.getPath() + "|" + tableName;
        if (!attachmentTemplateCache.containsKey(key)) {
            String template = GeopackageMetadataDao.loadGpkgAttachmentTemplate(db, tableName);
            attachmentTemplateCache.put(key, template);
        }
        return attachmentTemplateCache.get(key);
    }

    /**
     * Note: Doing the pre-caching at this level since we do not know if any
     * changes have happened to the data.  If it ends up being heavily used, then
     * we write better rules to update the cache based on editor changes.
     *
     * This function is called after updates to related data to determine whether
     * other values need to be adjusted.  Related data is generally names of attached
     * files which are affected if other values change.  The change may in precipitate
     * more changes.
     *
     * By using this function, we minimize the processing required.
     *
     * @param feature  The feature to check whether an attribute affects it's related data.
     * @param attribute The attribute to be checked.
     * @return True, if this attribute is used by a naming pattern of related data.
     */
    public static boolean attributeAffectsDataNaming(GeoPackageFeature feature, String attribute) {
        // The attribute set for a package path and native layer identifier is built once and
        // reused. An empty set is cached as well, when there are no related tables or the lookup
        // failed.
        String key = feature.getGeoPackage().getGeoPackagePath() + "|" + feature.getGeoPackageFeatureLayer().getNativeIdentifier();
        Set<String> attributes = dataNamingAttributeCache.get(key);
        if (attributes == null) {
            // we have no cached parameters for this layer, so we'll find them and store them
            attributes = new HashSet<String>();
            Map<String, List<GeoPackageRelatedTable>> relatedTablesMap = feature.getGeoPackageFeatureLayer().getRelatedTables();
            if (relatedTablesMap == null || relatedTablesMap.isEmpty()) {
                // nothing to do here
            } else {
                GeoPackage geoPackage = feature.getGeoPackageFeatureLayer().getGeoPackage();
                SQLiteDatabase db = null;
                try {
                    db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
                    for (List<GeoPackageRelatedTable> tables : relatedTablesMap.values()) {
                        for (GeoPackageRelatedTable table : tables) {
                            String template = getNamingTemplate(db, table.getForeignTable());
                            if (template == null) {
                                continue;
                            }

                            Set<FileRenamer.RenameParameter> params = FileRenamer.getParameters(template);
                            if (params == null || params.isEmpty()) {
                                // no parameters in the rules, so nothing to do
                                continue;
                            }

                            for (FileRenamer.RenameParameter param : params) {
                                // Keys are lower-cased here and the queried attribute at the
                                // return, so matching ignores case.
                                attributes.add(param.getKey().toLowerCase());
                            }
                        }
                    }
                } catch (SQLException e) {
                    // Attributes gathered before the failure are still cached below and are not
                    // looked up again.
                    LOG.error(GeoPackageRelatedDataNamer.class, e.getMessage(), e);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }


            dataNamingAttributeCache.put(key, attributes);
        }
        return attributes.contains(attribute.toLowerCase());

    }

    /**
     * Generates a name for some new data. The naming function counts data by
     * filtering the feature's list of associated data for the related table.
     *
     * @param db This is an open database connection which will be used to lookup naming rules.  This is important
     *           for performance where there are a lot of related data map items affected.
     * @param feature This is the feature for which the data needs a name.
     * @param relatedTable This is the name of the table in which data will be stored for the the feature.
     * @param existingName This is the existing name attached to the data before it is renamed.
     *                     It indentifies the file type.
     * @param mimeType This is the type of data. If the data is not media data then the existing name will be returned.
     * @return The name of the new data based on the existing name and the feature's attributes and name rules associated
     * with the appropriate table.
     */
    public static String getNameForNewData(SQLiteDatabase db, final GeoPackageFeature feature, final String relatedTable, String existingName, String mimeType) {
        // Only media data is renamed; anything else keeps its name.
        if (!MIMETypeUtils.checkMIMEType(mimeType, "MEDIA")) {
            return existingName;
        }

        return getNameForData(db, feature, relatedTable, existingName, new FileRenamer.FilePatternCounter() {
            @Override
            public long countFilesThatMatch(Pattern pattern) {
                // Only associated data whose table name equals relatedTable, ignoring case, is
                // considered. The LinkedHashSet stops the same entry from counting twice when it
                // appears in several lists.
                LinkedHashSet<GeoPackageAssociatedFeature> associatedData = null;

                Map<String, List<GeoPackageAssociatedFeature>> associatedDataMap = feature.getAssociatedData();
                if (associatedDataMap == null || associatedDataMap.isEmpty()) {
                    return 0L;
                }

                associatedData = new LinkedHashSet<GeoPackageAssociatedFeature>();
                for (List<GeoPackageAssociatedFeature> associatedList : associatedDataMap.values()) {
                    for (GeoPackageAssociatedFeature associatedFeature : associatedList) {
                        if (associatedFeature.getTableName().equalsIgnoreCase(relatedTable)) {
                            associatedData.add(associatedFeature);
                        }
                    }
                }

                if (associatedData == null || associatedData.isEmpty()) {
                    return 0L;
                }

                // set initial count number
                FileRenamer.Increment inc = new FileRenamer.Increment();

                for (GeoPackageAssociatedFeature associatedFeature : associatedData) {
                    CharSequence title = associatedFeature.getTitle();

                    if (title == null) {
                        // We do not know what this is since there is no title
                        continue;
                    }

                    // create matching pattern
                    Matcher matcher = pattern.matcher(title);

                    // if it does not match skip to next file
                    if (!matcher.matches()) {
                        continue;
                    }

                    // Group 1 is the number in a matched title. A match without it counts as 1.
                    // For matched numbers 2 and 5 plus one unnumbered match the result is 5.
                    String curNumStr = matcher.group(1);
                    long num = (curNumStr == null ? 1 : Long.parseLong(curNumStr));

                    // keep the highest number found so far
                    inc.maxIncrement = Math.max(inc.maxIncrement, num);
                }
                // The highest number found, not the number of matches. It is 0 when nothing
                // matches.
                return inc.maxIncrement;
            }
        });


    }


    /**
     * Gets the renaming template for the data and builds the new data name.
     *
     * @param db  This is an open database connection which will be used to lookup naming rules.  This is important
     *            for performance where there are a lot of related data map items affected.
     * @param feature This is the feature for which the data needs a name.
     * @param relatedTable This is the name of the table in which data will be stored for the the feature.
     * @param existingName This is the existing name attached to the data before it is renamed.
     * @param counter  This is a function to count data in the related table that matches particular patterns
     * @return The new name for the data.
     */
    private static String getNameForData(SQLiteDatabase db, GeoPackageFeature feature, String relatedTable, String existingName, FileRenamer.FilePatternCounter counter) {
        // build string
        String template = getNamingTemplate(db, relatedTable);
        if (template == null) {
            // no template so we keep current name
            return existingName;
        }

        // find file extension
        String extension = null;
        // The extension is the text after the last dot: "a.b.jpg" gives "jpg". A name with no dot
        // gets no extension back.
        if (existingName.contains(".")) {
            extension = existingName.substring(existingName.lastIndexOf('.') + 1);
        }

        // find the template parameters
        Set<FileRenamer.RenameParameter> params = FileRenamer.getParameters(template);

        // generate name of new data
        boolean addedParameter = false; // set a boolean to check if any RenameParameters have had values added to them
        if (params != null && !params.isEmpty()) {
            for (FileRenamer.RenameParameter renameParam : params) {
                String key = renameParam.getKey();
                // A parameter with a metadata value uses that value, sanitized. With no value and
                // no auxiliary data it uses its own key name. With no value but auxiliary data
                // present it stays unset.
                String val = feature.getMetadataForKey(key);
                JSONObject auxData = feature.getAuxiliaryData();
                if (val != null) {
                    renameParam.setValue(StringUtils.sanitizeForFilename(val));
                    addedParameter = true;
                } else if (val == null && (auxData == null || auxData.keySet().size() == 0)) {
                    renameParam.setValue(StringUtils.sanitizeForFilename(key)); //set the param to have the name of the key instead
                    addedParameter = true;
                }
            }
        }

        // This also covers a template with no parameters.
        if (!addedParameter) {
            // The parameters couldn't be filled in! So don't rename the file, just return the existing name
            return existingName;
        }

        String newName = FileRenamer.getName(template, params, counter);

        // add file extension
        if (extension != null && !newName.equals(existingName)) {
            newName += '.' + extension;
        }

        return newName;
    }


    /**
     * This function should be called after updates to feature attributes which require all data to be
     * renamed.
     *
     * The data is updated in the database, but the local instance of the feature attributes is not.
     * Updating the attributes locally or in the database is left to the user.
     *
     * @param feature This is the feature for which the data needs a name.
     * @param changelog         This tracks changes to the data.
     * @return A map from associated feature unique id to the renamed value.
     */
    public static Map<String, String> performNamingForAllData(GeoPackageFeature feature, boolean changelog) {
        return performNamingForAllData(feature, changelog, false);
    }

    /**
     * This function should be called after updates to feature attributes which require all data to be
     * renamed.
     *
     * The data is updated in the database, but the local instance of the feature attributes is not.
     * Updating the attributes locally or in the database is left to the user.
     *
     * @param feature This is the feature for which the data needs a name.
     * @param changelog         This tracks changes to the data.
     * @param pushAndCommit Whether to push to a staging table about to be committed
     * @return A map from associated feature unique id to the renamed value.
     */
    public static Map<String, String> performNamingForAllData(GeoPackageFeature feature, boolean changelog, boolean pushAndCommit) {
        // find all associations requiring naming
        Map<String, List<GeoPackageAssociatedFeature>> associatedDataMap = feature.getAssociatedData();

        // Null rather than an empty map is returned when there is no associated data or every list
        // is empty, before any connection is opened.
        if (associatedDataMap == null || associatedDataMap.isEmpty()) {
            // There is nothing to do because there is no associated data
            return null;
        }

        boolean hasData = false;

        for (List<GeoPackageAssociatedFeature> associatedData : associatedDataMap.values()) {
            if (!associatedData.isEmpty()) {
                hasData = true;
                break;
            }
        }

        if (!hasData) {
            // There is nothing to do because there is no associated data
            return null;
        }

        // open connection to database once for all the files to be saved.
        // it is not a good idea to open/close for every associated data element
        GeoPackage geoPackage = feature.getGeoPackageFeatureLayer().getGeoPackage();
        SQLiteDatabase db = null;
        try {
            // One connection serves every rename and is closed in finally even if naming throws.
            // On SQLException the error is logged and null returned.
            db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
            return performNamingForAllData(db, feature, changelog, pushAndCommit);
        } catch (SQLException e) {
            LOG.error(GeoPackageRelatedDataNamer.class, e.getMessage(), e);
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    private static Map<String, String> performNamingForAllData(SQLiteDatabase db, GeoPackageFeature feature, boolean changelog, boolean pushAndCommit) {

        // we are going to work on a staged feature
        if (StagedChangesHelper.isStagingEnabled() && !pushAndCommit) {
            GeoPackageFeatureLayer layer = feature.getGeoPackageFeatureLayer();
            try {
                Long newFeatureId = StagedChangesHelper.copyFeatureToStagedIfRequired(
                        layer.getTableName(), feature.getId(),
                        (layer == null) ? null : layer.findStylePackage(), db);
                if (newFeatureId != null) {
                    feature.setId(newFeatureId.toString());
                    feature.setStaged(true);
                }
            } catch (SQLException e) {
                LOG.error(GeoPackageRelatedDataNamer.class, e.getMessage(), e);
            }
        }

        Map<String, List<GeoPackageAssociatedFeature>> associatedDataMap = feature.getAssociatedData();

        if (associatedDataMap == null || associatedDataMap.isEmpty()) {
            // There is nothing to do because there is no associated data
            return null;
        }

        Map<String, String> renameMap = new HashMap<String, String>();


        for (List<GeoPackageAssociatedFeature> associatedData : associatedDataMap.values()) {

            // The counter restarts for each list. A one-element array lets the anonymous counter
            // read the value as it changes.
            final int[] count = new int[1];
            count[0] = 0;

            for (GeoPackageAssociatedFeature associatedFeature : associatedData) {
                if (!MIMETypeUtils.checkMIMEType(associatedFeature.getMimeType(), "MEDIA")) {
                    continue;
                }

                String titleCol = associatedFeature.getDataColumns().getColumnWithMeaning("title");
                if (titleCol == null) {
                    continue;
                }

                String template = getNamingTemplate(db, associatedFeature.getTableName());
                if (template == null) {
                    continue;
                }

                // Concatenation turns a null title into the text "null" instead of throwing.
                String currentName = "" + associatedFeature.getTitle();
                String newName = getNameForData(db, feature, associatedFeature.getTableName(), currentName, new FileRenamer.FilePatternCounter() {
                    @Override
                    public long countFilesThatMatch(Pattern unused) {
                        // since we're iterating through the list, we use a counter variable
                        return count[0];
                    }
                });
                // Advances for every item that reached naming, renamed or not, so the third such
                // item sees 2. Items skipped above do not advance it.
                count[0]++;

                // Only changed names are written and reported. The changelog flag is passed for
                // both change-tracking arguments.
                if (!currentName.equals(newName)) {
                    Map<String, String> attributeValues = new HashMap<String, String>();
                    attributeValues.put(titleCol, newName);

                    GeoPackageFeatureWriter.updateFeature(
                            null,
                            associatedFeature.getTableName(),
                            feature.getGeoPackageFeatureLayer().getGeoPackage(),
                            associatedFeature.getDataColumns(), associatedFeature, attributeValues, changelog, changelog, pushAndCommit);

                    // The local title is updated after the database write so later callers see the
                    // new name.
                    associatedFeature.setTitle(newName);
                    renameMap.put(associatedFeature.getUniqueKey(), newName);
                }
            }
        }

        return renameMap;
    }

}
