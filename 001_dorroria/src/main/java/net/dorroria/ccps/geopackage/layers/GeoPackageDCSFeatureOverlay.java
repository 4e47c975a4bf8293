/*
 * Shows one encrypted GeoPackage feature layer on the map. fetchFeatures first checks for
 * cancellation and for overlap between the viewport and the layer bounds. For a cacheable request
 * within the layer's start scale, and only when the viewport has changed, it refreshes
 * authentication and builds a DCSRequest from the access token and code challenge. It then gets an
 * encrypted key and loads features through GeoPackageManager into the layer. The layer's features
 * are then copied under its read lock into the last-features cache, which uncacheable requests
 * read back. The keyMap, filled at construction only when the GeoPackage lists the gpkg_ext_keys
 * extension, goes with every load, and most other methods forward to the wrapped layer or report
 * fixed capabilities.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.extensions.GeoPackageExtensionInfo;
import net.dorroria.ccps.geopackage.layers.filter.FilterOperator;
import net.dorroria.ccps.geopackage.metadata.GeoPackageMetadata;
import net.dorroria.ccps.geopackage.toc.filter.CondComparison;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.EncryptedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;
import net.dorroria.ccps.openapi.ogc.dcs.CacheableKey;
import net.dorroria.ccps.openapi.ogc.dcs.DCSDecrypter;
import net.dorroria.ccps.openapi.ogc.dcs.DCSRequest;
import net.dorroria.ccps.openapi.ogc.dcs.EncryptedKey;
import net.dorroria.ccps.openapi.openid.AuthenticationManager;
import net.dorroria.ccps.openapi.openid.AuthenticationStatus;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Feature overlay for an encrypted GeoPackage layer whose content is decrypted with keys obtained from the DCS.
 */

public class GeoPackageDCSFeatureOverlay extends AbstractGeoPackageFeatureOverlay implements CCPSLoadable, EncryptedOverlay,
        HasGeoPackageLayer {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * The single wrapped layer; most getters forward to it, and getGeoPackageLayers returns it as
	 * a one-element list.
	 */
	protected GeoPackageDCSFeatureLayer geoPackageLayer;
	/**
	 * Keys by integer id, set only in the constructor when gpkg_ext_keys is present and otherwise
	 * null; passed unchanged to loadEncryptedData on every load.
	 */
	private Map<Integer, CacheableKey> keyMap;

	public GeoPackageDCSFeatureOverlay(GeoPackageDCSFeatureLayer geoPackageLayer, String layerName) {
		// The overlay title comes from the layer, while layerName comes from the argument, so
		// getLayerName and the title can differ.
		super(geoPackageLayer.getTitle());
		this.geoPackageLayer = geoPackageLayer;
		this.layerName = layerName;
		setOverlayDescription(geoPackageLayer.getDescription());

		GeoPackageExtensionInfo extensionInfo = geoPackageLayer.getGeoPackage().getExtensionInfo();
		// A null extension info counts the same as a missing gpkg_ext_keys entry: keyMap stays
		// null.
		boolean isSimplified = (extensionInfo != null && extensionInfo.getExtensions().containsKey("gpkg_ext_keys"));
		if (isSimplified) {
			keyMap = GeoPackageManager.getInstance().getKeyMap(geoPackageLayer);
		}
	}

	@ScriptCallable
	public SRS getSRS() {
		return geoPackageLayer.getSRS();
	}

	@Override
	@ScriptCallable
	public void setAlphaPercent(Integer alphaPercent) {
		super.setAlphaPercent(alphaPercent);
	}

	@Override
	@ScriptCallable
	public Integer getAlphaPercent() {
		return super.getAlphaPercent();
	}

	@Override
	@ScriptCallable
	public String getLayerName() {
		return layerName;
	}

	@Override
	public String getFeatureName() {
		// Drops one trailing lowercase "s", e.g. "Roads" becomes "Road"; "ROADS" or "River" are
		// returned unchanged.
		String title = geoPackageLayer.getTitle();
		if (title.endsWith("s")) {
			title = title.substring(0, title.length() - 1);
		}
		return title;
	}

	/**
	 * Returns a unique identifier for this {@link Overlay} instance, built from the GeoPackage path and the overlay's path from the root.
	 *
	 * @return the implementation's unique identifier.
	 */
	@Override
	@ScriptCallable
	public String getUniqueIdentifier() {
		// Joins the GeoPackage path and the overlay's root path with a dash, e.g. path "a.gpkg"
		// and root path "x/y" give "a.gpkg-x/y".
		return this.geoPackageLayer.getGeoPackage().getGeoPackagePath() + "-" + getPathFromRoot();
	}

	@Override
	@ScriptCallable
	public String getServiceEndpoint() {
		return "GEOPACKAGE";
	}

	/**
	 * Provides the overall bounds of all features that may be drawn by this overlay.
	 *
	 * @return the envelope that this overlay can theoretically draw.
	 */
	@Override
	@ScriptCallable
	public Envelope getBounds() {
		return geoPackageLayer.getBounds();
	}

	/**
	 * Determines if an overlay has been hit by a press at the specified coordinates.
	 *
	 * @param mapPointD the pick point in CRS coordinates
	 * @param mapView   the mapview which was hit
	 * @return true if the overlay has been hit, otherwise false
	 */
	@Override
	public boolean detectHit(PointD mapPointD, MapView mapView) {
		// Hit testing is done by the inherited three-argument detectHit against the wrapped layer.
		return detectHit(mapPointD, mapView, geoPackageLayer);
	}

	@ScriptCallable
	public List<GeoPackageDCSFeatureLayer> getGeoPackageLayers() {
		List<GeoPackageDCSFeatureLayer> layers = new ArrayList<>();
		layers.add(geoPackageLayer);
		return layers;
	}

	/**
	 * Converts pixel (0,0) and pixel (width,height) into map coordinates, then into the SRS of the
	 * feature bounds, and tests the resulting envelope against those bounds.
	 */
	private boolean intersectsBounds(MapViewport mapViewport) {
		MapView mv = mapViewport.getMapView();
		PointD ul = new PointD();
		PointD lr = new PointD();
		mapViewport.fromPixels(0, 0, ul);
		mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);

		Envelope featureBounds = getBounds();
		if (featureBounds == null) {
			// With no known bounds the layer is treated as visible, so features are still fetched.
			return true;
		}

		// convert viewport corners to geopackage layer's srs
		PointD newUl = Converter.convert(mapViewport.getSrs(), featureBounds.getSrs(), ul);
		PointD newLr = Converter.convert(mapViewport.getSrs(), featureBounds.getSrs(), lr);
		// The converted corners need not be ordered (pixel rows grow downward), so min and max
		// build a valid envelope either way.
		double minX = Math.min(newUl.x, newLr.x);
		double minY = Math.min(newUl.y, newLr.y);
		double maxX = Math.max(newUl.x, newLr.x);
		double maxY = Math.max(newUl.y, newLr.y);

		Envelope viewEnvelope = new Envelope(featureBounds.getSrs(), minX, minY, maxX, maxY);
		return viewEnvelope.intersects(featureBounds);
	}

	/**
	 * Returns a collection of {@link DisplayableFeature} instances that may be drawn by this overlay within the bounds provided by the mapViewport.
	 *
	 * @param mapViewport        the current map view which contains the bounds, scale and images per pixel
	 * @param cacheable          if true, the features for the viewport are loaded when it has changed and cached
	 * @param uncacheable        if true, the last cached features are returned
	 * @param overlaysInViewport list of overlays that will be rendered on map
	 * @return the collection of displayable features, or null if the operation has been cancelled or the content could not be retrieved.
	 */
	@Override
	public Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> overlaysInViewport) {
		return fetchFeatures(mapViewport, cacheable, uncacheable, geoPackageLayer);
	}

	protected Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, GeoPackageDCSFeatureLayer geoPackageLayer) {
		// Returns null on cancellation, a null viewport or no overlap. Otherwise the result is an
		// empty list unless uncacheable is set, e.g. cacheable=true and uncacheable=false
		// refreshes the cache but returns an empty list.
		if (CancelledOp.isCancelled() || mapViewport == null || !intersectsBounds(mapViewport)) {
			return null;
		}
		List<DisplayableFeature> list = new ArrayList<>();

		if (cacheable) {
			double scale = mapViewport.adjustedScale();
			// A null start scale means no limit; with startScale 50000, an adjusted scale of 25000
			// proceeds while 100000 skips both loading and caching.
			if (geoPackageLayer.getStartScale() == null || scale <= geoPackageLayer.getStartScale()) {
				// Locking the overlay keeps concurrent fetches from loading twice or interleaving
				// the viewport record and cache update.
				synchronized (this) {
					// Loads only for a changed viewport on an enabled layer; otherwise the layer's
					// current features are reused for the cache.
					if (viewportChanged(mapViewport) && isEnabled(geoPackageLayer)) {
						try {
							// The token is refreshed before the status is read, so the request
							// carries the current access token.
							AuthenticationManager.getInstance().refreshTokenIfRequired();
							AuthenticationStatus status = AuthenticationManager.getInstance().getStatus();
							if (status != null && status.getToken() != null) {
								// The load options copy the GeoPackage's include flags for
								// original, reviewed and unreviewed data.
								GeoPackageManager.GeoPackageFeatureOverviewOptions options = new GeoPackageManager.GeoPackageFeatureOverviewOptions()
										.includeOriginalData(geoPackageLayer.getGeoPackage().isIncludeOriginalData())
										.includeReviewedData(geoPackageLayer.getGeoPackage().isIncludeReviewedData())
										.includeUnreviewedData(geoPackageLayer.getGeoPackage().isIncludeUnreviewedData());

								DCSRequest request = new DCSRequest(status.getToken().getAccessToken());
								request.setKeyChallenge(status.getAuthorizeRequest().getCodeChallenge());
								request.setKeyChallengeMethod(status.getAuthorizeRequest().getCodeChallengeMethod());
								EncryptedKey encryptedKey = DCSDecrypter.getEncryptedKey(request);
								// The RSA private key from the encrypted key is passed along with
								// the request and keyMap.
								List<DisplayableFeature> features = GeoPackageManager.getInstance().loadEncryptedData(geoPackageLayer, mapViewport, options, request, encryptedKey.getRsaPrivateKey(), keyMap);
								// The load may take a while, so cancellation is checked again; a
								// cancelled result is dropped and the layer keeps its previous
								// features.
								if (CancelledOp.isCancelled()) {
									return null;
								}
								geoPackageLayer.setFeatures(features);
							} else {
								// Returning here skips updateViewPort and the cache copy, so this
								// viewport is not recorded.
								LOG.error(GeoPackageDCSFeatureOverlay.class, "Unable to retrieve encrypted content, all credentials have not been supplied.");
								return null;
							}
						} catch (Exception e) {
							// Any failure during authentication or loading is logged and yields
							// null, again without recording the viewport.
							LOG.error(GeoPackageDCSFeatureOverlay.class, "Unable to retrieve encrypted content.", e);
							return null;
						}
					}
					// Runs whether or not a load happened, recording this viewport for the next
					// viewportChanged check.
					updateViewPort(mapViewport);

					// The copy is made under the layer's read lock, so no holder of its write lock
					// changes the list mid-copy.
					Lock readLock = geoPackageLayer.getFeatureLock().readLock();
					readLock.lock();
					List<DisplayableFeature> layerFeatures;
					try {
						layerFeatures = new LinkedList<>(geoPackageLayer.getFeatures());
					} finally {
						readLock.unlock();
					}
					setLastFeatures(geoPackageLayer, layerFeatures);
				}
			}
		}

		if (uncacheable) {
			// Replaces the empty list with the last cached features for this layer.
			list = getLastFeatures(geoPackageLayer);
		}

		return list;
	}

	@Override
	@ScriptCallable
	public boolean isIdentifiable() {
		return geoPackageLayer.isIdentifiable();
	}

	@Override
	@ScriptCallable
	public void setIdentifiable(boolean identifiable) {
		// The script-facing form always writes the change to the database.
		setIdentifiable(identifiable, true);
	}

	public void setIdentifiable(boolean identifiable, boolean writeToDb) {
		// With no layer, the flag change is ignored.
		if (geoPackageLayer != null) {
			geoPackageLayer.setIdentifiable(identifiable, writeToDb);
		}
	}

	@Override
	public boolean locateFeaturesOnDown() {
		return true;
	}

	@Override
	public boolean hasDeferredLabels() {
		return true;
	}

	@Override
	public boolean checkViewEnvelopeIntersect() {
		return true;
	}

	@Override
	@ScriptCallable
	public void clearCachedFeatures() {
		// Only the recorded viewport is cleared; the last-features cache is not touched here.
		lastMapViewport = null;
	}

	@Override
	@ScriptCallable
	public GeoPackageDCSFeatureLayer getGeoPackageLayer() {
		return geoPackageLayer;
	}

    /*
     * Query Methods
     */

	@ScriptCallable
	public Collection<GeoPackageDataColumns.DataColumn> getQueryableFields() {
		return getGeoPackageLayer().getDataColumns().getQueryableColumns();
	}

	@ScriptCallable
	public Collection<FilterOperator> getQueryOperators(GeoPackageDataColumns.DataColumn column, Boolean negated) {
		// The operator list depends only on the negation flag, not on the column.
		return CondComparison.Operator.values(negated);
	}

	@ScriptCallable
	public Collection<MarkerFieldChoice> getFieldValues(String field) {
		return new HashSet<>(); // no field choices for geopackage layers
	}

	@ScriptCallable
	public boolean supportsFeatureEditing() {
		return false;
	}

	@ScriptCallable
	public boolean hasEditPermission() {
		return false;
	}

	public void updateFeatureCache(GeoPackageFeature feature, boolean isDelete) {
		if (feature != null) {
			List<DisplayableFeature> latestFeatures = null;
			latestFeatures = latestFeatures == null ? new ArrayList<DisplayableFeature>() : latestFeatures;

			if (isDelete) {
				Iterator<DisplayableFeature> it = latestFeatures.iterator();
				while (it.hasNext()) {
					if (it.next().getId().equals(feature.getId())) {
						it.remove();
					}
				}
			} else {
				List<DisplayableFeature> updatedFeatures = new ArrayList<DisplayableFeature>();
				boolean updated = false;
				for (DisplayableFeature df : latestFeatures) {
					if (df.getId().equals(feature.getId())) {
						updatedFeatures.add(feature);
						updated = true;
					} else {
						updatedFeatures.add(df);
					}
				}
				if (!updated) {
					updatedFeatures.add(feature);
				}
			}
		}
	}

	@Override
	public boolean supports3D() {
		return true;
	}

	public boolean containsLayer(GeoPackageDCSFeatureLayer layer) {
		for(GeoPackageDCSFeatureLayer featureLayer : getGeoPackageLayers()){
			// Layers are matched by identifier, not by object identity.
			if(layer.getIdentifier().equals(featureLayer.getIdentifier())){
				return true;
			}
		}
		return false;
	}

	@Override
	@ScriptCallable
	public boolean hasMetadata() {
		if (geoPackageLayer != null) {
			// True only when the layer has a non-null, non-empty metadata map.
			return (geoPackageLayer.getMetadata() != null && !geoPackageLayer.getMetadata().isEmpty());
		}

		return false;
	}

	@ScriptCallable
	public Collection<String> getMetadata() {
		if (geoPackageLayer != null) {
			// Returns the metadata identifiers, which are the keys accepted by
			// getMetadata(String).
			return geoPackageLayer.getMetadata().keySet();
		}
		return null;
	}

	/**
	 * Returns corresponding GeoPackageMetadata or null
	 */
	@ScriptCallable
	public GeoPackageMetadata getMetadata(String identifier) {
		return geoPackageLayer.getMetadata().get(identifier);
	}

	@Override
	public Boolean requiresAuthentication() {
		return true;
	}
}
