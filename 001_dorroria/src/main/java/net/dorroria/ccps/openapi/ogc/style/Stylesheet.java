package net.dorroria.ccps.openapi.ogc.style;

import net.dorroria.ccps.openapi.ogc.common.Link;

import org.json.JSONObject;

/**
 * One stylesheet entry of style metadata, read from JSON and written back under the same keys.
 */
public class Stylesheet {

    private String title;

    private String version;

    private String specification;

    private boolean isNative;

    private String tilingScheme;

    private Link link;

    /**
     * Instantiates a new Stylesheet.
     */
    public Stylesheet(Link link) {
        // Only the link is set. The strings stay null and isNative stays false, so toJSON writes
        // just "native": false and the link.
        this.link = link;
    }

    /**
     * Instantiates a new Stylesheet.
     *
     * @param styleJSON the stylesheet json
     */
    public Stylesheet(JSONObject styleJSON) {
        parse(styleJSON);
    }

    /**
     * A null object leaves every field at its default. Missing string keys become empty strings,
     * and "native" reads as false when missing.
     */
    private void parse(JSONObject styleJSON) {
        if (styleJSON != null) {
            this.title = styleJSON.optString("title");
            this.version = styleJSON.optString("version");
            this.specification = styleJSON.optString("specification");
            this.tilingScheme = styleJSON.optString("tilingScheme");
            this.isNative = styleJSON.optBoolean("native");
            JSONObject linkJSON = styleJSON.optJSONObject("link");
            if (linkJSON != null) {
                link = new Link(linkJSON);
            }
        }
    }

    /**
     * Gets title.
     *
     * @return the title
     */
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
     * Gets version.
     *
     * @return the version
     */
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
     * Gets specification.
     *
     * @return the specification
     */
    public String getSpecification() {
        return specification;
    }

    /**
     * Sets specification.
     *
     * @param specification the specification
     */
    public void setSpecification(String specification) {
        this.specification = specification;
    }

    /**
     * Is native boolean.
     *
     * @return the boolean
     */
    public boolean isNative() {
        return isNative;
    }

    /**
     * Sets native.
     *
     * @param isNative the is native
     */
    public void setNative(boolean isNative) {
        this.isNative = isNative;
    }

    /**
     * Gets tiling scheme.
     *
     * @return the tiling scheme
     */
    public String getTilingScheme() {
        return tilingScheme;
    }

    /**
     * Sets tiling scheme.
     *
     * @param tilingScheme the tiling scheme
     */
    public void setTilingScheme(String tilingScheme) {
        this.tilingScheme = tilingScheme;
    }

    /**
     * Gets link.
     *
     * @return the link
     */
    public Link getLink() {
        return link;
    }

    /**
     * Sets link.
     *
     * @param link the link
     */
    public void setLink(Link link) {
        this.link = link;
    }

    /**
     * To json json object.
     *
     * @return the json object
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("version", version);
        json.put("specification", specification);
        json.put("tilingScheme", tilingScheme);
        // native is always written, even when false, whereas null strings drop their keys.
        json.put("native", isNative);
        // A missing link is left out instead of being written as null.
        if (link != null) {
            json.put("link", link.toJSON());
        }
        return json;
    }
}
