package net.dorroria.ccps.openapi.ogc.style;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.openapi.ogc.common.Link;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

public class ResourceSet implements CCPSLoadable {

    private String id;

    private Link link;

    /**
     * Instantiates a new Resource set.
     *
     * @param id the id
     */
    public ResourceSet(String id) {
        this.id = id;
    }

    /**
     * A null object leaves both fields untouched. A missing "id" gives an empty string, and a
     * missing or non-object "link" leaves the link null.
     */
    private void parse(JSONObject resource) {
        if (resource != null) {
            this.id = resource.optString("id");
            JSONObject linkObj = resource.optJSONObject("link");
            if (linkObj != null) {
                this.link = new Link(linkObj);
            }
        }

    }

    /**
     * Instantiates a new Resource set.
     *
     * @param jsonObject the json object
     */
    public ResourceSet(JSONObject jsonObject) {
        // parse is the only assignment here, so a null argument yields a resource set whose id and
        // link are both null.
        parse(jsonObject);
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
     * Gets link.
     *
     * @return the link
     */
    @ScriptCallable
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
}
