/*
 * Lets a type expose the menu items it holds, as a list of any MenuItem subtype.
 */
package net.dorroria.ccps.obj.menu;

import java.util.List;

public interface HasMenuItems
{
    List<? extends MenuItem> getMenuItems();
}
