/*
 * Builds one combined Style for an element from a set of styles indexed by class name and by id.
 * Each space-separated class in styleClass is merged in order, and the id style is merged last.
 * mergeStyles copies each field that is set on the newer style over the older one, so later styles
 * take priority.
 */
package net.dorroria.ccps;

import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * Used to get Java objects that contains the appropriate DM Style values for any object.
 */
public class StyleRetriever {
    /**
     * Returns null when styles is null, or when styleClass is null and no style has this id. When
     * styleClass is non-null, an empty Style comes back even if none of its classes match.
     */
    public static Style retrieveStyle (String id, String styleClass, StylesWrapper styles) {

        Style mergedStyle = null;
        if (styles != null) {
            if (styleClass != null) {
                mergedStyle = new Style();
                // Classes are merged left to right. For example, with styleClass "a b", where a
                // sets width 10 and b sets width 20, the result has width 20.
                String [] classStyles = styleClass.split(" ");
                for(String curClassStyle : classStyles) {
                    curClassStyle = curClassStyle.trim();
                    Style classStyle = styles.getStylesByClass().get(curClassStyle);
                    if (classStyle != null) {
                        mergeStyles(mergedStyle, classStyle);
                    }
                }
            }
            // The id style is merged after all class styles, so it overrides them. If the id style
            // sets width 30, the result from the example above has width 30.
            if (id != null) {
                Style idStyle = styles.getStylesById().get(id);
                if (idStyle != null) {
                    if (mergedStyle == null) {
                        mergedStyle = new Style();
                    }
                    mergeStyles(mergedStyle, idStyle);
                }
            }
        }

        return mergedStyle;
    }

    /**
     * Changes oldStyle in place; both arguments must be non-null. A field is copied only when
     * newStyle sets it, so unset fields keep oldStyle's values.
     */
    public static void mergeStyles(Style oldStyle, Style newStyle) {

        if (newStyle.getHorizontalAlignment() != null) {
            oldStyle.setHorizontalAlignment(newStyle.getHorizontalAlignment());
        }
        if (newStyle.getVerticalAlignment() != null) {
            oldStyle.setVerticalAlignment(newStyle.getVerticalAlignment());
        }

        if (newStyle.getHeight() != null) {
            oldStyle.setHeight(newStyle.getHeight());
        }
        if (newStyle.getWidth() != null) {
            oldStyle.setWidth(newStyle.getWidth());
        }

        // Minimum sizes are primitive numbers, so a negative value means "unset". Zero counts as
        // set and is copied.
        if (newStyle.getMinHeight() >= 0) {
            oldStyle.setMinHeight(newStyle.getMinHeight());
        }
        if (newStyle.getMinWidth() >= 0) {
            oldStyle.setMinWidth(newStyle.getMinWidth());
        }

        if (newStyle.getFont() != null) {
            oldStyle.setFont(newStyle.getFont());
        }

        if (newStyle.getPaddingLeft() != null) {
            oldStyle.setPaddingLeft(newStyle.getPaddingLeft());
        }
        if (newStyle.getPaddingRight() != null) {
            oldStyle.setPaddingRight(newStyle.getPaddingRight());
        }
        if (newStyle.getPaddingTop() != null) {
            oldStyle.setPaddingTop(newStyle.getPaddingTop());
        }
        if (newStyle.getPaddingBottom() != null) {
            oldStyle.setPaddingBottom(newStyle.getPaddingBottom());
        }

        if (newStyle.getBackgroundImage() != null) {
            oldStyle.setBackgroundImage(newStyle.getBackgroundImage());
        }

        if (newStyle.getTextColor() != null) {
            oldStyle.setTextColor(newStyle.getTextColor());
        }
        if (newStyle.getSecondaryTextColor() != null) {
            oldStyle.setSecondaryTextColor(newStyle.getSecondaryTextColor());
        }
        if (newStyle.getBackgroundColor() != null) {
            oldStyle.setBackgroundColor(newStyle.getBackgroundColor());
        }
        if (newStyle.getCornerRadii() != null) {
            oldStyle.setCornerRadii(newStyle.getCornerRadii());
        }

        if (newStyle.getBgPaddingLeft() != null) {
            oldStyle.setBgPaddingLeft(newStyle.getBgPaddingLeft());
        }
        if (newStyle.getBgPaddingRight() != null) {
            oldStyle.setBgPaddingRight(newStyle.getBgPaddingRight());
        }
        if (newStyle.getBgPaddingTop() != null) {
            oldStyle.setBgPaddingTop(newStyle.getBgPaddingTop());
        }
        if (newStyle.getBgPaddingBottom() != null) {
            oldStyle.setBgPaddingBottom(newStyle.getBgPaddingBottom());
        }

        if (newStyle.getBorder() != null) {
            oldStyle.setBorder(newStyle.getBorder());
        }
    }
}
