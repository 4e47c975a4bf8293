/*
 * Holds one tiled map layer's description and turns its URL templates into concrete tile and style
 * request URLs. populateFromJSON fills identifier, title, bounds, styles and two template maps
 * keyed by format, and picks a default format and style. Each template is stored as a reusable
 * Matcher over a pattern that finds case-insensitive {token} placeholders.
 * getReplacedGetTileTemplate and getReplacedStyleTemplate substitute values into the matcher for
 * the requested format and reset it for the next call. Both write into one shared StringBuffer.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.overlay.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layer that exposes its identifier as its name and offers request URL templates per format.
 */
public class WMTSLayer extends Layer {

    private static final Logger LOG = LoggerFactory.getLogger();

    private String identifier;
    private String title;
    private String description;
    private String featureUUID;
    private Envelope bounds;
    private List<WMTSStyle> styles = new ArrayList<>();
    /**
     * Used until populateFromJSON finds at least one style, which then replaces it with the first
     * style parsed.
     */
    private WMTSStyle selectedStyle = new WMTSStyle("default", "Default");
    /**
     * Kept when the JSON has no resourceUrls; populateFromJSON otherwise picks a vector tile
     * format or the first format.
     */
    private String selectedFormat = "image/png";

    private List<String> tileMatrixSetLinks;
    /**
     * Format to compiled matchers in insertion order, so the first key is the fallback template.
     */
    private Map<String, List<Matcher>> getTileTemplates;
    private Map<String, List<Matcher>> styleTemplates;

    /**
     * Raw template text in the order it was added, returned by getTileTemplates.
     */
    private List<String> getTileTemplateStrings;
    private List<String> styleTemplateStrings;

    // Token names that can be substituted with appropriate values
    private static final String STYLE = "style";
    private static final String LAYER = "layer";
    private static final String FORMAT = "format";
    private static final String TILE_MATRIX_SET = "tilematrixset";
    private static final String TILE_MATRIX = "tilematrix";
    private static final String TILE_COL = "tilecol";
    private static final String TILE_ROW = "tilerow";
    private static final String QUAD_TREE_ID = "quadtreeid";

    /**
     * Group 1 captures the token name in whatever case the template uses; callers lowercase it to
     * look up the value.
     */
    private Pattern pattern = Pattern.compile("(?i)\\{(style|layer|format|tilematrixset|tilematrix|tilecol|tilerow|quadtreeid)\\}");

    /**
     * Starts with empty collections, so templates must be added before any replace call.
     */
    public WMTSLayer() {
        tileMatrixSetLinks = new ArrayList<>();
        getTileTemplates = new LinkedHashMap<>();
        getTileTemplateStrings = new ArrayList<>();
        setStyleTemplates(new LinkedHashMap<>());
        setStyleTemplateStrings(new ArrayList<>());
    }

    @Override
    public String getName() {
        return getIdentifier();
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    public String getFeatureUUID() {
        return featureUUID;
    }

    public void setFeatureUUID(String featureUUID) {
        this.featureUUID = featureUUID;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTileMatrixSetLinks() {
        return tileMatrixSetLinks;
    }

    public void setTileMatrixSetLinks(List<String> tileMatrixSetLinks) {
        this.tileMatrixSetLinks = tileMatrixSetLinks;
    }

    // Falls back to the first registered template when the format is unknown
    private Matcher getGetTileTemplate(String format) {
        if ((format != null) && (getTileTemplates.containsKey(format))) {
            return getTileTemplates.get(format).iterator().next();
        }
        // Unknown or null format falls back to the first matcher of the first format inserted;
        // with no templates at all this throws NoSuchElementException.
        return getTileTemplates.values().iterator().next().iterator().next();
    }

    private Matcher getStyleTemplate(String format) {
        if ((format != null) && (styleTemplates.containsKey(format))) {
            return styleTemplates.get(format).iterator().next();
        }
        // Same fallback rule as the tile template lookup, applied to the style templates.
        return styleTemplates == null ? null : styleTemplates.values().iterator().next().iterator().next();
    }

    /**
     * Reused by every tile URL call; a quadtreeid entry is only written when one is supplied.
     */
    private Map<String, String> tokens = new HashMap<>();
    /**
     * Output buffer shared by both replace methods and emptied at the start of each.
     */
    private StringBuffer sb  = new StringBuffer();

    /**
     * Builds the tile URL for one column and row. The identifier must be set, since only the
     * encoding exception is caught around its encoding.
     */
    public String getReplacedGetTileTemplate(String tileMatrixSetId, String tileMatrixId,
                                             String format, String style, int curCol, int curRow, String quadTreeId) {

        tokens.put(STYLE, style);
        try {
            // The layer identifier is URL-encoded with UTF-8, while the other token values are
            // inserted as given.
            tokens.put(LAYER, URLEncoder.encode(identifier, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.warn(WMTSLayer.class, e.getMessage(), e);
        }
        tokens.put(FORMAT, format);
        tokens.put(TILE_MATRIX_SET, tileMatrixSetId);
        tokens.put(TILE_MATRIX, tileMatrixId);
        tokens.put(TILE_COL, Integer.toString(curCol));
        tokens.put(TILE_ROW, Integer.toString(curRow));

        if (quadTreeId != null) {
            tokens.put(QUAD_TREE_ID, quadTreeId);
        }

        // Picks the matcher for this format, or the first registered one when the format has none.
        Matcher  matcher = getGetTileTemplate(format);
        sb.delete(0, sb.length());

        try {
            // Example: template "{TileMatrix}/{TileRow}/{TileCol}.png" with matrix "3", row 5,
            // column 2 yields "3/5/2.png", because each group is lowercased before lookup.
            while (matcher.find()) {
                String match = matcher.group(1);
                String replacement = tokens.get(match.toLowerCase(Locale.getDefault()));
                // A token with no value gives a null replacement, which throws and is handled
                // below.
                matcher.appendReplacement(sb, replacement);
            }
            matcher.appendTail(sb);
            // Rewinds the stored matcher so the next call scans the template from its start.
            matcher.reset();
        } catch (Exception e) {
            // Any substitution failure yields null instead of a URL.
            return null;
        }
        return sb.toString();
    }


    /**
     * Builds a style request URL from the given layer and style; unlike the tile path it uses its
     * own token map and does not catch substitution errors.
     */
    public String getReplacedStyleTemplate(String format, String layer, String style) {

        Map<String, String> tokens = new HashMap<>();
        tokens.put(STYLE, style);
        try {
            tokens.put(LAYER, URLEncoder.encode(layer, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.warn(WMTSLayer.class, e.getMessage(), e);
        }
        Matcher matcher = getStyleTemplate(format);
        // Clears the buffer shared with tile URL building before writing into it.
        sb.delete(0, sb.length());

        while (matcher.find()) {
            String match = matcher.group(1);
            String replacement = tokens.get(match.toLowerCase(Locale.getDefault()));
            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);
        matcher.reset();
        String result = sb.toString();
        result = result.replace("/?", "?");
        result = result.replace("//", "/");
        result = result.replace(":/", "://");
        return result;
    }

    /**
     * Leaves exactly this one template, under the given format, by clearing both the matcher map
     * and the string list first.
     */
    public void setGetTileTemplate(String format, String getTileTemplate) {
        getTileTemplates.clear();
        getTileTemplateStrings.clear();

        if (getTileTemplates.containsKey(format)) {
            getTileTemplates.get(format).add(pattern.matcher(getTileTemplate));
        } else {
            List<Matcher> matchers = new ArrayList<>();
            matchers.add(pattern.matcher(getTileTemplate));
            getTileTemplates.put(format, matchers);
        }
        getTileTemplateStrings.add(getTileTemplate);
    }


    /**
     * Appends to the format's matcher list; only the first matcher of a list is ever used for
     * substitution.
     */
    public void addGetTileTemplate(String format, String getTileTemplate) {
        getTileTemplateStrings.add(getTileTemplate);

        if (getTileTemplates.containsKey(format)) {
            getTileTemplates.get(format).add(pattern.matcher(getTileTemplate));
        } else {
            List<Matcher> matchers = new ArrayList<>();
            matchers.add(pattern.matcher(getTileTemplate));
            getTileTemplates.put(format, matchers);
        }
    }

    /**
     * Leaves exactly this one style template, discarding earlier ones of every format.
     */
    public void setStyleTemplate(String format, String styleTemplate) {
        styleTemplates.clear();
        styleTemplateStrings.clear();

        if (styleTemplates.containsKey(format)) {
            styleTemplates.get(format).add(pattern.matcher(styleTemplate));
        } else {
            List<Matcher> matchers = new ArrayList<>();
            matchers.add(pattern.matcher(styleTemplate));
            styleTemplates.put(format, matchers);
        }
        styleTemplateStrings.add(styleTemplate);
    }

    public void addStyle(WMTSStyle style){
        styles.add(style);
    }

    /**
     * Appends the raw text and a matcher for the format, as addGetTileTemplate does for tile
     * templates.
     */
    public void addStyleTemplate(String format, String styleTemplate) {
        styleTemplateStrings.add(styleTemplate);

        if (styleTemplates.containsKey(format)) {
            styleTemplates.get(format).add(pattern.matcher(styleTemplate));
        } else {
            List<Matcher> matchers = new ArrayList<>();
            matchers.add(pattern.matcher(styleTemplate));
            styleTemplates.put(format, matchers);
        }
    }

    /**
     * Raw tile template strings, not the compiled matchers.
     */
    public List<String> getTileTemplates() {
        return getTileTemplateStrings;
    }

    @Override
    public void populateFromJSON(JSONObject jsonObject ) throws JSONException {
        // identifier and title are required, so getString throws JSONException when either is
        // absent, while the other fields are optional.
        this.identifier = jsonObject.getString("identifier");
        this.title = jsonObject.getString("title");
        this.description = jsonObject.optString("abstract");
        this.featureUUID = jsonObject.optString("FeatureUUID");
        String boundString = jsonObject.optString("bounds");
        if( boundString != null ) {
            setBounds(Envelope.fromString(boundString));
        }

        // Links are appended to any already present rather than replacing them.
        if (jsonObject.has("tileMatrixSetLinks")){
            JSONArray tileMatrixSetLinksArray = jsonObject.getJSONArray("tileMatrixSetLinks");
            for (int i = 0; i < tileMatrixSetLinksArray.length(); i++){
                tileMatrixSetLinks.add(tileMatrixSetLinksArray.getString(i));
            }
        }

        // styles is an array of arrays of objects, each with a required name and an optional
        // title.
        if (jsonObject.has("styles")){
            JSONArray styleArray = jsonObject.getJSONArray("styles");
            for (int i = 0; i < styleArray.length(); i++){
                JSONArray styleObjArray = styleArray.getJSONArray(i);
                for (int j = 0; j < styleObjArray.length(); j++){
                    JSONObject styleObj = styleObjArray.getJSONObject(j);

                    styles.add(new WMTSStyle( styleObj.getString("name"), styleObj.optString("title")));
                }
            }
            // The first parsed style becomes the selected one.
            if (! styles.isEmpty())
                selectedStyle = styles.get(0);
        }

        // resourceUrls is an array of arrays of objects, each giving a format and its tile
        // template.
        if (jsonObject.has("resourceUrls")){
            JSONArray resourceUrls = jsonObject.getJSONArray("resourceUrls");
            if (resourceUrls != null){
                for (int i = 0; i < resourceUrls.length(); i++){
                    JSONArray resourceUrlArray = resourceUrls.getJSONArray(i);
                    for (int j = 0; j < resourceUrlArray.length(); j++) {
                        JSONObject resourceUrl = resourceUrlArray.getJSONObject(j);
                        addGetTileTemplate(resourceUrl.getString("format"),resourceUrl.getString("template"));
                    }
                }
                if (! getTileTemplates.isEmpty()){
                    boolean foundFormat = false;
                    // Checks every format without stopping, so the last vector tile format in
                    // insertion order wins; with keys A, V1, V2 where only V1 and V2 are vector
                    // formats, V2 is chosen.
                    for (String format : getTileTemplates.keySet()){
                        if (WMTSOverlay.isVectorTileFormat(format, null)){
                            foundFormat = true;
                            selectedFormat = format;
                        }
                    }
                    // No vector tile format found, so the first format inserted is selected.
                    if (! foundFormat)
                        selectedFormat = getTileTemplates.keySet().iterator().next();
                }
            }
        }
        // Style templates are read the same way, but no selected format is derived from them.
        if (jsonObject.has("styleUrls")){
            JSONArray resourceUrls = jsonObject.getJSONArray("styleUrls");
            if (resourceUrls != null){
                for (int i = 0; i < resourceUrls.length(); i++){
                    JSONArray resourceUrlArray = resourceUrls.getJSONArray(i);
                    for (int j = 0; j < resourceUrlArray.length(); j++) {
                        JSONObject resourceUrl = resourceUrlArray.getJSONObject(j);
                        addStyleTemplate(resourceUrl.getString("format"),resourceUrl.getString("template"));
                    }
                }
            }
        }
    }

    /**
     * True when the format equals either content type of the mvt or geojson MIME entries, ignoring
     * case.
     */
    public boolean isVectorTileFormat(String format){
        return MimeType.mvt.getContentType().equalsIgnoreCase(format) ||
                MimeType.mvt.getAltContentType().equalsIgnoreCase(format) ||
                MimeType.geojson.getContentType().equalsIgnoreCase(format) ||
                MimeType.geojson.getAltContentType().equalsIgnoreCase(format);
    }

    /**
     * Live key view of the tile template map, in insertion order.
     */
    public Set<String> getTileFormats() {
        return getTileTemplates.keySet();
    }
    public Set<String> getStyleFormats() {
        return styleTemplates.keySet();
    }

    public List<WMTSStyle> getStyles() {
        return styles;
    }

    public String getSelectedFormat() {
        return selectedFormat;
    }

    public void setSelectedFormat(String selectedFormat) {
        this.selectedFormat = selectedFormat;
    }

    public WMTSStyle getSelectedStyle() {
        return selectedStyle;
    }

    public void setSelectedStyle(WMTSStyle selectedStyle) {
        this.selectedStyle = selectedStyle;
    }

    public Envelope getBounds() {
        return bounds;
    }

    public void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    public Map<String, List<Matcher>> getStyleTemplates() {
        return styleTemplates;
    }

    public void setStyleTemplates(Map<String, List<Matcher>> styleTemplates) {
        this.styleTemplates = styleTemplates;
    }

    public List<String> getStyleTemplateStrings() {
        return styleTemplateStrings;
    }

    public void setStyleTemplateStrings(List<String> styleTemplateStrings) {
        this.styleTemplateStrings = styleTemplateStrings;
    }

    /**
     * Returns the first style whose identifier or title equals the given text ignoring case, or
     * null when none does.
     */
    public WMTSStyle getStyle(String currentStyle) {
        if (getStyles() != null){
            for (WMTSStyle style : getStyles()){
                if (style.getIdentifier().equalsIgnoreCase(currentStyle) || style.getTitle().equalsIgnoreCase(currentStyle))
                    return style;
            }
        }
        return null;
    }
}
