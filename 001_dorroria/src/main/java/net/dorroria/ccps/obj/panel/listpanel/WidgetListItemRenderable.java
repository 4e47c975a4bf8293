/*
 * Marker type for renderables of widget list items; declares no members.
 */
package net.dorroria.ccps.obj.panel.listpanel;

public interface WidgetListItemRenderable extends ListItemRenderable {
}
