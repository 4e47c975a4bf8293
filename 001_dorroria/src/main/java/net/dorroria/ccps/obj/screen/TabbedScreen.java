/*
 * Groups Tabs under one screen and sends all rendering to a separate tabbed renderer from
 * ScreenRendererFactory. Tabs are added by changing the list returned from getTabs(), which the
 * renderer walks in order when it builds the view.
 */
package net.dorroria.ccps.obj.screen;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * A Screen that's a collection of Tabs
 *
 */
public class TabbedScreen extends Screen {

    /**
     * Public and returned as-is by getTabs(), so tabs are added by changing this list; its order
     * is the order of the rendered tabs.
     */
    public List<Tab> tabs = null;
    private ScreenRenderer tabbedScreenRenderer;

    /**
     * No parameter constructor
     */
    public TabbedScreen() {
        this.tabs = new ArrayList<Tab>();
        // A second renderer besides the one made by Screen's field initializer; getView, render,
        // destroy and reloadWidget use this one, while inherited setButtonBarVisible and hide use
        // Screen's.
        this.tabbedScreenRenderer = ScreenRendererFactory.getTabbedScreenRenderer(this);
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    @Override
    public boolean shouldDismiss() {
        // Always true, so any OnDismiss script action is not run when deciding dismissal.
        return true;
    }

    @Override
    public Object getView() {
        return tabbedScreenRenderer.getView();
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        return tabbedScreenRenderer.render(styles, parentView, parent, renderState);
    }

    @Override
    public void destroy() {
        tabbedScreenRenderer.destroy();
    }

    @Override
    protected void reloadWidget() {
        tabbedScreenRenderer.reloadWidget();
    }
}
