/*
 * A list item that, when pressed, first dismisses its parent menu's dialog and then runs the
 * inherited press handling.
 */
package net.dorroria.ccps.obj.menu;

import net.dorroria.ccps.obj.panel.listpanel.ListItem;

public class MenuItem extends ListItem
{
    @Override
    protected boolean handleOnPressAction(ListItem listItem)
    {
        // The parent must be a Menu, or this cast throws ClassCastException.
        if (((Menu)parent).getDialog() != null)
        {
            ((Menu)parent).getDialog().dismiss();
        }
        return super.handleOnPressAction(listItem);
    }
}
