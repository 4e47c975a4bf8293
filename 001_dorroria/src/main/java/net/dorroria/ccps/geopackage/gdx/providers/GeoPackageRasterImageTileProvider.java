/*
 * Serves raster tiles from a GeoPackage tile overlay through WMTS tiling. The tiling system comes
 * from scanning the whole group: any tile overlay listing EPSG:4326 wins at once, and otherwise
 * the last EPSG:3857 overlay sets the coverage. Every tile that getImageTiles returns gets the
 * single GeoPackageRasterTextureProvider, which reads bytes from the overlay passed to the
 * constructor. setTiledMapLayer must be called before any enable or alpha change reaches that
 * texture provider, since its listeners call methods on the layer.
 */
package net.dorroria.ccps.geopackage.gdx.providers;

import java.util.List;

import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileOverlay;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.context.imagery.tilematrix.wmts.WmtsImageTileProvider;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.WebMercatorTilingSystem;

public class GeoPackageRasterImageTileProvider extends WmtsImageTileProvider {

	/**
	 * One instance is shared by every tile this provider hands out.
	 */
	private GeoPackageRasterTextureProvider provider;

	public GeoPackageRasterImageTileProvider(GeoPackageGroup group, GeoPackageTileOverlay overlay) {
		super(getTilingSystem(group), GeodeticRectangle.MAX_GEO_RECTANGLE);

		provider = new GeoPackageRasterTextureProvider(group, overlay);
	}

	public void setTiledMapLayer(TiledMapLayer layer) {
		provider.setLayer(layer);
	}

	private static TilingSystem getTilingSystem(GeoPackageGroup group) {

		boolean supportsMercator = false;
		GeodeticRectangle coverage = null;

		// Overlays and their SRS lists are scanned in order, and the method returns on the first
		// EPSG:4326 entry. That entry wins even when an EPSG:3857 entry came earlier.
		for (Overlay layer : group.getOverlays()) {
			if (layer instanceof GeoPackageTileOverlay) {
				GeoPackageTileOverlay tileLayer = (GeoPackageTileOverlay) layer;
				for (SRS srs : tileLayer.getSupportedSrsList()) {
					if (srs.equals(SRS.EPSG4326)) {
						Envelope bounds = tileLayer.getTileMatrixSetBounds(SRS.EPSG4326);
						TileMatrixSet tms = tileLayer.getTileMatrixSet(SRS.EPSG4326);

						coverage = new GeodeticRectangle((Math.PI / 180) * bounds.getMinX(), (Math.PI / 180) * bounds.getMinY(), (Math.PI / 180) * bounds.getMaxX(), (Math.PI / 180) * bounds.getMaxY());

						GeographicTilingSystem tilingSystem = new GeographicTilingSystem();
						if (tms != null && tms.getTileMatrices() != null && !tms.getTileMatrices().isEmpty()) {
							// Only the first tile matrix that the iterator yields is inspected.
							TileMatrixSet.TileMatrix tileMatrix = (TileMatrixSet.TileMatrix) tms.getTileMatrices().iterator().next();

							// A column count of exactly twice the row count, such as 2 by 1 or 4
							// by 2, gives two level-zero tiles across. Any other shape, such as 3
							// by 2, gives one.
							if (tileMatrix.getCols() == tileMatrix.getRows() * 2) {
								tilingSystem.setNumLevelZeroTilesX(2);
								tilingSystem.setNumLevelZeroTilesY(1);
							} else {
								tilingSystem.setNumLevelZeroTilesX(1);
								tilingSystem.setNumLevelZeroTilesY(1);
							}
						} else {
							tilingSystem.setNumLevelZeroTilesX(1);
							tilingSystem.setNumLevelZeroTilesY(1);
						}

						tilingSystem.setCoverage(coverage);
						return tilingSystem;
					} else if (srs.equals(SRS.EPSG3857)) {
						Envelope bounds = tileLayer.getTileMatrixSetBounds(SRS.EPSG3857);
						coverage = new GeodeticRectangle(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY());
						supportsMercator = true;
					}
				}
			}
		}
		// no overlay SRS supports 4326, use the coverage of the last overlay
		// that supports mercator
		if (supportsMercator) {
			WebMercatorTilingSystem tilingSystem = new WebMercatorTilingSystem();
			tilingSystem.setCoverage(coverage);
			return tilingSystem;
		} else {
			// Reached when no tile overlay lists either SRS, so coverage is null.
			GeographicTilingSystem tilingSystem = new GeographicTilingSystem();
			tilingSystem.setCoverage(coverage);
			return tilingSystem;
		}
	}

	@Override
	public List<ImageTile> getImageTiles(QuadTreeTile quadTreeTile) {
		List<ImageTile> tiles = super.getImageTiles(quadTreeTile);
		// Every tile returned gets the same texture provider; a null list is passed back as is.
		if (tiles != null) {
			for (ImageTile tile : tiles) {
				tile.setTextureProvider(provider);
			}
		}
		return tiles;
	}

}
