/*
 * Base for platform renderers of list groups. It adds a render variant that takes a
 * renderEmptyGroups flag and a hook for inserting a child view into a parent view.
 * getTitleSkinStyle combines the skin's title-bar style with the group's own style.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

public abstract class ListGroupRenderable implements Renderable{
    public abstract Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState,
            boolean renderEmptyGroups);

    public abstract void addToRenderableObject(Object parent, Object child);

    /**
     * With a skin title-bar style, a new Style is returned that holds the skin style merged first
     * and the group's style merged after it. Without one, the group's own style is returned as is,
     * and it may be null. For example, a skin style with no group style yields a copy of the skin
     * style alone.
     */
    public Style getTitleSkinStyle(String listGroupId, String className, StylesWrapper styles) {
        Style nameSkinStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTGROUP_TITLEBAR);
        Style nameStyle = StyleRetriever.retrieveStyle(listGroupId, className, styles);
        Style clonedStyle = new Style();
        if (nameSkinStyle != null) {
            StyleRetriever.mergeStyles(clonedStyle, nameSkinStyle);
            if (nameStyle != null) {
                StyleRetriever.mergeStyles(clonedStyle, nameStyle);
            }
            return clonedStyle;
        } else {
            return nameStyle;
        }
    }    
}
