/*
 * Adds the hook RadioListItem uses to show its checked state.
 */
package net.dorroria.ccps.obj.panel.listpanel;

public interface RadioListItemRenderable extends ListItemRenderable {

	void setChecked(boolean checked);
}
