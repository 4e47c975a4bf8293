/*
 * Supplies elevation tiles from a GeoPackage elevation overlay through the WMTS tile machinery. It
 * picks the tiling system and its coverage from the overlay's spatial reference and tile matrix
 * set bounds. The tiling system is built in a static helper because it must be handed to the
 * superclass constructor before any field is assigned. Any enable change on the group overlay
 * clears the shared TileMeshCache singleton. Two providers are equal when their elevation layer
 * names and their group overlays' unique identifiers match, not when they are the same object.
 */
package net.dorroria.ccps.geopackage.gdx.providers;

import java.util.List;

import net.dorroria.ccps.geopackage.gdx.TileMeshCache;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationOverlay;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.listener.EnableListener;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.context.imagery.tilematrix.wmts.WmtsImageTileProvider;
import net.dorroria.map3d.context.layers.ElevationProvider;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.WebMercatorTilingSystem;

public class GeoPackageElevationImageTileProvider extends WmtsImageTileProvider implements ElevationProvider {

	private GeoPackageElevationOverlay elevationOverlay;
	private GroupOverlay groupOverlay;

	public GeoPackageElevationImageTileProvider(GeoPackageElevationOverlay elevationOverlay, GroupOverlay groupOverlay) {
		super(getTilingSystem(elevationOverlay), GeodeticRectangle.MAX_GEO_RECTANGLE);
		this.elevationOverlay = elevationOverlay;
		setGroupOverlay(groupOverlay);
		// The listener ignores the new state, so both enabling and disabling the group clear the
		// cache.
		groupOverlay.addEnableListener(new EnableListener() {
			@Override
			public void onChange(boolean enabled) {
				TileMeshCache.getInstance().clearCache();
			}
		});
	}

	/**
	 * Static so it can run inside the super(...) call. The SRS comes from the elevation layer and
	 * the bounds from the tile matrix set, so the two must describe the same data.
	 */
	private static TilingSystem getTilingSystem(GeoPackageElevationOverlay tileOverlay) {
		boolean supportsMercator = false;
		GeodeticRectangle coverage = null;
		SRS srs = tileOverlay.getElevationLayer().getSRS();
		Envelope bounds = tileOverlay.getTileMatrixSet().getBounds();
		if (srs.equals(SRS.EPSG4326)) {
			// Bounds in EPSG:4326 are degrees and are scaled by π/180 into radians. For example,
			// -180..180 by -90..90 becomes -π..π by -π/2..π/2.
			coverage = new GeodeticRectangle((Math.PI / 180) * bounds.getMinX(), (Math.PI / 180) * bounds.getMinY(), (Math.PI / 180) * bounds.getMaxX(), (Math.PI / 180) * bounds.getMaxY());
			GeographicTilingSystem tilingSystem = new GeographicTilingSystem();
			// A single level-zero tile in each direction covers the whole coverage rectangle.
			tilingSystem.setNumLevelZeroTilesX(1);
			tilingSystem.setNumLevelZeroTilesY(1);
			tilingSystem.setCoverage(coverage);
			return tilingSystem;
		} else if (srs.equals(SRS.EPSG3857)) {
			// For EPSG:3857 the bounds are passed through without the degree-to-radian scaling
			// used above.
			coverage = new GeodeticRectangle(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY());
			supportsMercator = true;
		}
		if (supportsMercator) {
			WebMercatorTilingSystem tilingSystem = new WebMercatorTilingSystem();
			tilingSystem.setCoverage(coverage);
			return tilingSystem;
		} else {
			GeographicTilingSystem tilingSystem = new GeographicTilingSystem();
			tilingSystem.setCoverage(coverage);
			return tilingSystem;
		}
	}

	/**
	 * Returns the superclass tiles unchanged; unlike the raster provider, no texture provider is
	 * attached.
	 */
	@Override
	public List<ImageTile> getImageTiles(QuadTreeTile quadTreeTile) {
		List<ImageTile> tiles = super.getImageTiles(quadTreeTile);

		return tiles;
	}

	/**
	 * @return the elevationOverlay
	 */
	public GeoPackageElevationOverlay getElevationOverlay() {
		return elevationOverlay;
	}

	/**
	 * @return the groupOverlay
	 */
	public GroupOverlay getGroupOverlay() {
		return groupOverlay;
	}

	/**
	 * @param groupOverlay
	 *            the groupOverlay to set
	 */
	public void setGroupOverlay(GroupOverlay groupOverlay) {
		this.groupOverlay = groupOverlay;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoPackageElevationImageTileProvider other = (GeoPackageElevationImageTileProvider) obj;
		// A null elevation overlay matches only another null one; otherwise the layer names must
		// be equal.
		if (elevationOverlay == null) {
			if (other.elevationOverlay != null)
				return false;
		} else if (!elevationOverlay.getLayerName().equals(other.elevationOverlay.getLayerName())) {
			return false;
		}
		// Two null group overlays count as equal; otherwise the unique identifiers decide.
		if (groupOverlay == null) {
			if (other.groupOverlay != null)
				return false;
		} else {
			if (!groupOverlay.getUniqueIdentifier().equals(other.groupOverlay.getUniqueIdentifier())) {
				return false;
			}
		}
		return true;
	}

}
