/*
 * Common base for list groups and list items: it finds an item's OnMove action through findAction
 * and declares the editing state and renderable accessors each subtype supplies.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnMove;
import net.dorroria.ccps.obj.widget.Widget;

public abstract class ListBase extends Widget {
    public boolean hasMoveAction() {
        return findOnMoveAction() != null;
    }

    /**
     * Returns null when no OnMove action is attached, which is what hasMoveAction tests.
     */
    public OnMove findOnMoveAction() {
        return findAction(OnMove.class);
    }
    
    public abstract Boolean isEditing();
    public abstract void setEditing(Boolean isEditing);
    public abstract Renderable getRenderable();
}
