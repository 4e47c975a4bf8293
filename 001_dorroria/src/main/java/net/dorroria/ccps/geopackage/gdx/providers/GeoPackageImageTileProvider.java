/*
 * Renders a GeoPackage group into image tiles on a geographic tiling system, through a
 * GeoPackageTextureProvider built for that group.
 */
package net.dorroria.ccps.geopackage.gdx.providers;

import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;

public class GeoPackageImageTileProvider extends OverlayImageTileProvider {
	public GeoPackageImageTileProvider(GeoPackageGroup group) {
		setTilingSystem(new GeographicTilingSystem());
		provider = new GeoPackageTextureProvider(group);
	}
}
