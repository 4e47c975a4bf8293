/*
 * Groups a list of map overlays under one manageable, enabled entry. The caller supplies the title
 * and description, and the type is the fixed PORTFOLIO string. Style, format, enable and
 * authentication queries are answered by scanning the child overlays. Setters push a value to
 * every child of the matching interface, most getters read the first match, and styles and formats
 * are merged once into cached sets. get3DMapLayers turns each supported child into a 3D map layer,
 * and sensor hubs are collected by endpoint so that each endpoint yields one feature layer, added
 * after the others. Groups sort by display order.
 */
package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.gdx.tesselators.GeoPackageElevationTessellator;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.EncryptedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.FormatOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.StyleableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.CCPSFeature3DAPI;
import net.dorroria.ccps.obj.panel.map.overlay.wfs.v2.WFSOverlayOpenAPI;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.x3dps.Cslt3DPS3DTilesDataset;
import net.dorroria.ccps.obj.panel.map.overlay.x3dps.PS3DOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.x3dps.PS3DTileSetProvider;
import net.dorroria.ccps.ogc.sensorthings.manager.SensorThingsClient;
import net.dorroria.ccps.ogc.sensorthings.overlay.SensorHubOverlay;
import net.dorroria.ccps.ogc.sensorthings.overlay.SensorThingsOverlay;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.map3d.context.imagery.tilematrix.wmts.BingImageTileProvider;
import net.dorroria.map3d.context.imagery.tilematrix.wmts.WmtsImageTileProvider;
import net.dorroria.map3d.context.imagery.wms.WmsImageTileProvider;
import net.dorroria.map3d.context.layers.Cslt3DTilesMapLayer;
import net.dorroria.map3d.context.layers.Feature3DLayer;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;
import net.dorroria.map3d.core.geometry.GeodeticRectangle;
import net.dorroria.map3d.core.projections.ProjectionFactory;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.WebMercatorTilingSystem;

/**
 * 
 * Class for managing Overlay Group information.
 */
public class PortfolioOverlayGroup extends GroupOverlay implements CCPSLoadable, EncryptedOverlay, Comparable<PortfolioOverlayGroup>, StyleableOverlay, FormatOverlay {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Group type given to every instance by the constructor; getServiceEndpoint returns the group
	 * type.
	 */
	private static final String TYPE = "PORTFOLIO";

	/**
	 * Lazily built union of the children's styles; it stays null until getStyles runs while
	 * overlays are set, and is then reused on every later call.
	 */
	private Collection<String> styles = null;

	/**
	 * Lazily built union of the children's formats, filled and cached by getFormats in the same
	 * way as styles.
	 */
	private Collection<String> formats = null;

	/**
	 * The service name becomes the group title, which getUniqueIdentifier also returns, so two
	 * groups with the same name share an identifier.
	 */
	public PortfolioOverlayGroup(String serviceName, String serviceDescription, List<Overlay> portfolioOverlays) {
		setGroupTitle(serviceName);
		setGroupDescription(serviceDescription);
		setGroupType(TYPE);
		setManageable(true);
		setEnabled(true);
		setOverlays(portfolioOverlays);
	}

	@Override
	public int compareTo(PortfolioOverlayGroup o) {
		// Orders groups by ascending display order; for example, orders 2 and 5 give -3, so the
		// group with order 2 sorts first.
		if (this.getDisplayOrder() == o.getDisplayOrder()) {
			return 0;
		}
		return this.getDisplayOrder() - o.getDisplayOrder();
	}
		
	@Override
	@ScriptCallable
	public String getUniqueIdentifier() {
		return getGroupTitle();
	}
	
	@Override
	@ScriptCallable
	public String getServiceEndpoint () {
		// Returns the group type rather than a URL, which is PORTFOLIO unless something later
		// changes it.
		return getGroupType();
	}
	
	@Override
	@ScriptCallable
	public boolean hasStyles() {
		return getStyles() != null && !getStyles().isEmpty();
	}
	
	/**
	 * Returns true unless at least one ManageableOverlay child is enabled, so a null list, an
	 * empty list, or children that are not manageable all give true.
	 */
	public boolean hasAllDisabledLayers(){
		boolean allDisabled = true;
		if(getOverlays() != null){
			for(Overlay overlay : getOverlays()){
				if(overlay instanceof ManageableOverlay){
					if(((ManageableOverlay)overlay).isEnabled()){
						allDisabled = false;
					}
				}
			}
		}
		return allDisabled;
	}
	
	/**
	 * Only children implementing ManageableOverlay are switched on; the group's own enabled flag
	 * is left unchanged.
	 */
	public void enableAllOverlays(){
		if(getOverlays() != null){
			for(Overlay overlay : getOverlays()){
				if(overlay instanceof ManageableOverlay){
					((ManageableOverlay)overlay).setEnabled(true);
				}
			}
		}
	}
	
	@Override
	@ScriptCallable
	public void setEnabled(boolean enabled){
		// Adds no behavior beyond the superclass; only the @ScriptCallable marking differs.
		super.setEnabled(enabled);
	}
	
	@Override
	public List<Layer> get3DMapLayers() {
		List<Layer> layers = new ArrayList<Layer>();
		// Sensor hubs are not turned into layers here; they are keyed by their SensorThings
		// endpoint, so the first hub seen for an endpoint wins and later hubs with the same
		// endpoint are dropped.
		Map<String, SensorHubOverlay> sensorHubOverlays = new HashMap<String, SensorHubOverlay>();
		for (Overlay overlay : getOverlays()) {
			if (overlay instanceof SensorHubOverlay) {
				SensorHubOverlay sensorHub = (SensorHubOverlay) overlay;
				if (!sensorHubOverlays.containsKey(sensorHub.getSensorThingsEndpoint())) {
					sensorHubOverlays.put(sensorHub.getSensorThingsEndpoint(), sensorHub);
				}
			} else if (overlay instanceof WMSOverlay) {
				WmsImageTileProvider wms = new WmsImageTileProvider();
				WMSOverlay overlay3D = (WMSOverlay) overlay;
				// Overlays without 3D tiling support are logged and skipped, and the loop moves on
				// to the next child.
				if (!overlay3D.supports3DTilingSystem()) {
					LOG.error(PortfolioOverlayGroup.class, "The overlay " + getUniqueIdentifier() + " does not support 3D map projection systems");
					continue;
				}
				String url = overlay3D.getGetMapUrl();
				if (!url.endsWith("?")) {
					url += "?";
				}
				wms.setGetMapUrl(url);
				wms.setVersion(overlay3D.getVersion());
				// Falls back to the PNG content type when the overlay reports no best image
				// format.
				wms.setImageFormat(overlay3D.getBestImageFormat() == null ? MimeType.png.getContentType() : overlay3D.getBestImageFormat());
				// EPSG:4326 support selects the geographic projection and tiling; any other CRS
				// falls back to Web Mercator for both, keeping projection and tiling consistent.
				wms.setMapProjection(overlay3D.supportsCrs(SRS.EPSG4326) ? ProjectionFactory.getWgs84GeographicProjection() : ProjectionFactory
						.getWebMercatorProjection());
				wms.setTilingSystem(overlay3D.supportsCrs(SRS.EPSG4326) ? new GeographicTilingSystem() : new WebMercatorTilingSystem());
				TiledMapLayer layer3D = new TiledMapLayer(wms, wms.getTilingSystem(), 256);
				// The layer's visibility follows the group's enabled state, not the child
				// overlay's own flag.
				layer3D.setEnabled(isEnabled());
				bindLayer(layer3D, (ManageableOverlay) overlay, layers);
			} else if (overlay instanceof WMTSOverlay) {
				TilingSystem tilingSystem = null;
				WMTSOverlay overlay3D = (WMTSOverlay) overlay;
				// A matrix set identifier containing "4326" selects geographic tiling with a
				// single level-zero tile; any other identifier uses Web Mercator with one
				// level-zero tile.
				if (overlay3D.get3DMatrixSet().contains("4326")) {
					tilingSystem = new GeographicTilingSystem();
					tilingSystem.setNumLevelZeroTilesX(1);
					tilingSystem.setNumLevelZeroTilesY(1);
					tilingSystem.setCoverage(new GeodeticRectangle(-Math.PI, -Math.PI, Math.PI, Math.PI));
				} else {
					tilingSystem = new WebMercatorTilingSystem();
					tilingSystem.setNumLevelZeroTilesX(1);
					tilingSystem.setNumLevelZeroTilesY(1);
				}
				// Only the first layer of the WMTS overlay is used, and iterator().next() throws
				// NoSuchElementException if that overlay has no layers.
				List<String> templates = ((WMTSLayer) overlay3D.getLayers().iterator().next()).getTileTemplates();
				if (templates == null || templates.isEmpty()) {
					return null;
				}
				String template = templates.iterator().next();
				WmtsImageTileProvider wmts = null;
				// A first template containing {quadtreeid} in any letter case selects the Bing
				// provider, which is not given the tiling system; otherwise the WMTS provider gets
				// the tiling system and the full geographic extent.
				if (template.toUpperCase().contains("{QUADTREEID}")) {
					wmts = new BingImageTileProvider(templates.toArray(new String[0]));
				} else {
					wmts = new WmtsImageTileProvider(tilingSystem, GeodeticRectangle.MAX_GEO_RECTANGLE, templates.toArray(new String[0]));
				}
				wmts.setActiveTileMatrixSet(overlay3D.get3DMatrixSet());
				TiledMapLayer layer3D = new TiledMapLayer(wmts);
				layer3D.setEnabled(isEnabled());
				layer3D.setTileTessellator(new GeoPackageElevationTessellator(layer3D, null, true));
				bindLayer(layer3D, (ManageableOverlay) overlay, layers);
			} else if (overlay instanceof PS3DOverlay) {
				PS3DOverlay overlay3D = (PS3DOverlay) overlay;
				Cslt3DTilesMapLayer layer3D = new Cslt3DTilesMapLayer(new Cslt3DPS3DTilesDataset(overlay3D.getUniqueIdentifier(), overlay3D
						.getLayerName(), new PS3DTileSetProvider(overlay3D)));
				// Converts the percent opacity to a 0–1 fraction, so 75 becomes 0.75.
				layer3D.setAlpha(overlay3D.getAlphaPercent().doubleValue() / 100.0);
				// Equivalent to isEnabled() && overlay3D.isEnabled(): a disabled group gives
				// false, and an enabled group copies the child's flag.
				layer3D.setEnabled(isEnabled() ? overlay3D.isEnabled() : isEnabled());
				bindLayer(layer3D, (ManageableOverlay) overlay, layers);
			} else if (overlay instanceof WFSOverlayOpenAPI) {
				WFSOverlayOpenAPI overlay3D = (WFSOverlayOpenAPI) overlay;
				// WFS and SensorThings children are both wrapped by the same feature adapter into
				// a Feature3DLayer, with no enabled flag set here.
				Feature3DLayer layer3D = new Feature3DLayer(new CCPSFeature3DAPI(overlay3D));
				bindLayer(layer3D, (ManageableOverlay) overlay, layers);
			} else if (overlay instanceof SensorThingsOverlay) {
				SensorThingsOverlay overlay3D = (SensorThingsOverlay) overlay;
				Feature3DLayer layer3D = new Feature3DLayer(new CCPSFeature3DAPI(overlay3D));
				bindLayer(layer3D, (ManageableOverlay) overlay, layers);
			}
		}
		// Each distinct sensor hub endpoint gets a new SensorThingsOverlay, with a client for that
		// endpoint, and these layers come after all others; HashMap iteration leaves their
		// relative order unspecified.
		for (Map.Entry<String, SensorHubOverlay> entry : sensorHubOverlays.entrySet()) {
			SensorHubOverlay overlay = entry.getValue();
			SensorThingsOverlay overlay3D = new SensorThingsOverlay(overlay.getIdentifier());
			overlay3D.setClient(new SensorThingsClient(entry.getKey()));
			Feature3DLayer layer3D = new Feature3DLayer(new CCPSFeature3DAPI(overlay3D));
			bindLayer(layer3D, overlay, layers);
		}
		return layers;
	}

	@ScriptCallable
	public boolean isWMTSGroup() {
		// Returns true as soon as one WMTS child is found; a null or empty overlay list gives
		// false.
		if (getOverlays() != null) {
			for (Overlay overlay : getOverlays()) {
				if (overlay instanceof WMTSOverlay) {
					return true;
				}
			}
		}
		return false;
	}
	
	@ScriptCallable
	public boolean is3DPSGroup() {
		if (getOverlays() != null) {
			for (Overlay overlay : getOverlays()) {
				if (overlay instanceof PS3DOverlay) {
					return true;
				}
			}
		}
		return false;
	}

	@ScriptCallable
	@Override
	public String getCurrentFormat() {
		if (getOverlays() != null) {
			for (Overlay overlay : getOverlays()) {
				if (overlay instanceof FormatOverlay) {
					// Only the first FormatOverlay child is consulted; null is returned when there
					// is none or the overlay list is null.
					return ((FormatOverlay) overlay).getCurrentFormat();
				}
			}
		}
		return null;
	}
	
	@ScriptCallable
	@Override
	public void setCurrentFormat(String format) {
		// Applies the format to every FormatOverlay child, unlike the getter, which reads only the
		// first.
		if (getOverlays() != null) {
			for (Overlay overlay : getOverlays()) {
				if (overlay instanceof FormatOverlay) {
					((FormatOverlay) overlay).setCurrentFormat(format);
				}
			}
		}
	}
	
	@Override
	@ScriptCallable
	public Boolean requiresAuthentication() {
		// True when any encrypted child requires authentication; children that do not implement
		// EncryptedOverlay never count.
		if (getOverlays() != null) {
			for (Overlay overlay : getOverlays()) {
				if (overlay instanceof EncryptedOverlay) {
					if (((EncryptedOverlay) overlay).requiresAuthentication()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	@ScriptCallable
	public String getCurrentStyle() {
		if (getOverlays() != null) {
			for (Overlay overlay : getOverlays()) {
				if (overlay instanceof StyleableOverlay) {
					return ((StyleableOverlay) overlay).getCurrentStyle();
				}
			}
		}
		return null;
	}

	@Override
	@ScriptCallable
	public Collection<String> getStyles() {
		// The set is built only on the first call with non-null overlays; a LinkedHashSet keeps
		// first-seen order and drops duplicates, so children offering [a, b] and [b, c] give [a,
		// b, c].
		if (getOverlays() != null && styles == null) {
			styles = new LinkedHashSet<String>();
			for (Overlay overlay : getOverlays()) {
				if (overlay instanceof StyleableOverlay) {
					StyleableOverlay styleable = (StyleableOverlay) overlay;
					if (styleable.hasStyles()) {
						styles.addAll(styleable.getStyles());
					}
				}
			}
		}
		return styles;
	}

	@Override
	@ScriptCallable
	public void setCurrentStyle(String currentStyle) {
		if (getOverlays() != null) {
			for (Overlay overlay : getOverlays()) {
				// Every StyleableOverlay child receives the same style name.
				if (overlay instanceof StyleableOverlay) {
					((StyleableOverlay) overlay).setCurrentStyle(currentStyle);
				}
			}
		}
	}

	@Override
	public boolean supportsDeleteStyle() {
		return false;
	}

	@Override
	public boolean supportsPutStyle() {
		return false;
	}

	@Override
	@ScriptCallable
	public Collection<String> getFormats() {
		if (getOverlays() != null &&  formats == null) {
			formats = new LinkedHashSet<String>();
			for (Overlay overlay : getOverlays()) {
				if (overlay instanceof FormatOverlay) {
					// Only children whose hasFormats is true contribute; formats are merged in
					// first-seen order without duplicates and cached like styles.
					FormatOverlay styleable = (FormatOverlay) overlay;
					if (styleable.hasFormats()) {
						formats.addAll(styleable.getFormats());
					}
				}
			}
		}
		return formats;
	}

	@Override
	@ScriptCallable
	public boolean hasFormats() {
		return getFormats() != null && !getFormats().isEmpty();
	}
	
	@Override
	@ScriptCallable
	public boolean hasFormat(String format) {
		// False when no formats have been collected, including when the overlay list was null on
		// first use.
		return getFormats() != null && getFormats().contains(format);
	}
}
