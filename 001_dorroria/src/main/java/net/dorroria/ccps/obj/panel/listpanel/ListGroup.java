/*
 * A named group of list items that can be shown in reverse order. It hands view building, child
 * insertion and teardown to a renderable created by ListPanelFactory. Equality and hashing use
 * only the id. reload, which scripts can call, goes up to the parent, while reloadWidget rebuilds
 * only the group's own renderable.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class ListGroup extends ListBase {
    private Text name;
    private List<ListItem> listItems = new ArrayList<>();
    private Boolean isEditing = false;
    /**
     * isReverseOrder unboxes this field, so it must never be set to null.
     */
    private Boolean isReverseOrder = false;
    /**
     * The renderable is created during construction with a reference to this group and is used by
     * render, getView, reload and destroy.
     */
    private ListGroupRenderable listGroupRenderable = ListPanelFactory.createListGroupRenderable(this);

    @Override
    public Boolean isEditing() {
        return isEditing;
    }

    @Override
    public void setEditing(Boolean isEditing) {
        this.isEditing = isEditing;
    }

    public Text getName() {
        return name;
    }

    public void setName(Text name) {
        this.name = name;
    }

    @ScriptCallable
    public void setReverseOrder(Boolean isReverseOrder) {
        this.isReverseOrder = isReverseOrder;
    }

    public boolean isReverseOrder() {
        return isReverseOrder;
    }

    /**
     * The string is stored as the default-locale value of a new Text and replaces any existing
     * name.
     */
    @ScriptCallable
    public void setNameString(String name) {
        Text nameText = new Text();
        nameText.setValueInDefaultLocal(name);
        setName(nameText);
    }

    /**
     * The live list is returned, so changes made by callers or scripts change the group's items
     * directly.
     */
    @ScriptCallable
    public List<ListItem> getListItems() {
        return listItems;
    }

    public void setListItems(List<ListItem> listItems) {
        this.listItems = listItems;
    }

    @Override
    public boolean equals(Object otherObj) {
        // Two groups with the same id are equal even when their items differ; a non-null id is
        // required, because getId is dereferenced directly.
        if (otherObj instanceof ListGroup) {
            ListGroup otherListGroup = (ListGroup) otherObj;
            return this.getId().equals(otherListGroup.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }

    @Override
    @ScriptCallable
    public void reload() {
        // Reloading goes through the parent so the enclosing view rebuilds around the group; a
        // group without a parent does nothing.
        if (parent != null) {
            parent.reload();
        }
    }

    @Override
    public Renderable getRenderable() {
        return listGroupRenderable;
    }

    @Override
    protected void reloadWidget() {
        listGroupRenderable.reload();
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        ListGroup listGroup = new ListGroup();
        clonePopulate(listGroup);
        return listGroup;
    }
    
    protected void clonePopulate(ListGroup listGroup) throws CloneNotSupportedException {
        super.clonePopulate(listGroup);
        // The name Text is shared with the clone, while each item is cloned into the clone's own
        // list. The editing and reverse-order flags are not copied, so the clone starts with both
        // false.
        listGroup.setName(getName());
        List<ListItem> listItems = getListItems();
        if (listItems != null) {
            for (ListItem listItem : listItems) {
                listGroup.getListItems().add((ListItem)listItem.clone());
            }
        }        
    }    

    @Override
    public Object getView() {
        return listGroupRenderable.getView();
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // A plain render passes false for renderEmptyGroups.
        return render(styles, parentView, parent, renderState, false);
    }

    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState,
            boolean renderEmptyGroups) {
        return listGroupRenderable.render(styles, parentView, parent, renderState, renderEmptyGroups);
    }

    protected void addToRenderableObject(Object parent, Object child) {
        listGroupRenderable.addToRenderableObject(parent, child);
    }

    @Override
    public void destroy() {
        // Only the renderable is destroyed; the superclass destroy is not called.
        listGroupRenderable.destroy();
    }
}
