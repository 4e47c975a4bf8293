/*
 * Static entry points that turn list model objects into platform renderables by handing each
 * request to one installed implementation, IMPL. Each public static method forwards to its
 * matching protected abstract hook, so a platform supplies a subclass that overrides those hooks
 * and assigns it to IMPL.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.obj.Renderable;

public abstract class ListPanelFactory {

	/**
	 * Stays null until a platform assigns its subclass; every static method dereferences it, so
	 * constructing a ListPanel or ListItem before then throws a NullPointerException.
	 */
	public static ListPanelFactory IMPL = null;

	public static Renderable createListPanelRenderable(ListPanel listPanel) {
		return IMPL._createListPanelRenderable(listPanel);
	}

	public static ListGroupRenderable createListGroupRenderable(ListGroup listGroup) {
		return IMPL._createListGroupRenderable(listGroup);
	}

	public static ListGroupRenderable createLimitedListGroupRenderable(LimitedListGroup listGroup) {
		return IMPL._createLimitedListGroupRenderable(listGroup);
	}

	/**
	 * Reached from the ListItem constructor through createListItemRenderable, so subclasses such
	 * as RadioListItem get their own renderable by overriding that hook and calling a different
	 * factory method.
	 */
	public static ListItemRenderable createListItemRenderable(ListItem listItem) {
		return IMPL._createListItemRenderable(listItem);
	}

	public static BooleanListItemRenderable createBooleanListItemRenderable(BooleanListItem listItem) {
		return IMPL._createBooleanListItemRenderable(listItem);
	}

	public static RadioListItemRenderable createRadioListItemRenderable(RadioListItem listItem) {
		return IMPL._createRadioListItemRenderable(listItem);
	}

	public static TextListItemRenderable createTextListItemRenderable(TextListItem textListItem) {
		return IMPL._createTextListItemRenderable(textListItem);
	}

	public static WidgetListItemRenderable createWidgetListItemRenderable(WidgetListItem widgetListItem) {
		return IMPL._createWidgetListItemRenderable(widgetListItem);
	}

	protected abstract Renderable _createListPanelRenderable(ListPanel listPanel);

	protected abstract ListGroupRenderable _createListGroupRenderable(ListGroup listGroup);

	protected abstract ListGroupRenderable _createLimitedListGroupRenderable(LimitedListGroup listGroup);

	protected abstract ListItemRenderable _createListItemRenderable(ListItem listItem);

	protected abstract BooleanListItemRenderable _createBooleanListItemRenderable(BooleanListItem listItem);

	protected abstract RadioListItemRenderable _createRadioListItemRenderable(RadioListItem listItem);

	protected abstract TextListItemRenderable _createTextListItemRenderable(TextListItem textListItem);

	protected abstract WidgetListItemRenderable _createWidgetListItemRenderable(WidgetListItem widgetListItem);
}
