/*
 * Holds one semantic annotation: a numeric id, title, description, URI and type string. It is
 * built either empty and filled by setters, or all at once by the five-argument constructor.
 */
package net.dorroria.ccps.geopackage.sa;

/**
 * A gpkgext_semantic_annotations row.
 */
public class SemanticAnnotation {

    private int id;
    private String title;
    private String description;
    private String uri;
    private String type;

    public SemanticAnnotation() {
    }

    public SemanticAnnotation(int id, String title, String description, String uri, String type) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Compares the type exactly and case-sensitively. A null stored type never matches, and a null
     * argument never matches either, so isType(null) is always false, while isType("a") is true
     * only when the stored type is exactly "a".
     */
    public boolean isType(String type) {
        return this.type != null && this.type.equals(type);
    }

}
