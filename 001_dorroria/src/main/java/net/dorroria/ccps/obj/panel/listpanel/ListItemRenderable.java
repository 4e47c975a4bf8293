/*
 * Platform-side counterpart of ListItem: the item forwards description changes, enabled state,
 * focus requests, list-position queries, cloning and its click-aware render call to this.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public interface ListItemRenderable extends Renderable {

	void descriptionChanged();

	void setEnabled(boolean enabled);

	void clonePopulate(ListItem listItem);

	int getListPosition();

	void requestFocus();

	Object render(StylesWrapper styles, Renderable parent, boolean handleClicks, RenderState renderState);
}
