package net.dorroria.ccps.openapi.ogc.style;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONObject;

public class StyleSet implements CCPSLoadable {

    private String id;

    private String title;

    private List<Link> links;


    /**
     * Instantiates a new Style set.
     *
     * @param id the id
     * @param links the links
     */
    public StyleSet(String id, List<Link> links) {
        this.id = id;
        this.links = links;
    }

    /**
     * Instantiates a new Style set.
     *
     * @param styleSetJSON the style set json object
     */
    public StyleSet(JSONObject styleSetJSON) {
        // The argument must not be null, because parse reads it without a null check.
        parse(styleSetJSON);
    }

    private void parse(JSONObject styleSetJSON) {
        // optString with a null default returns null for a missing key or a JSON null, and only
        // then is "identifier" consulted. An "id" of "" is kept and stops the fallback.
        this.id = styleSetJSON.optString("id", null);
        if (this.id == null) {
            this.id = styleSetJSON.optString("identifier", null);
        }

        // isNull is also true when the key is missing. In that case title stays null and getTitle
        // returns the id.
        if (!styleSetJSON.isNull("title")) { // a JSON null title is left unset
            this.title = styleSetJSON.optString("title", null);
        }
        JSONArray linksArray = styleSetJSON.optJSONArray("links");
        // links stays null when the key is missing or not an array.
        if (linksArray != null) {
            links = new ArrayList<>();
            for (int i=0; i<linksArray.length(); i++) {
                links.add(new Link(linksArray.getJSONObject(i)));
            }
        }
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
     * Gets title, falling back to the id when no title is set.
     *
     * @return the title
     */
    @ScriptCallable
    public String getTitle() {
        return title == null ? id : title;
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
     * Gets links.
     *
     * @return the links
     */
    @ScriptCallable
    public List<Link> getLinks() {
        return links;
    }

    /**
     * Sets links.
     *
     * @param links the links
     */
    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
