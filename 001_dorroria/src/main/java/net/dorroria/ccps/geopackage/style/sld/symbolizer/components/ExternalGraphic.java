/*
 * Adds a list of colour placements to the format, inline content and online resource from
 * AbstractGraphic; the list is null until set.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

import java.util.List;

import net.dorroria.ccps.geopackage.style.se.ColorPlacement;

public class ExternalGraphic extends AbstractGraphic {

	private List<ColorPlacement> colorPlacement;

	public List<ColorPlacement> getColorPlacement() {
		return colorPlacement;
	}

	public void setColorPlacement(List<ColorPlacement> colorPlacement) {
		this.colorPlacement = colorPlacement;
	}
	
	
	
}
