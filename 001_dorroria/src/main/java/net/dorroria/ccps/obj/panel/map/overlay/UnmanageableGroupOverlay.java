/*
 * A group overlay marked not manageable, built in one step from title, description, type, enabled
 * flag and child overlays, whose identity and endpoint are derived from those fields.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;

public class UnmanageableGroupOverlay extends GroupOverlay {
	public UnmanageableGroupOverlay(String title, String description, String type, boolean isEnabled, List<Overlay> overlays) {
		setGroupTitle(title);
		setGroupDescription(description);
		setGroupType(type);
		setEnabled(isEnabled);
		setManageable(false); 
		setOverlays(overlays);
	}

	@Override
	@ScriptCallable
	public String getUniqueIdentifier() {
		// For example, title "Roads" and description "Main" give "Roads-Main".
		return getGroupTitle() + "-" + getGroupDescription();
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		return getGroupType();
	}
}
