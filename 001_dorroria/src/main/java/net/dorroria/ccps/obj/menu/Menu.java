/*
 * A list panel that remembers the dialog showing it, so that its items can close that dialog; the
 * shared static list of menus starts as null.
 */
package net.dorroria.ccps.obj.menu;

import java.util.List;

import net.dorroria.ccps.obj.dialog.MenuDialog;
import net.dorroria.ccps.obj.panel.listpanel.ListPanel;

public class Menu extends ListPanel
{
    private MenuDialog dialog;

    public MenuDialog getDialog()
    {
        return dialog;
    }

    public void setDialog(MenuDialog dialog)
    {
        this.dialog = dialog;
    }

    public static List<Menu> menus = null;

}
