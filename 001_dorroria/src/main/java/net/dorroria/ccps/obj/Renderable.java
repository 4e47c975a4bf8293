/*
 * Contract for objects that render into a view, expose that view, reload it and destroy it.
 */
package net.dorroria.ccps.obj;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.style.StylesWrapper;

public interface Renderable {
	public Object getView();

	public Object render(StylesWrapper curStyles, Object parentView, Renderable inst, RenderState renderState);

	public void reload();

	public void destroy();
}
