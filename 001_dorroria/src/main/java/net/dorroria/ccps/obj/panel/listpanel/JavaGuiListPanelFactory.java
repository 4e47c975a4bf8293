/*
 * Supplies the JavaFX renderable for each list panel model type. Each hook that the factory
 * overrides returns a new JavaGui renderer built around the given model object. Nothing is cached
 * or shared between calls, so each call yields a separate instance for that model.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.obj.Renderable;

/**
 * The Class JavaGuiListPanelFactory.
 */
public class JavaGuiListPanelFactory extends ListPanelFactory {

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListPanelFactory#_createListPanelRenderable(net.dorroria.ccps.obj.panel.listpanel.ListPanel)
     */
    @Override
    protected Renderable _createListPanelRenderable(ListPanel listPanel) {
        // The panel renderer is returned through the general Renderable type rather than a
        // list-specific one.
        return new JavaGuiListPanelRenderer(listPanel);
    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListPanelFactory#_createListGroupRenderable(net.dorroria.ccps.obj.panel.listpanel.ListGroup)
     */
    @Override
    protected ListGroupRenderable _createListGroupRenderable(ListGroup listGroup) {
        return new JavaGuiListGroupRenderable(listGroup);
    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListPanelFactory#_createLimitedListGroupRenderable(net.dorroria.ccps.obj.panel.listpanel.LimitedListGroup)
     */
    @Override
    protected ListGroupRenderable _createLimitedListGroupRenderable(LimitedListGroup listGroup) {
        // Limited groups get their own renderable instead of the ordinary group renderable.
        return new JavaGuiLimitedListGroupRenderable(listGroup);
    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListPanelFactory#_createListItemRenderable(net.dorroria.ccps.obj.panel.listpanel.ListItem)
     */
    @Override
    protected ListItemRenderable _createListItemRenderable(ListItem listItem) {
        // Plain items get JavaGuiListItemRenderable, which builds its row on the first render.
        return new JavaGuiListItemRenderable(listItem);
    }

    /* (non-Javadoc)
     * @see net.dorroria.ccps.obj.panel.listpanel.ListPanelFactory#_createBooleanListItemRenderable(net.dorroria.ccps.obj.panel.listpanel.BooleanListItem)
     */
    @Override
    protected BooleanListItemRenderable _createBooleanListItemRenderable(BooleanListItem listItem) {
        return new JavaGuiBooleanListItemRenderable(listItem);
    }

    @Override
    protected RadioListItemRenderable _createRadioListItemRenderable(RadioListItem listItem) {
        return new JavaGuiRadioListItemRenderable(listItem);
    }

    @Override
    protected TextListItemRenderable _createTextListItemRenderable(TextListItem listItem) {
        return new JavaGuiTextListItemRenderable(listItem);
    }

    @Override
    protected WidgetListItemRenderable _createWidgetListItemRenderable(WidgetListItem listItem) {
        return new JavaGuiWidgetListItemRenderable(listItem);
    }

}
