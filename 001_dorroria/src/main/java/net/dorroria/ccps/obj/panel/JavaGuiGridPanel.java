/*
 * JavaFX grid panel whose rendering does nothing. getView and render both return null, and destroy
 * and reloadWidget have empty bodies.
 */
package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiGridPanel extends GridPanel
{

    @Override
    public Object getView() {
        return null;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        return null;
    }

    @Override
    public void destroy() {

    }

    @Override
    protected void reloadWidget() {

    }
}
