/*
 * Holds one hyperlink's five string attributes, filled either from a JSON object or from an href
 * alone, and writes them back as JSON.
 */
package net.dorroria.ccps.openapi.ogc.common;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

public class Link implements CCPSLoadable {

    private String href;
    private String rel;
    private String type;
    private String title;
    private String hreflang;

    public Link(JSONObject json) {
        parse(json);
    }

    /**
     * optString without a default turns any absent attribute into an empty string, so parsed links
     * never carry null fields. Link(String) instead leaves every field but href null.
     */
    private void parse(JSONObject json) {
        href = json.optString("href");
        rel = json.optString("rel");
        type = json.optString("type");
        title = json.optString("title");
        hreflang = json.optString("hreflang");
    }

    public Link(String href) {
        this.href = href;
    }

    @ScriptCallable
    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    @ScriptCallable
    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    @ScriptCallable
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    public String getHreflang() {
        return hreflang;
    }

    public void setHreflang(String hreflang) {
        this.hreflang = hreflang;
    }

    /**
     * JSONObject.put with a null value drops the key, so a link built from an href alone
     * serializes as just its href. A parsed link keeps all five keys, possibly with empty strings.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("href", href);
        json.put("rel", rel);
        json.put("type", type);
        json.put("title", title);
        json.put("hreflang", hreflang);

        return json;
    }

}
