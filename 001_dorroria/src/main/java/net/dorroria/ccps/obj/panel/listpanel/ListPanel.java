package net.dorroria.ccps.obj.panel.listpanel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * This class encapsulates attributes of a list panel.
 */
public class ListPanel extends Panel {

	/** List of panel list items. */
    private List<ListBase> listItems;
	/** Flag determining whether panel is in "editable mode". */
    private Boolean isEditing;

    /**
     * Defaults to true; setScrollable does not reload the view.
     */
    private Boolean scrollable = true;

	private Renderable listPanelRenderable;

    /**
     * Constructor.
     */
    public ListPanel() {
	// ListPanelFactory.IMPL must be set before a ListPanel is built.
	listItems = new ArrayList<>();
        isEditing = false;
	listPanelRenderable = ListPanelFactory.createListPanelRenderable(this);
    }

    /**
	 * Returns the list of list items (of the panel).
	 *
	 * @return {@link List} of {@link ListItem} objects.
	 */
    public List<ListBase> getListItems() {
        // Returns the live list; changes made through it are not followed by a reload.
        return listItems;
    }

    /**
	 * Sets the list of list items (of the panel).
	 *
	 * @param listItems {@link List} of {@link ListItem} objects.
	 */
    public void setListItems(List<ListBase> listItems) {
        this.listItems = listItems;
    }

    /**
	 * Returns whether list panel is in "editable mode".
	 *
	 * @return <code>true</code> in case list panel is in "editable mode", <code>false</code> otherwise.
	 */
    @ScriptCallable
    public Boolean isEditing() {
        return isEditing;
    }

    /**
	 * Sets whether list panel is in "editable mode".
	 *
	 * @param isEditing <code>true</code> in case list panel is in "editable mode", <code>false</code> otherwise.
	 */
    @ScriptCallable
    public void setEditing(Boolean isEditing) {
        this.isEditing = isEditing;
		// Reloads at once so the view reflects the new mode.
		reloadWidget();
    }

    public Boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(Boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Removes the first top-level match; otherwise removes it from the first group that holds it.
     * The view is reloaded even if nothing was removed.
     */
    @ScriptCallable
    public void removeItem(ListItem listItem) {
        // Not a top-level item: look for it inside the groups
        if (!listItems.remove(listItem)) {
            for (ListBase listBase : listItems)
                if (listBase instanceof ListGroup && ((ListGroup)listBase).getListItems().remove(listItem))
                    break;
        }
        reloadWidget();
    }

	@Override
	public void reloadWidget() {
        listPanelRenderable.reload();
    }

	@Override
	public Object getView() {
		return listPanelRenderable.getView();
	}

	@Override
	public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		return listPanelRenderable.render(styles, parentView, parent, renderState);
    }

	@Override
	public void destroy() {
		listPanelRenderable.destroy();
    }
}
