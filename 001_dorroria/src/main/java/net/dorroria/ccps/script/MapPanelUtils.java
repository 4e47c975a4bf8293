/*
 * Script helpers that act on the map panel currently shown. Each does nothing, or returns null,
 * when no map panel is displayed.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class MapPanelUtils implements CCPSLoadable {
	
	@ScriptCallable
	public static void unloadMapAndOverlays() {
		if(MapPanel.getDisplayedMapPanel() != null) {
			// Overlays are removed before the map itself is unloaded.
			MapPanel.getDisplayedMapPanel().removeAllGroupOverlays();
			MapPanel.getDisplayedMapPanel().unload();
		}
	}

	@ScriptCallable
	public static SRS getSRS() {
		if(MapPanel.getDisplayedMapPanel() != null) {
			return MapPanel.getDisplayedMapPanel().getSrs();
		}
		
		// Null means no map panel is currently displayed.
		return null;
	}
}
