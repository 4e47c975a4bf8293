/*
 * Tile layer variant for DCS GeoPackages; construction just passes the GeoPackage to
 * GeoPackageTileLayer.
 */
package net.dorroria.ccps.geopackage.layers;

import net.dorroria.ccps.geopackage.GeoPackage;

public class GeoPackageDCSTileLayer extends GeoPackageTileLayer {
	private GeoPackageDCSTileOverlay overlay;

	public GeoPackageDCSTileLayer(GeoPackage geoPackage) {
		super(geoPackage);
	}
}
