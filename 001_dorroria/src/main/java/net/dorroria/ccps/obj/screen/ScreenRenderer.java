/*
 * Defines the platform-neutral contract that Screen and TabbedScreen delegate to for building,
 * querying, hiding and tearing down their views, and keeps a reference to the owning screen. Two
 * helpers fetch skin styles from the current skin.
 */
package net.dorroria.ccps.obj.screen;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

public abstract class ScreenRenderer {

    protected Screen screen;

    public ScreenRenderer(Screen screen) {
        this.screen = screen;
    }

    public abstract Object getView();

    public abstract Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState);

    public abstract void destroy();

    protected abstract void reloadWidget();

    public abstract void setButtonBarVisible(boolean visible);

    public abstract void hide();

    protected Style getSkinStyle() {
        // The style key comes from the concrete renderer class, so each platform renderer subclass
        // can have its own skin entry.
        return AppContext.getCurrentSkin().getStyle(SkinStyles.fromClass(this.getClass()));
    }

    protected Style getTitleBarSkinStyle() {
        return AppContext.getCurrentSkin().getStyle(SkinStyles.SCREEN_TITLEBAR);
    }
}
