/*
 * Lets scripts build a map overlay Style from stroke colour, opacity and weight plus fill colour
 * and opacity, passing the arguments to its constructor unchanged.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class StyleFactory implements CCPSLoadable {

	@ScriptCallable
	public static Style createStyle(
		String strokeColorStr, 
		Double strokeOpacity, 
		Double strokeWeight,
		String fillColorStr,
		Double fillOpacity) {
		return new Style(
			strokeColorStr,
			strokeOpacity,
			strokeWeight,
			fillColorStr,
			fillOpacity);
	}
}
