/*
 * A list group with a maximum item count and an extra limit item. Rendering and getRenderable go
 * to a renderable built by createLimitedListGroupRenderable instead of the inherited group
 * renderable. Cloning adds maxItems and a clone of the limit item on top of the group's cloned
 * fields.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class LimitedListGroup extends ListGroup {
    private int maxItems;
    private ListItem limitItem;
    /**
     * This initializer runs after the superclass constructor, so the inherited group renderable is
     * created as well and both exist side by side.
     */
    private ListGroupRenderable limitedListGroupRenderable = ListPanelFactory.createLimitedListGroupRenderable(this);

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public ListItem getLimitItem() {
        return limitItem;
    }

    public void setLimitItem(ListItem limitItem) {
        this.limitItem = limitItem;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        LimitedListGroup listGroup = new LimitedListGroup();
        clonePopulate(listGroup);
        return listGroup;
    }  

    protected void clonePopulate(LimitedListGroup listGroup) throws CloneNotSupportedException {
        super.clonePopulate(listGroup);
        listGroup.setMaxItems(getMaxItems());
        // The limit item is cloned, not shared. It must be set before cloning, because
        // getLimitItem is dereferenced without a null check.
        listGroup.setLimitItem((ListItem)getLimitItem().clone());
    }  
    
    @Override
    public Renderable getRenderable() {
        return limitedListGroupRenderable;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        return limitedListGroupRenderable.render(styles, parentView, parent, renderState);
    }    

    @Override
    public void destroy() {
        // super.destroy releases the inherited group renderable; the limit item is destroyed
        // separately because the group's item list does not include it.
        super.destroy();
        if (limitItem != null) {
            limitItem.destroy();
        }
    }
}
