/*
 * Base for item renderables that look up their style in the current skin, keyed by the concrete
 * renderable class.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;

public abstract class StyledListItemRenderable implements ListItemRenderable {

	protected Style getSkinStyle() {
        return AppContext.getCurrentSkin().getStyle(SkinStyles.fromClass(getClass()));
    }
}
