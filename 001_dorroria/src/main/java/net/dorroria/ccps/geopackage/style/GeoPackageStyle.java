/*
 * Holds one style record: a Long id fixed at construction, plus title, description, URI, type and
 * the integer ids of its stylesheets. Only the id, title and stylesheet list can be read back. The
 * list is stored as passed, so later changes by the caller show here, and it stays null until set.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.List;

/**
 * A style semantic annotation (gpkgext_styles) with the ids of its stylesheets.
 */
public class GeoPackageStyle {

    private Long id;
    private String title;
    private String description;
    private String uri;
    private String type;
    private List<Integer> stylesheets;

    public GeoPackageStyle(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Integer> getStylesheets() {
        return stylesheets;
    }

    public void setStylesheets(List<Integer> stylesheets) {
        this.stylesheets = stylesheets;
    }

}
