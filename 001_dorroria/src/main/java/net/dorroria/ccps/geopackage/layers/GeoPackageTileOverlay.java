/*
 * Shows the tiles of a GeoPackage tile layer as a WMTS overlay and, when the layer carries a style
 * package, styles and tints those tiles. The constructor copies the layer's title and description,
 * enables the layer by its identifier, then loads styles on the calling thread on desktop or on a
 * new thread elsewhere. Style loading fills the inherited style map, the current style and
 * `vectorStylePackage`, then picks `tileStyle` for this layer. Fetch threads read `tileStyle` and
 * `vectorStylePackage` while the loader may still be writing them, so the first tiles can be drawn
 * before any style applies.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageImageTile;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.style.VectorStyle;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSStyle;
import net.dorroria.ccps.script.DeviceCapabilities;

public class GeoPackageTileOverlay extends WMTSOverlay implements HasGeoPackageLayer {
	private GeoPackageTileLayer geoPackageTileLayer;
	private static final Logger LOG = LoggerFactory.getLogger();
	private VectorStyle tileStyle;


	public GeoPackageTileOverlay(WMTSCapabilities wmtsCapabilities, GeoPackageTileLayer geoPackageTileLayer) {
		super(wmtsCapabilities);

		this.geoPackageTileLayer = geoPackageTileLayer;

		this.setOverlayTitle(geoPackageTileLayer.getTitle());
		this.setOverlayDescription(geoPackageTileLayer.getDescription());
		this.enableLayerWithId(geoPackageTileLayer.getIdentifier());
		// If `isDesktop` or starting the thread throws, styles are loaded on the calling thread
		// instead.
		try{
			if (DeviceCapabilities.isDesktop()){
				this.populateStyles();
			} else {
				(new Thread(new Runnable(){

					@Override
					public void run() {
						populateStyles();
					}
				})).start();
			}
		}catch(Exception e){
			this.populateStyles();
		}
	}

	private void populateStyles(){
		try {
			// Each style package found becomes a selectable WMTS style, using its key as both
			// identifier and title.
			LinkedHashMap<String, VectorStylePackage> mbStyles = geoPackageTileLayer.findStylePackage();
			if (mbStyles != null && mbStyles.isEmpty() == false){
				styles.putAll(mbStyles);
				for (String identifier : mbStyles.keySet()){
					this.geoPackageTileLayer.addStyle(new WMTSStyle(identifier, identifier));
				}
				// The map keeps insertion order, so the first key found becomes the current style
				// and selects the active package.
				currentStyle = new WMTSStyle(mbStyles.keySet().iterator().next(), mbStyles.keySet().iterator().next());
				vectorStylePackage = mbStyles.get(currentStyle.getIdentifier());
			}
		} catch (Exception e) {
			LOG.error(GeoPackageVectorTileOverlay.class, "Unable to load Vector Tile styles. Using default styling.", e);
		}
		// Runs even after a failed lookup; it only acts when no package was set.
		handleDefaultStyle();
		getVectorStyle();
	}

	/**
	 * Finds this layer's style in the active package. A style matches if its source layer equals
	 * the native identifier, ignoring case, or if the table name or native identifier starts with
	 * the lowercased source layer. For example, source layer "Roads" matches native identifier
	 * "roads_2". `break` leaves only the inner loop, so a match in a later package layer replaces
	 * an earlier one.
	 */
	protected void getVectorStyle(){
		if (vectorStylePackage != null){
			for (Map.Entry<String, List<VectorStyle>> layer : vectorStylePackage.getLayers().entrySet()){
				List<VectorStyle> layerStyles = layer.getValue();
				if (layerStyles != null){
					for (VectorStyle layerStyle : layerStyles){
						if (layerStyle.getSourceLayer() != null && (getGeoPackageTileLayer().getNativeIdentifier().equalsIgnoreCase(layerStyle.getSourceLayer()) ||
								getGeoPackageTileLayer().getTableName().startsWith(layerStyle.getSourceLayer().toLowerCase()) ||
								getGeoPackageTileLayer().getNativeIdentifier().startsWith(layerStyle.getSourceLayer().toLowerCase()))){
							this.tileStyle = layerStyle;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * With no package, a vector tile layer gets one random style for each key of its info map;
	 * other layers get none.
	 */
	protected void handleDefaultStyle(){
		if (this.vectorStylePackage == null){
			if (geoPackageTileLayer instanceof GeoPackageVectorTileLayer){
				GeoPackageVectorTileLayer vtLayer = (GeoPackageVectorTileLayer) geoPackageTileLayer;
				if (vtLayer.getInfoMap() != null){
					for (String layer : vtLayer.getInfoMap().keySet()){
						layerStyles.put(layer, getRandomStyle());
					}
				}
			}
		}
	}

	/**
	 * After the superclass switches style, the match is redone against `vectorStylePackage` as it
	 * then stands.
	 */
	@Override
	@ScriptCallable
	public void setCurrentStyle(String currentStyle) {
		super.setCurrentStyle(currentStyle);
		getVectorStyle();
	}

	/**
	 * Returns a new list each call, holding "Default" only while no style package was loaded.
	 */
	@ScriptCallable
	@Override
	public List<String> getStyles() {
		ArrayList<String> styles = new ArrayList<String>();
		if (this.styles.isEmpty()){
			styles.add("Default");
		} else {
			styles.addAll(this.styles.keySet());
		}
		return styles;
	}

	/**
	 * Ignores `styleId` and returns the active package.
	 */
	@Override
	protected VectorStylePackage getVectorStylePackage(String styleId){
		return vectorStylePackage;
	}

	/**
	 * Skips layer setup and style loading, leaving `geoPackageTileLayer` null.
	 */
	protected GeoPackageTileOverlay(WMTSCapabilities wmtsCapabilities) {
		super(wmtsCapabilities);
	}

	public GeoPackageTileLayer getGeoPackageTileLayer() {
		return geoPackageTileLayer;
	}


	@Override
	protected Runnable getImageTileFetcher(ImageTile imageTile) {
		return new GeoPackageImageTileFetcher(imageTile);
	}


	@Override
	protected Callable<Void> getImageTileCallableFetcher(ImageTile imageTile) {
		return new GeoPackageImageTileFetcher(imageTile);
	}

	/**
	 * Reads one tile's image from the GeoPackage and hands it to the tile; it is used both as a
	 * `Runnable` and as a `Callable`.
	 */
	private class GeoPackageImageTileFetcher extends ImageTileFetcher{

		public GeoPackageImageTileFetcher(ImageTile imageTile) {
			super(imageTile);
		}


		@Override
		public synchronized void run() {
			// The tile matrix id holds the zoom level as a decimal string; it must parse as an
			// integer.
			Bitmap bitmap = GeoPackageManager.getInstance().getTileImage(getGeoPackageTileLayer(), Integer.valueOf(imageTile.getTileMatrixId()), imageTile.getCol(), imageTile.getRow());
			if (bitmap != null){
				if (tileStyle != null){
					Style rasterStyle;
					try {
						// Image opacity runs from 0 to 1 and is scaled to an alpha from 0 to 255.
						// For example, 0.5 gives 127.5, which the cast truncates to 127. The alpha
						// is set on the whole overlay, not on this tile.
						rasterStyle = tileStyle.toStyle(getZoomLevel(imageTile.getTileMatrixId()), null, vectorStylePackage, null, false);
						if (rasterStyle.getImageOpacity() != null){
							GeoPackageTileOverlay.this.setPaintAlpha((int) (rasterStyle.getImageOpacity() * 255.0));
						}
					} catch (MapBoxStyleException e) {
						LOG.error(MapBoxStyleException.class, "Unable to determine raster style.", e);
					}
				}
				// No bitmap means the tile is never updated.
				updateImageTile(bitmap);
			}
		}
	}



	@Override
	protected ImageTile getImageTile(WMTSLayer layer, String tilesetId, String scaleFactor, int minZoom, int col, int row, String matrixString) {
		// `scaleFactor` is parsed as the zoom and passed for both zoom arguments, so a value that
		// is not a number throws `NumberFormatException`.
		GeoPackageImageTile tile = new GeoPackageImageTile(tilesetId, Integer.parseInt(scaleFactor), Integer.parseInt(scaleFactor), col, row);
		tile.setTileMatrixSetId(tilesetId);
		tile.setTileMatrixId(scaleFactor);
		return tile;
	}


	@Override
	protected int getMaxFetchThreads() {
		// Reports two as the fetch thread limit to the superclass.
		return 2;
	}

	@Override
	protected String getWMTSFetchName() {
		return "GeoPackage " + this.geoPackageTileLayer.getIdentifier();
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		return "GEOPACKAGE";
	}

	@Override
	@ScriptCallable
	public GeoPackageLayer getGeoPackageLayer() {
		return this.geoPackageTileLayer;
	}

	@Override
	public boolean supports3D() {
		return true;
	}

}
