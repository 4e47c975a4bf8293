/*
 * Creates a JavaFX WebView on the first render when the widget should be displayed, loading its
 * inline HTML if set, otherwise its URL, otherwise a default page. Later renders return the same
 * view, and destroy drops the view so the next render builds a new one.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiWebView extends WebView {

	private javafx.scene.web.WebView view;

	@Override
	public Object getView() {
		return view;
	}

	@Override
	public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		if (view == null && shouldDisplay()) {
			view = new javafx.scene.web.WebView();
			handleOnLoadAction(renderState);
			// Inline HTML takes priority over the URL, even when both are set.
			if (getHTMLContent() != null) {
				view.getEngine().loadContent(getHTMLContent());
			} else if (getHTMLUrl() != null) {
				view.getEngine().load(getHTMLUrl());
			} else {
				view.getEngine().loadContent(getDefaultPage());
			}
		}
		return view;
	}

	@Override
	public void destroy() {
		if (view != null) {
			view = null;
		}

	}

	@Override
	protected void reloadWidget() {
		// do nothing here
	}

}
