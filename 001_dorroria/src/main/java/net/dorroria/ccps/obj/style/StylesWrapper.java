package net.dorroria.ccps.obj.style;

import java.util.HashMap;
import java.util.List;

/**
 * This class holds a list of styles, indexed both by component id and by style class.
 */
public class StylesWrapper {
    private HashMap<String, Style> stylesById = new HashMap<>();
    private HashMap<String, Style> stylesByClass = new HashMap<>();

    /**
     * Creates a StylesWrapper.
     * @param styles a list of styles
     */
    public StylesWrapper(List<Style> styles) {
        // create styles by key
        for (Style style : styles) {
            // A style with both an id and a class is indexed in both maps. A later style with the
            // same id or class replaces the earlier one.
            if (style.getCompondentId() != null) {
                stylesById.put(style.getCompondentId(), style);
            }
            if (style.getStyleClass() != null) {
                stylesByClass.put(style.getStyleClass(), style);
            }
        }
    }

    /**
     * Returns the map itself, so changes made by callers show up in this wrapper.
     */
    public HashMap<String, Style> getStylesById() {
        return stylesById;
    }

    public HashMap<String, Style> getStylesByClass() {
        return stylesByClass;
    }
}
