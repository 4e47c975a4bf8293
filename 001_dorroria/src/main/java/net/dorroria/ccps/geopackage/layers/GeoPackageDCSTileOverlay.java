/*
 * Shows an encrypted GeoPackage tile layer using the WMTS overlay machinery. setCurrentImageTiles
 * picks the tile matrix set that matches the viewport SRS and the tile matrix for the current
 * scale, then queues the visible tile range. Each tile is fetched by a GeoPackageImageTileFetcher,
 * which refreshes authentication, builds a DCSRequest, reads the tile row through
 * GeoPackageManager and decrypts it with DCSDecrypter. The keyMap, set at construction only when
 * the GeoPackage lists gpkg_ext_keys, supplies per-tile keys whose decoded form is stored on first
 * use.
 */
package net.dorroria.ccps.geopackage.layers;

import com.nimbusds.jose.JOSEException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.Callable;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageImageTile;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.dcs.GeoPackageTileData;
import net.dorroria.ccps.geopackage.extensions.GeoPackageExtensionInfo;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.nato.stanag4778.STANAG4778JWSParser;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.EncryptedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.openapi.OpenAPIException;
import net.dorroria.ccps.openapi.ogc.dcs.CacheableKey;
import net.dorroria.ccps.openapi.ogc.dcs.DCSDecrypter;
import net.dorroria.ccps.openapi.ogc.dcs.DCSRequest;
import net.dorroria.ccps.openapi.openid.AuthenticationManager;
import net.dorroria.ccps.openapi.openid.AuthenticationStatus;
import net.dorroria.ccps.properties.PropertyManager;

public class GeoPackageDCSTileOverlay extends GeoPackageTileOverlay implements EncryptedOverlay {
	protected static final Logger LOG = LoggerFactory.getLogger();
	private GeoPackageDCSTileLayer geoPackageTileLayer;
	/**
	 * Maps DEK ids to keys; filled only in the public constructor when gpkg_ext_keys is present.
	 */
	private Map<Integer, CacheableKey> keyMap;

	public GeoPackageDCSTileOverlay(WMTSCapabilities capabilities, GeoPackageDCSTileLayer layer) {
		super(capabilities);
		geoPackageTileLayer = layer;
		this.setOverlayTitle(layer.getTitle());
		this.setOverlayDescription(layer.getDescription());
		// Only the layer with this identifier is enabled from the capabilities.
		this.enableLayerWithId(layer.getIdentifier());

		GeoPackageExtensionInfo extensionInfo = layer.getGeoPackage().getExtensionInfo();
		boolean isSimplified = (extensionInfo != null && extensionInfo.getExtensions().containsKey("gpkg_ext_keys"));
		if (isSimplified) {
			keyMap = GeoPackageManager.getInstance().getKeyMap(layer);
		}
	}

	protected GeoPackageDCSTileOverlay(WMTSCapabilities capabilities) {
		// Leaves geoPackageTileLayer and keyMap null.
		super(capabilities);
	}

	@Override
	public GeoPackageTileLayer getGeoPackageTileLayer() {
		return geoPackageTileLayer;
	}

	@Override
	protected Runnable getImageTileFetcher(ImageTile tile) {
		return new GeoPackageImageTileFetcher(tile);
	}

	@Override
	protected Callable<Void> getImageTileCallableFetcher(ImageTile tile) {
		return new GeoPackageImageTileFetcher(tile);
	}

	@Override
	protected boolean setCurrentImageTiles(MapViewport mapViewport, int width, int height) {
		this.brPixelBounds.set(width, height);
		// The top-left and bottom-right pixel bounds are turned into CRS corners, from which the
		// tile range is computed.
		mapViewport.fromPixels(tlPixelBounds, tlCrsBounds);
		mapViewport.fromPixels(brPixelBounds, brCrsBounds);

		// Cleared before selection, so a false return leaves no tiles queued.
		this.currentImageTiles.clear();
		SRS srs = mapViewport.getSrs();

		// scale denominator of the viewport, based on a 0.28 mm pixel size
		double scale = Math.min(mapViewport.getScale(), mapViewport.getDensityAdjustedScale()) / 0.00028;

		for (WMTSLayer layer : this.layers) {
			TileMatrixSet tileMatrixSet = null;
			// The first link whose set exists and whose supported CRS matches the viewport SRS is
			// used.
			for (String tileMatrixSetLink : layer.getTileMatrixSetLinks()) {
				TileMatrixSet t = this.capabilities.getTileMatrixSets().get(tileMatrixSetLink);
				if ((t != null) && (srs.matches(t.getSupportedCrs().toString()))) {
					tileMatrixSet = t;
					break;
				}
			}
			if (tileMatrixSet != null) {
				currentTMS = tileMatrixSet;
				double lastScale = 0;
				TileMatrixSet.TileMatrix tileMatrix = null;
				int i = -1;
				// Walks matrices in list order and stops at the first denominator below scale,
				// keeping the last one at or above it. With 8000, 4000, 2000 and a scale of 3000,
				// tileMatrix is the 4000 level and i is 1. If the first is already below scale,
				// tileMatrix stays null and i stays -1.
				for (TileMatrixSet.TileMatrix temp : tileMatrixSet.getTileMatrices()) {
					if (temp.getScaleDenominatorX() < scale) {
						break;
					}
					i++;
					tileMatrix = temp;
					lastScale = temp.getScaleDenominatorX();
				}
				currentZoomLevel = i;
				// Gives up when scale is below the chosen denominator divided by SCALE_ALLOWANCE,
				// unless the chosen level is the last one and AllowOverzooming is true. With no
				// matrix chosen, lastScale is 0 and this test is false.
				if ((scale < lastScale / SCALE_ALLOWANCE) && (i < tileMatrixSet.getTileMatrices().size() - 1 || !PropertyManager.booleanValueForKey("AllowOverzooming", false))) {
					// need more zoom levels, but already overzoomed
					return false;
				}

				if (tileMatrix != null) {
					int buffer = getBufferTiles();
					// Adds buffer tiles on each side, then clips to the matrix, e.g. buffer 1, 10
					// columns and corner columns 0 and 9 give -1..10, clipped to 0..9.
					int startCol = tileMatrix.getCol(tlCrsBounds.x) - buffer;
					int endCol = tileMatrix.getCol(brCrsBounds.x) + buffer;
					int startRow = tileMatrix.getRow(tlCrsBounds.y) - buffer;
					int endRow = tileMatrix.getRow(brCrsBounds.y) + buffer;

					// clip to bounds to avoid row out of range errors
					startCol = Math.max(startCol, 0);
					endCol = Math.min(endCol, tileMatrix.getCols() - 1);
					startRow = Math.max(startRow, 0);
					endRow = Math.min(endRow, tileMatrix.getRows() - 1);

					this.addCurrentImageTiles(layer, tileMatrixSet, tileMatrix, startRow, startCol, endRow, endCol);
					// The first layer with a usable matrix ends the search; later layers are not
					// considered.
					return true;
				}
			}
		}
		currentTMS = null;
		return false;
	}

	@Override
	protected ImageTile getImageTile(WMTSLayer layer, String tileMatrixSetId, String tileMatrixId, int zoomLevel, int curCol, int curRow, String quadTreeId) {
		// The tileMatrixId is parsed as an integer and passed as both the second and third
		// constructor arguments; a non-numeric id throws NumberFormatException.
		GeoPackageImageTile geoPackageImageTile = new GeoPackageImageTile(tileMatrixSetId, Integer.parseInt(tileMatrixId), Integer.parseInt(tileMatrixId), curCol, curRow);
		geoPackageImageTile.setTileMatrixSetId(tileMatrixSetId);
		geoPackageImageTile.setTileMatrixId(tileMatrixId);
		return geoPackageImageTile;
	}

	@Override
	protected int getMaxFetchThreads() {
		// Reports two as the fetch thread limit.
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

	@ScriptCallable
	@Override
	public GeoPackageLayer getGeoPackageLayer() {
		return geoPackageTileLayer;
	}

	private class GeoPackageImageTileFetcher extends WMTSOverlay.ImageTileFetcher {
		public GeoPackageImageTileFetcher(ImageTile tile) {
			super(tile);
		}

		@Override
		public synchronized void run() {
			try {
				AuthenticationManager.getInstance().refreshTokenIfRequired();
				AuthenticationStatus status = AuthenticationManager.getInstance().getStatus();
				// Without a status or token the tile is left unchanged and an error is logged.
				if (status != null && status.getToken() != null) {
					DCSRequest request = new DCSRequest(status.getToken().getAccessToken());
					request.setKeyChallenge(status.getAuthorizeRequest().getCodeChallenge());
					request.setKeyChallengeMethod(status.getAuthorizeRequest().getCodeChallengeMethod());
					Bitmap bitmap = getEncryptedTileImage(getGeoPackageTileLayer(),
							Integer.valueOf(imageTile.getTileMatrixId()),
							imageTile.getCol(),
							imageTile.getRow(),
							request,
							keyMap);
					// A null bitmap (no tile row found) leaves the tile as it was.
					if (bitmap != null) {
						updateImageTile(bitmap);
					}
				} else {
					LOG.error(GeoPackageDCSTileLayer.class, "Unable to retrieve encrypted content. Not authorized.");
				}
			} catch (OpenAPIException | NumberFormatException | IOException | ParseException | JOSEException e) {
				LOG.error(GeoPackageDCSTileLayer.class, "Unable to retrieve encrypted content. Not authorized.", e);
			}
		}

		public Bitmap getEncryptedTileImage(GeoPackageLayer layer, int zoomLevel, int col, int row, DCSRequest request, Map<Integer, CacheableKey> keyMap) throws MalformedURLException, IOException, ParseException, JOSEException {
			// Tiles without key info but with a DEK id take their key from keyMap; all other tiles
			// go to DCSDecrypter with a null key.
			GeoPackageTileData tileData = GeoPackageManager.getInstance().getTileData(layer, zoomLevel, col, row);
			if (tileData != null) {
				if (tileData.getKeyInfo() == null && tileData.getDekId() != null) {
					// simplified
					CacheableKey cacheableKey = keyMap.get(tileData.getDekId());
					// The encoded key is decoded once with the request and stored on the
					// CacheableKey, so later tiles with the same DEK id reuse it.
					if (cacheableKey != null && cacheableKey.getDecodedKey() == null) {
						// try decode
						cacheableKey.setDecodedKey(STANAG4778JWSParser.getDecryptedKey(cacheableKey.getEncodedKey(), request));
					}
					return DCSDecrypter.getImage(tileData, request, cacheableKey.getDecodedKey());
				} else {
					return DCSDecrypter.getImage(tileData, request, null);
				}
			}
			return null;
		}
	}

	@Override
	public boolean supports3D() {
		return true;
	}

	@Override
	public Boolean requiresAuthentication() {
		return true;
	}
}
