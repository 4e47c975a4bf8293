package net.dorroria.ccps.geopackage.style.se;

/**
 * An xlink reference (SE OnlineResource).
 */
public class XLink {

    private final String href;

    public XLink(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }
}
