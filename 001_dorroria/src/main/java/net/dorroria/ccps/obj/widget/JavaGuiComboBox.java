/*
 * Produces no JavaFX view: getView and render return null, and reloadWidget and destroy do
 * nothing, so any parent receives null for this widget.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiComboBox extends ComboBox {

    @Override
    public Object getView() {
        return null;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        return null;
    }

    @Override
    protected void reloadWidget() {

    }

    @Override
    public void destroy() {
    }

}
