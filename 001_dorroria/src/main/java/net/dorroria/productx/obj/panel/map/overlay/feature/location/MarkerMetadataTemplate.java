/*
 * Models a marker metadata template, holding a name, description, marker type id, field values,
 * default icon, default style JSON, a GeoPackage flag and a thumbnail, and stores templates in
 * pf.px_marker_metadata_templates. Templates are built from an existing marker feature, from
 * spreadsheet rows or from JSON. writeNewTemplate and deleteTemplate change the table, then add a
 * pf.gpkg_change_log entry under a per-row UUID kept in pf.gpkg_feature_uuids, and finally reload
 * marker types, polling the selected portfolio first when a poll frequency is set.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature.location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureHighlightStyles;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.staging.StagedChangesHelper;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.JSONStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.shape.FeatureShape;
import net.dorroria.ccps.obj.panel.map.overlay.feature.shape.ManualDrawShape;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.spreadsheet.Spreadsheet;
import net.dorroria.ccps.util.GeometryUtils;
import net.dorroria.productx.portfolios.Portfolio;
import net.dorroria.productx.symbols.PXSymbolManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerMetadataTemplate implements PopulatableFromJSON, CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    private Long id;
    private String name;
    private String description;
    /**
     * Owned by the template: both setters clear and refill this map rather than replace it, and
     * the getter returns the live map, so callers such as createTemplate can add entries directly.
     */
    private Map<String, String> templateFieldValues = new HashMap<>();
    private String defaultIcon;
    private String defaultStyle;
    /**
     * Stays -1 until setTypeId is called.
     */
    private long typeId = -1;
    /**
     * Selects the GeoPackage thumbnail path in createTemplate and is stored as "Y" or "N".
     */
    private boolean isGpkg;
    private Image thumbnail;
    

    @ScriptCallable
    public static MarkerMetadataTemplate createTemplate(String title, String description, MarkerTypeFeature feature){
        MarkerMetadataTemplate template = new MarkerMetadataTemplate();
        template.setName(title);
        template.setDescription(description);
        //always save the template with a marker type id, resolving it by name if missing
        MarkerType markerType = feature.getMarkerType();
        // A marker type without an id is looked up again by name; its id is then unboxed into the
        // primitive setTypeId, so a type that still has no id makes this method throw
        // NullPointerException.
        if(markerType.getId() == null)
            markerType = MarkerTypes.getInstance().getMarkerTypeByName(markerType.getTypeName());

        template.setTypeId(markerType.getId());
        template.setFieldValues(feature.getMetadataMap());
        Style style = null;

        // For a Location the icon id becomes the default icon, and its style, or a new empty one,
        // gets a ManualDrawShape recording the geometry type so getGeometryType can recover it
        // later.
        if(feature instanceof Location){
            Location loc = (Location)feature;
            template.setDefaultIcon(loc.getIconId());
            style = loc.getStyle();
            if(style == null)
                style = new Style();

            String geomType = loc.getGeometry().getType();
            style.setFeatureShape(new ManualDrawShape(geomType));

        } else if(feature instanceof GeoPackageFeature) {
            template.setGpkg(true);
            style = new Style();
            // When the geometry is recognised as a circle, the circle's type is recorded instead
            // of the raw geometry's type.
            Circle circle = GeometryUtils.getCircleIfCircle(((GeoPackageFeature) feature).getGeometry());
            String geomType = (circle != null) ? circle.getType()
                                    : ((GeoPackageFeature) feature).getGeometry().getType();
            style.setFeatureShape(new ManualDrawShape(geomType));

            //add label shape to gpkg metadata template
            if(markerType.getTypeName().equals("Labels")){
                template.getTemplateFieldValues().put("labelshapevalue",((GeoPackageFeature) feature).getGeometry().toString());
            }
        }

        if(style != null) {
            template.setDefaultStyle(JSONStyleConverter.convert(style));
        }

        // The GeoPackage branch never sets a default icon, so for GeoPackage features thumbUri is
        // always null and the next block runs.
        String thumbUri = template.getDefaultIconUri();

        // The highlight is removed while the feature's style is read and restored afterwards, so
        // the thumbnail shows the normal, unhighlighted look; the default style saved above is not
        // changed by this.
        if(thumbUri == null && template.isGpkg()){
            //unhighlight the feature first, get the style, then highlight again
            boolean isFeatureHighlighted = GeoPackageFeatureHighlightStyles.isFeatureHighlighted((GeoPackageFeature) feature);
            if(isFeatureHighlighted) {
                GeoPackageFeatureWriter.highlightFeature((GeoPackageFeature) feature, false);
            }
            style =  ((GeoPackageFeature) feature).getStyle();
            if(isFeatureHighlighted)
                GeoPackageFeatureWriter.highlightFeature((GeoPackageFeature) feature, true);

            if(style.getImage() != null){
                template.setThumbnail(style.getImage());
            }
        }

        // Fallback order: an image loaded from the icon URI; otherwise a default-size swatch drawn
        // from the fill and stroke settings; otherwise a text sample when only a text colour is
        // set. With none of these the thumbnail stays null.
        if(template.getThumbnail() == null) {
            if(thumbUri != null) {
                template.setThumbnail(new Image(new ExternalUrl(thumbUri, false)));
            } else if(style != null && (style.getFillColor() != null || style.getStrokeColor((Feature)feature) != null)){
                Image img = new Image(PXSymbolManager.getDefaultSymbolWidth(), PXSymbolManager.getDefaultSymbolHeight());
                if(style.getFillColor() != null)
                    img.setBackgroundColor(style.getFillColor());
                if(style.getFillOpacity() != null)
                    img.setBackgroundOpacity("" + style.getFillOpacity());
                if(style.getStrokeColor() != null)
                    img.setBorderColor(style.getStrokeColor((Feature)feature));
                if(style.getStrokeOpacity() != null)
                    img.setBorderOpacity("" + style.getStrokeOpacity());
                if(style.getStrokeWeight() != null)
                    img.setBorderSize("" + style.getStrokeWeight());
                template.setThumbnail(img);
            }  else if(style != null && style.getTextColor() != null){
                Image img = new Image(PXSymbolManager.getDefaultSymbolWidth(), PXSymbolManager.getDefaultSymbolHeight());
                img.setTextColor(style.getTextColor((Feature)feature));
                img.setTextBold(style.isTextBold((Feature)feature));
                img.setTextItalic(style.isTextItalic((Feature)feature));
                img.setTextUnderline(style.isTextUnderline((Feature)feature));
                template.setThumbnail(img);
            }
        }

        return template;
    }

    /**
     * Writes one template per spreadsheet row, all tied to the first marker type in the layer
     * metadata; a layer without marker types writes nothing. The mapper maps template keys to
     * column names: ##TITLE## and ##DESC## give the name and description, and every other key
     * becomes a field value. For example, mappings {##TITLE##: Name, depth: D} and row {Name: Well
     * 1, D: 12} give name "Well 1" and field values {depth: 12}.
     */
    @ScriptCallable
    public static void createTemplates(Spreadsheet spreadsheet, GeoPackageFeatureLayer targetLayer){
        if( targetLayer.getLayerMetadata() == null ||
                targetLayer.getLayerMetadata().getMarkerTypes() == null ||
                targetLayer.getLayerMetadata().getMarkerTypes().isEmpty() )
            return;

        List<MarkerMetadataTemplate> templates = new ArrayList<>();
        MarkerType targetMarkerType = (MarkerType) targetLayer.getLayerMetadata().getMarkerTypes().iterator().next();
        if(targetMarkerType.getId() == null)
            targetMarkerType = MarkerTypes.getInstance().getMarkerTypeByName(targetMarkerType.getTypeName());

        for(Map<String, String> row: spreadsheet.getRows()){
            MarkerMetadataTemplate newTemplate = new MarkerMetadataTemplate();
            Map<String, String> fieldValues = new HashMap<>();

            newTemplate.setGpkg(true);
            newTemplate.setName(row.get(spreadsheet.getMapper().getMappings().get("##TITLE##")));
            newTemplate.setDescription(row.get(spreadsheet.getMapper().getMappings().get("##DESC##")));

            for(Map.Entry<String, String>mapping : spreadsheet.getMapper().getMappings().entrySet()){
                if(!mapping.getKey().equalsIgnoreCase("##TITLE##") && !mapping.getKey().equalsIgnoreCase("##DESC##")){
                    fieldValues.put(mapping.getKey().toString(), row.get(mapping.getValue()));
                }

            }

            newTemplate.setTypeId(targetMarkerType.getId());
            newTemplate.setFieldValues(fieldValues);
            templates.add(newTemplate);

        }

        // All templates are built before any is written, and each write reloads the marker types.
        for(MarkerMetadataTemplate t: templates){
            MarkerMetadataTemplate.writeNewTemplate(t);
        }

    }

    public MarkerMetadataTemplate() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @ScriptCallable
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Replaces the current field values with the JSON object's entries, reading each key's value
     * as a string.
     */
    public void setFieldValues(org.json.JSONObject fieldValues) {
        templateFieldValues.clear();
        Iterator<?> fieldIt = fieldValues.keys();
        while (fieldIt.hasNext()) {
            final String fieldName = fieldIt.next().toString();
            final String fieldValue = fieldValues.getString(fieldName);
            templateFieldValues.put(fieldName, fieldValue);
        }
    }

    public void setFieldValues(Map<String, String> fieldValues) {
        templateFieldValues.clear();
        templateFieldValues.putAll(fieldValues);
    }

    @ScriptCallable
    public Map<String, String> getTemplateFieldValues(){
        return this.templateFieldValues;
    }

    @ScriptCallable
    public String getFieldValue(String key){
        // The key is lower-cased before lookup, so entries stored under mixed-case keys cannot be
        // found through this method, and a null key throws NullPointerException.
        return this.templateFieldValues.get(key.toLowerCase());
    }

    @ScriptCallable
    public String getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(String defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    @ScriptCallable
    public String getDefaultIconUri() {
        return defaultIcon == null ? null : Location.getSymbolUri(defaultIcon);
    }

    @ScriptCallable
    public String getDefaultStyle() {
        return defaultStyle;
    }

    public void setDefaultStyle(String defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    @ScriptCallable
    public long getTypeId() {
        return typeId;
    }

    @ScriptCallable
    public boolean isGpkg() {
        return isGpkg;
    }

    public void setGpkg(boolean isGpkg) {
        this.isGpkg = isGpkg;
    }

    @ScriptCallable
    public Image getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Image thumbnail) {
        this.thumbnail = thumbnail;
    }
    
    @ScriptCallable
    public String getGeometryType(){
        // The style JSON is parsed again on every call; without a default style, or when its shape
        // is not a ManualDrawShape, the result is "Point".
        if(defaultStyle != null){
            Style style = JSONStyleConverter.convert(defaultStyle);
            FeatureShape shape = style.getFeatureShape();
            if(shape != null && shape instanceof ManualDrawShape) return ((ManualDrawShape) shape).getGeometryType();
        }
        return "Point";
    }

    @Override
    public void populateFromJSON(org.json.JSONObject obj) throws org.json.JSONException {
        // name and fieldValues are required, since getString and getJSONObject throw JSONException
        // when the key is missing; optString gives an empty string instead of null, so absent icon
        // and style values still pass the null checks in getDefaultIconUri and getGeometryType.
        // id, typeId, the GeoPackage flag and the thumbnail are left unchanged.
        this.name = obj.getString("name");
        this.description = obj.optString("description");
        this.defaultIcon = obj.optString("defaultIcon");
        this.defaultStyle = obj.optString("defaultStyle");
        setFieldValues(obj.getJSONObject("fieldValues"));
    }
    
    @ScriptCallable
    public static void writeNewTemplate(final MarkerMetadataTemplate template) {
        //noinspection SpellCheckingInspection
        final String sql = "insert into pf.px_marker_metadata_templates (marker_type_id, name, description, metadata_template, default_icon, default_style, is_gpkg, thumbnail) values (?, ?, ?, ?, ?, ?, ?, ?)";
        // Parameters are filled in the column order of the insert; when there is no thumbnail
        // bitmap the eighth slot keeps its default null and the row is stored without one.
        Object[] param = new Object[8];
        int i = 0;
        param[i++] = template.getTypeId();
        param[i++] = template.getName();
        param[i++] = template.getDescription();
        org.json.JSONObject obj = new org.json.JSONObject();
        if (template.getTemplateFieldValues() != null) {
            for (java.util.Map.Entry<String, String> e : template.getTemplateFieldValues().entrySet()) {
                obj.put(e.getKey(), e.getValue());
            }
        }
        param[i++] = obj.toString();
        param[i++] = template.getDefaultIcon();
        param[i++] = template.getDefaultStyle();
        param[i++] = template.isGpkg() ? "Y" : "N";
        Bitmap bmp = (template.getThumbnail() == null ? null : template.getThumbnail().getBitmap());
        if(bmp != null) {
            // Only bitmaps wider or taller than the default symbol size are scaled down; smaller
            // ones are stored at their own size.
            if(bmp.getWidth() > PXSymbolManager.getDefaultSymbolWidth() ||
                    bmp.getHeight() > PXSymbolManager.getDefaultSymbolHeight()){
                bmp = Image.scaleBitmapMaintainAspectRatio(bmp, PXSymbolManager.getDefaultSymbolWidth(), PXSymbolManager.getDefaultSymbolHeight());
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                bmp.compress(Bitmap.Format.PNG, 80, output);
                param[i++] = output.toByteArray();
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so the ignored IOException
                    // cannot lose data.
                    output.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        SQL.execute(sql, param);

        // The new row's id is read right after the insert and set on the template before the
        // change log is written, because the log looks up and stores the UUID by this id.
        int rowId = SQL.selectInteger("select last_insert_rowid()");
        template.setId((long) rowId);

        //support for local staging
        insertChangeLog(template, RevisionsDAO.ChangeType.INSERT);

        refreshMarkerTypes();
    }
    
    @ScriptCallable
    public static void deleteTemplate(final MarkerMetadataTemplate template) {
        final String sql = "delete from pf.px_marker_metadata_templates where id = ?";
        // Uses the template's current id; the change log below then reuses the UUID already mapped
        // to that id, or creates one if none exists.
        SQL.execute(sql, new Object[]{template.getId()});

        //support for local staging
        insertChangeLog(template, RevisionsDAO.ChangeType.DELETE);

        refreshMarkerTypes();
    }

    /**
     * With local staging enabled, nothing is logged unless a selected portfolio exists with MODIFY
     * permission; with staging disabled every change is logged.
     */
    private static void insertChangeLog(MarkerMetadataTemplate template, RevisionsDAO.ChangeType changeType){
        //check if local staging is enabled and user has edit permission
        if(StagedChangesHelper.isLocalStagingEnabled()){
            Portfolio pf = (Portfolio) Global.get("SelectedPortfolio");
            if(pf == null || !pf.hasPermission(Portfolio.Permission.MODIFY))
                return;
        }

        String featureUuid = SQL.selectString("select feature_uuid from pf.gpkg_feature_uuids where table_name = 'px_marker_metadata_templates' and column_name = 'id' and feature_id = ?", new Object[] { template.getId() });
        // On insert a UUID already mapped to this id belongs to an earlier row, so it is dropped
        // and a fresh UUID is created.
        if(changeType == RevisionsDAO.ChangeType.INSERT && featureUuid != null) {
            //a left-over uuid exists for this id on insert; delete it and generate a new one.
            SQL.execute("delete from gpkg_feature_uuids where feature_uuid = ?", new Object[] { featureUuid });
            featureUuid = null;
        }

        if(featureUuid == null){
            featureUuid = UUID.randomUUID().toString();
            SQL.execute("insert into pf.gpkg_feature_uuids (table_name, column_name, feature_id, feature_uuid) values ('px_marker_metadata_templates', 'id', ?, ?)",
                    new Object[] { template.getId(), featureUuid });
        }

        // Each call adds one change log row holding the UUID and the change type's enum name.
        SQL.execute("insert into pf.gpkg_change_log (table_name, feature_uuid, change_type) values ('px_marker_metadata_templates', ?, ?)",
                new Object[] { featureUuid, changeType.name() });
    }

    private static void refreshMarkerTypes() {
        // A poll frequency of zero or less, or a missing key (default -1), skips fetching the
        // selected portfolio.
        final int pollFreq = PropertyManager.integerValueForKey("PORTFOLIO_POLL_FREQUENCY", -1);
        if (pollFreq > 0) {
            net.dorroria.productx.portfolios.Portfolio pf = (net.dorroria.productx.portfolios.Portfolio) Global.get("SelectedPortfolio");
            if (pf != null) {
                pf.fetchNow();
            }
        }
        // Reload failures are logged and shown as an alert rather than rethrown, so the caller's
        // database change stays in place.
        try {
            MarkerTypes.getInstance().loadAllMarkerTypes();
        } catch (Exception ex) {
            LOG.errorShowAlert(MarkerMetadataTemplate.class, ex.getMessage(), ex);
        }
    }
}
