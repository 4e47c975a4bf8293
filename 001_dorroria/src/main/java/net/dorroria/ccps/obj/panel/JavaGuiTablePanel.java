/*
 * JavaFX table panel that renders nothing: render and getView both return null and reloadWidget
 * does no work.
 */
package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiTablePanel extends TablePanel {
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
}
