/*
 * Marker type for renderables of text list items; declares no members.
 */
package net.dorroria.ccps.obj.panel.listpanel;

public interface TextListItemRenderable extends ListItemRenderable {
}
