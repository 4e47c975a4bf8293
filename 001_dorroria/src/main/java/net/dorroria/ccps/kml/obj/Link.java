package net.dorroria.ccps.kml.obj;

/**
 * KML Link: the href a NetworkLink loads.
 */
public class Link {

    private String href;

    public Link() {
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
