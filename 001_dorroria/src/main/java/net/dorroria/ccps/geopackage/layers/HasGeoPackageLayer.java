/*
 * Marks types that expose a GeoPackageLayer, with the getter callable from scripts.
 */
package net.dorroria.ccps.geopackage.layers;

import net.dorroria.ccps.ScriptCallable;

public interface HasGeoPackageLayer {

	@ScriptCallable
	GeoPackageLayer getGeoPackageLayer();
}
