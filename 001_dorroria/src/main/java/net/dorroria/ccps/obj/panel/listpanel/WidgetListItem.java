package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.obj.widget.Widget;

/**
 * Widget list item in a list panel.
 */
public class WidgetListItem extends ListItem {
    /**
     * The widget referenced.
     */
    private RefWidget widget;

    @Override
    protected WidgetListItemRenderable createListItemRenderable() {
        return ListPanelFactory.createWidgetListItemRenderable(this);
    }

    /**
     * Dynamic data goes to the referenced widget when one is set, and is always stored on the item
     * too.
     */
    @Override
    public void setDynamicData(Object dynamicData) {
        if (widget != null) {
            getWidget().setDynamicData(dynamicData);
        }
        super.setDynamicData(dynamicData); // Handle dynamic list items.
    }

    /**
     * Gets the referenced widget.
     *
     * @return the widget
     */
    public Widget getWidget() {
        return widget == null ? null : widget.getWidget();
    }

    /**
     * Sets the referenced widget.
     *
     * @param widget the widget to set
     */
    public void setWidget(RefWidget widget) {
        this.widget = widget;
    }

    @Override
    public Boolean shouldDisplay() {
        // Shown only if the base rule allows it and the referenced widget, if any, is shown as
        // well.
        return super.shouldDisplay() && (getWidget() == null || getWidget().shouldDisplay());
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Requires a referenced widget, because widget is dereferenced without a null check. The
        // widget is cloned before the shared fields are copied.
        WidgetListItem widgetListItem = new WidgetListItem();
        widgetListItem.setWidget((RefWidget) widget.clone());
        clonePopulate(widgetListItem);
        return widgetListItem;
    }
}
