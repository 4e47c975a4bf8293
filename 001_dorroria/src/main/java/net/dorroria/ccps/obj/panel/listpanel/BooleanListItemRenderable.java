/*
 * Lets a boolean list item tell its view that its check state changed.
 */
package net.dorroria.ccps.obj.panel.listpanel;

public interface BooleanListItemRenderable extends ListItemRenderable {
    
    void checkedStatusUpdated();
}
