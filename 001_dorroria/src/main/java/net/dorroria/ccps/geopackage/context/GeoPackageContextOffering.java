/*
 * Describes one offering of a context resource: an offering code plus the operations, styles and
 * inline contents that belong to it. The parser fills it from one entry of a resource's offerings
 * array. getDefaultStyle picks one style from the list using each style's default flag.
 */
package net.dorroria.ccps.geopackage.context;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class GeoPackageContextOffering implements CCPSLoadable {

    private String id;
    private int resourceId;
    private String code;

    /**
     * Each list is null when the matching JSON array is absent, so callers must check before
     * iterating.
     */
    private List<GeoPackageContextOperation> operations;
    private List<GeoPackageContextStyle> styles;
    private List<GeoPackageContextContent> content;

    public GeoPackageContextOffering(String id) {
        this.id = id;
    }

    @ScriptCallable
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    @ScriptCallable
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @ScriptCallable
    public List<GeoPackageContextOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<GeoPackageContextOperation> operations) {
        this.operations = operations;
    }

    @ScriptCallable
    public List<GeoPackageContextStyle> getStyles() {
        return styles;
    }

    public void setStyles(List<GeoPackageContextStyle> styles) {
        this.styles = styles;
    }

    @ScriptCallable
    public List<GeoPackageContextContent> getContent() {
        return content;
    }

    public void setContent(List<GeoPackageContextContent> content) {
        this.content = content;
    }

    /**
     * will return the default style. If there is only one style defined, then the single
     * style will be the default.
     * If no style is marked as default and there is more than one style defined, null is returned
     */
    public GeoPackageContextStyle getDefaultStyle() {
        
        if (styles != null) {
            // A lone style is returned even when its default flag is false.
            if (styles.size() == 1) {
                return styles.get(0);
            } else {
                // With several styles, the first one flagged default wins. An empty list also
                // reaches this loop and yields null.
                for (GeoPackageContextStyle style : styles) {
                    if (style.isDefault()) {
                        return style;
                    }
                }
            }
        }
        return null;
    }
}
