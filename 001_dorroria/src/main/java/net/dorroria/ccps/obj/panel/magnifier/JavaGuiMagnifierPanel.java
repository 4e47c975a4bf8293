package net.dorroria.ccps.obj.panel.magnifier;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * Magnifier feature is disabled in JavaGUI version
 */
public class JavaGuiMagnifierPanel extends MagnifierPanel {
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
    @ScriptCallable
    public void setEnabled(boolean enabled) {
        // Only records the flag in the inherited field; nothing visible changes.
        super.setEnabled(enabled);
    }

    @Override
    protected void reloadWidget() {

    }
}
