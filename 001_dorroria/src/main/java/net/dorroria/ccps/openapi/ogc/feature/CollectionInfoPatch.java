/*
 * Pairs a StyleSet with a default style name; both are given to the constructor, can be replaced
 * through the setters, and are not checked.
 */
package net.dorroria.ccps.openapi.ogc.feature;

import net.dorroria.ccps.openapi.ogc.style.StyleSet;

public class CollectionInfoPatch {
    private StyleSet styleSet;
    private String defaultStyle;

    public CollectionInfoPatch(StyleSet styleSet, String defaultStyle) {
        this.styleSet = styleSet;
        this.defaultStyle = defaultStyle;
    }

    public StyleSet getStyleSet() {
        return styleSet;
    }

    public void setStyleSet(StyleSet styleSet) {
        this.styleSet = styleSet;
    }

    public String getDefaultStyle() {
        return defaultStyle;
    }

    public void setDefaultStyle(String defaultStyle) {
        this.defaultStyle = defaultStyle;
    }
}
