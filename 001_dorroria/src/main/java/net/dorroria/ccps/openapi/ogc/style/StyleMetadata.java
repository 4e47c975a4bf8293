package net.dorroria.ccps.openapi.ogc.style;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Style metadata parsed from a JSON string. The list fields and dates stay null when their key is
 * absent, so callers must check for null before using them.
 */
public class StyleMetadata implements CCPSLoadable {

    private String id;

    private String title;

    private String description;

    private List<String> keywords;

    private String pointOfContact;

    private String accessConstraints;

    private Dates dates;

    private String scope;

    private String version;

    private List<Stylesheet> stylesheets;

    private List<StyleLayer> layers;

    private List<Link> links;

    /**
     * Instantiates a new Style metadata object and parse the
     * given style metadata json.
     *
     * @param metadataJSON the style metadata json string
     */
    public StyleMetadata(String id, String metadataJSON) {
        // This id is always overwritten by parse. For example, new StyleMetadata("a", "{}") ends
        // with an empty-string id, not "a".
        this.id = id;
        parse(metadataJSON);
    }


    /**
     * metadataJSON must be JSON object text, otherwise the JSONObject constructor throws
     * JSONException. Missing string keys become empty strings, never null.
     */
    private void parse(String metadataJSON) {
        JSONObject metadata = new JSONObject(metadataJSON);
        if (metadata != null) {
            id = metadata.optString("id");
            title = metadata.optString("title");
            description = metadata.optString("description");
            pointOfContact = metadata.optString("pointOfContact");
            accessConstraints = metadata.optString("accessConstraints");
            scope = metadata.optString("scope");
            version = metadata.optString("version");

            JSONArray keywordsArray = metadata.optJSONArray("keywords");
            if (keywordsArray != null) {
                keywords = new ArrayList<>();
                for (int i = 0; i<keywordsArray.length(); i++) {
                    keywords.add(keywordsArray.getString(i));
                }
            }

            // dates stays null when the key is missing or does not hold an object.
            JSONObject dates = metadata.optJSONObject("dates");
            if (dates != null) {
                this.dates = new Dates(dates);
            }

            // An entry in "stylesheets", "layers" or "links" that is not a JSON object throws
            // JSONException, and the remaining keys are left unparsed.
            JSONArray stylesheetsArray = metadata.optJSONArray("stylesheets");
            if (stylesheetsArray != null) {
                stylesheets = new ArrayList<>();
                for (int i = 0; i<stylesheetsArray.length(); i++) {
                    stylesheets.add(new Stylesheet(stylesheetsArray.getJSONObject(i)));
                }
            }

            JSONArray layersArray = metadata.optJSONArray("layers");
            if (layersArray != null) {
                layers = new ArrayList<>();
                for (int i = 0; i<layersArray.length(); i++) {
                    layers.add(new StyleLayer(layersArray.getJSONObject(i)));
                }
            }

            JSONArray linksArray = metadata.optJSONArray("links");
            if (linksArray != null) {
                links = new ArrayList<>();
                for (int i = 0; i<linksArray.length(); i++) {
                    links.add(new Link(linksArray.getJSONObject(i)));
                }
            }
        }
    }

    /**
     * Instantiates the style metadata object.
     *
     * @param id the id of the style
     */
    public StyleMetadata(String id) {
        // Every other field stays null, including the lists and dates.
        this.id = id;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    @ScriptCallable
    public String getId() {
        return id;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets title.
     *
     * @return the title
     */
    @ScriptCallable
    public String getTitle() {
        return title;
    }

    /**
     * Sets title.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets description.
     *
     * @return the description
     */
    @ScriptCallable
    public String getDescription() {
        return description;
    }

    /**
     * Sets description.
     *
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets keywords.
     *
     * @return the keywords
     */
    @ScriptCallable
    public List<String> getKeywords() {
        return keywords;
    }

    /**
     * Sets keywords.
     *
     * @param keywords the keywords
     */
    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    /**
     * Gets point of contact.
     *
     * @return the point of contact
     */
    @ScriptCallable
    public String getPointOfContact() {
        return pointOfContact;
    }

    /**
     * Sets point of contact.
     *
     * @param pointOfContact the point of contact
     */
    public void setPointOfContact(String pointOfContact) {
        this.pointOfContact = pointOfContact;
    }

    /**
     * Gets access constraints.
     *
     * @return the access constraints
     */
    @ScriptCallable
    public String getAccessConstraints() {
        return accessConstraints;
    }

    /**
     * Sets access constraints.
     *
     * @param accessConstraints the access constraints
     */
    public void setAccessConstraints(String accessConstraints) {
        this.accessConstraints = accessConstraints;
    }

    /**
     * Gets dates.
     *
     * @return the dates
     */
    @ScriptCallable
    public Dates getDates() {
        return dates;
    }

    /**
     * Sets dates.
     *
     * @param dates the dates
     */
    public void setDates(Dates dates) {
        this.dates = dates;
    }

    /**
     * Gets scope.
     *
     * @return the scope
     */
    @ScriptCallable
    public String getScope() {
        return scope;
    }

    /**
     * Sets scope.
     *
     * @param scope the scope
     */
    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * Gets version.
     *
     * @return the version
     */
    @ScriptCallable
    public String getVersion() {
        return version;
    }

    /**
     * Sets version.
     *
     * @param version the version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Gets style sheets.
     *
     * @return the style sheets
     */
    @ScriptCallable
    public List<Stylesheet> getStylesheets() {
        return stylesheets;
    }

    /**
     * Sets style sheets.
     *
     * @param styleSheets the style sheets
     */
    public void setStylesheets(List<Stylesheet> styleSheets) {
        this.stylesheets = styleSheets;
    }

    /**
     * Gets layers.
     *
     * @return the layers
     */
    @ScriptCallable
    public List<StyleLayer> getLayers() {
        return layers;
    }

    /**
     * Sets layers.
     *
     * @param layers the layers
     */
    public void setLayers(List<StyleLayer> layers) {
        this.layers = layers;
    }

    /**
     * To json json object.
     *
     * @return the json object
     */
    public JSONObject toJSON() {
        // Null string fields drop their keys. Keywords, dates, stylesheets and layers are written
        // only when set, so an absent list stays absent instead of becoming an empty array.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("pointOfContact", pointOfContact);
        json.put("accessConstraints", accessConstraints);
        json.put("scope", scope);
        json.put("version", version);

        if (keywords != null) {
            JSONArray keywordsArray = new JSONArray(keywords);
            json.put("keywords", keywordsArray);
        }

        if (dates != null) {
            json.put("dates", dates.toJSON());
        }

        if (stylesheets != null) {
            JSONArray stylesheetArray = new JSONArray();
            for (Stylesheet styleSheet : stylesheets) {
                stylesheetArray.put(styleSheet.toJSON());
            }
            json.put("stylesheets", stylesheetArray);
        }

        if (layers != null) {
            JSONArray layerArray = new JSONArray();
            for (StyleLayer layer : layers) {
                layerArray.put(layer.toJSON());
            }
            json.put("layers", layerArray);
        }
        return json;
    }

    /**
     * Returns the href of the first link whose rel is "preview", ignoring case. Returns null when
     * there are no links or none matches.
     */
    @ScriptCallable
    public String getThumbnailLink() {
        if (links != null) {
            for (Link link : links) {
                if ("preview".equalsIgnoreCase(link.getRel())) {
                    return link.getHref();
                }
            }
        }
        return null;
    }
}
