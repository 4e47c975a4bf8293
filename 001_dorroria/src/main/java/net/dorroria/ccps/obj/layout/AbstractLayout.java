/*
 * Base type for screen layouts: subclasses render their view, switch screens or overlay them as
 * context, and report whether they can be dismissed.
 */
package net.dorroria.ccps.obj.layout;

import net.dorroria.ccps.RenderState;

public abstract class AbstractLayout {
	/**
	 * Set by doAfterRender; each call replaces any earlier runnable rather than queuing it.
	 */
	protected Runnable afterRenderRunnable;

	public abstract Object render();
	public abstract void changeScreen(String newScreenId, RenderState renderState, boolean addHistory);
	public abstract void changeScreenAsContext(String newScreenId, RenderState renderState, boolean addHistory);
	public abstract void destroy();
	public abstract String getLastRenderedScreenId();
	public abstract void reload();
	public abstract boolean shouldDismiss();

	public void doAfterRender(Runnable afterRenderRunnable) {
		this.afterRenderRunnable = afterRenderRunnable;
	}
}
