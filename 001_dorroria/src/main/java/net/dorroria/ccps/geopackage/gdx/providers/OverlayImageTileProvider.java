/*
 * Produces one image tile per quad-tree tile on a geographic tiling system. Each tile gets a
 * shared OverlayTextureProvider built from the overlay list. The no-arg constructor leaves
 * overlays and provider unset, for subclasses such as GeoPackageImageTileProvider that assign
 * provider themselves.
 */
package net.dorroria.ccps.geopackage.gdx.providers;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.context.imagery.wms.WmsImageTileProvider;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;

public class OverlayImageTileProvider extends WmsImageTileProvider {

	protected OverlayTextureProvider provider;
	private List<Overlay> overlays;

	public OverlayImageTileProvider() {
	}

	public OverlayImageTileProvider(Overlay overlay) {
		// A single overlay is wrapped in a new one-element list.
		this.overlays = new ArrayList<Overlay>();
		this.overlays.add(overlay);

		setTilingSystem(new GeographicTilingSystem());
		this.provider = new OverlayTextureProvider(overlays);
	}

	public OverlayImageTileProvider(List<Overlay> overlays) {
		// The caller's list is kept by reference and handed to the texture provider, so both see
		// later changes to it.
		this.overlays = overlays;

		setTilingSystem(new GeographicTilingSystem());
		this.provider = new OverlayTextureProvider(overlays);
	}

	public void setTiledMapLayer(TiledMapLayer layer) {
		provider.setLayer(layer);
	}

	@Override
	public List<ImageTile> getImageTiles(QuadTreeTile quadTreeTile) {
		List<ImageTile> tiles = new ArrayList<ImageTile>();
		Rectangle textureCoordinateRect = new Rectangle(0.0, 0.0, 0.0, 0.0);
		Vector4d textureTranslationAndScale = new Vector4d(0.0, 0.0, 0.0, 0.0);
		ImageTile imageTile = getImageTile(null, quadTreeTile, textureCoordinateRect, textureTranslationAndScale);
		// Size comes from the provider's image dimensions for this quad-tree tile.
		imageTile.setWidth(getImageWidth(quadTreeTile));
		imageTile.setHeight(getImageHeight(quadTreeTile));
		// Every tile shares the one texture provider.
		imageTile.setTextureProvider(this.provider);
		tiles.add(imageTile);
		return tiles;
	}

	@Override
	public int getDelayMillis() {
		// A fixed 50 ms delay is used for every request.
		return 50;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Matching uses equals on each overlay. It returns false when overlays is null, as after the
	 * no-arg constructor.
	 */
	public boolean containsOverlay(GeoPackageViewOverlay floorView) {
		if (overlays != null) {
			for (Overlay overlay : overlays) {
				if (overlay.equals(floorView)) {
					return true;
				}
			}
		}
		return false;
	}

}
