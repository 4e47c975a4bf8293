/*
 * Wraps a Location as a search result row built from its title text, description and geometry,
 * keeping the location so that selecting the row opens its balloon on the displayed map panel.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature.location;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.search.ResultRow;

@SuppressWarnings("UnusedDeclaration")
class LocationResultRow extends ResultRow {
	private Location location;
	
	public LocationResultRow(Location location) {
		super(location.getTitle().toString(), location.getDescription(), location.getGeometry());
		this.location = location;
	}

	@Override
	@ScriptCallable
	public void rowSelected() {
		MapPanel.getDisplayedMapPanel().showBalloonForFeature(location);
	}
}
