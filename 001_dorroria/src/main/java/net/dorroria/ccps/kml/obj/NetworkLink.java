/*
 * Holds one KML NetworkLink as read from a document: its name, two flags and the Link whose href
 * gives the content to load.
 */
package net.dorroria.ccps.kml.obj;

/**
 * KML NetworkLink; flags are kept as their raw text.
 */
public class NetworkLink {

    private String name;
    /**
     * Kept as text such as "1" or "true"; nothing here parses it into a boolean.
     */
    private String refreshVisibility;
    private String flyToView;
    private Link link;

    public NetworkLink() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRefreshVisibility(String refreshVisibility) {
        this.refreshVisibility = refreshVisibility;
    }

    public void setFlyToView(String flyToView) {
        this.flyToView = flyToView;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }
}
