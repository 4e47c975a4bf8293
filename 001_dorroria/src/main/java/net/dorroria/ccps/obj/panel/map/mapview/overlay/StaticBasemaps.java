/*
 * Builds ready-made basemap overlays for scripts without fetching any server capabilities
 * document. Each ScriptCallable factory fills in a capabilities object by hand and wraps it in a
 * WMTSOverlay or WMSOverlay. For tiled maps, a create...Capabilities helper registers one
 * hardcoded tile matrix set under that set's identifier, and three of these helpers also set
 * bounds. A matching layer builder then supplies URL templates and links to the set by the same
 * name the helper requested. For WMS maps, the capabilities hold fixed endpoints, a protocol
 * version and layers made by a shared per-layer helper.
 */
package net.dorroria.ccps.obj.panel.map.mapview.overlay;

import java.util.Arrays;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Holds no state: each factory call builds a new capabilities object and new layers, so one call's
 * results are never reused by another.
 */
public class StaticBasemaps implements CCPSLoadable {

    @ScriptCallable
    public static BasemapOverlay getBingSatellite() {
        // The capabilities already contain the SimpleMercator tile matrix set when the layer that
        // links to it by name is added, and the overlay is built only after both are in place.
        WMTSCapabilities caps = createSimpleMercatorWMTSCapabilities("BING_SATELLITE");
        caps.getLayers().add(getBingSatelliteLayer());
        return new WMTSOverlay(caps);
    }

    @ScriptCallable
    public static BasemapOverlay getBingRoads() {
        WMTSCapabilities caps = createSimpleMercatorWMTSCapabilities("BING_ROADS");
        caps.getLayers().add(getBingRoadsLayer());
        return new WMTSOverlay(caps);
    }

    @ScriptCallable
    public static BasemapOverlay getBingHybrid() {
        WMTSCapabilities caps = createSimpleMercatorWMTSCapabilities("BING_HYBRID");
        caps.getLayers().add(getBingHybridLayer());
        return new WMTSOverlay(caps);
    }

    @ScriptCallable
    public static BasemapOverlay getOpenStreetMap() {
        // Uses the same SimpleMercator capabilities as the three factories above it, so all four
        // share one tiling scheme and differ only in their layer's templates and identifier.
        WMTSCapabilities caps = createSimpleMercatorWMTSCapabilities("OSM");
        caps.getLayers().add(getOpenStreetMapLayer());
        return new WMTSOverlay(caps);
    }

    @ScriptCallable
    public static BasemapOverlay getOpenStreetMapWorldMercator() {
        // Unlike the SimpleMercator factories, this overlay gets explicit bounds, taken from the
        // EPSG:3395 projection info inside its capabilities helper.
        WMTSCapabilities caps = createWorldMercatorWMTSCapabilities("OSMWorld");
        caps.getLayers().add(getWorldMercatorMapLayer());
        return new WMTSOverlay(caps);
    }

    @ScriptCallable
    public static BasemapOverlay getOpenStreetMapWGS84() {
        // The capabilities title, the layer identifier and the matrix set name must be kept in
        // step when this pairing is edited; here they are OSMWGS84, OSMWGS84 and WGS84.
        WMTSCapabilities caps = createWGS84WMTSCapabilities("OSMWGS84");
        caps.getLayers().add(getWGS84MapLayer());
        return new WMTSOverlay(caps);
    }

    @ScriptCallable
    public static BasemapOverlay getNSGMercator() {
        WMTSCapabilities caps = createNSGMercatorWMTSCapabilities("NSGMercator");
        caps.getLayers().add(getNSGMercatorMapLayer());
        return new WMTSOverlay(caps);
    }

    /**
     * Registers the set under its own getIdentifier() value as the map key and leaves the bounds
     * unset, since it is the only helper here that never calls setBounds.
     */
    private static WMTSCapabilities createSimpleMercatorWMTSCapabilities(String title) {
        WMTSCapabilities result = new WMTSCapabilities(title);
        TileMatrixSet tileMatrixSet = TileMatrixSet.getHardcodedTileMatrixSet("SimpleMercator");
        result.getTileMatrixSets().put(tileMatrixSet.getIdentifier(), tileMatrixSet);
        return result;
    }

    private static WMTSCapabilities createWorldMercatorWMTSCapabilities(String title) {
        WMTSCapabilities result = new WMTSCapabilities(title);
        TileMatrixSet tileMatrixSet = TileMatrixSet.getHardcodedTileMatrixSet("WorldMercator");
        result.getTileMatrixSets().put(tileMatrixSet.getIdentifier(), tileMatrixSet);
        // The bounds come from whatever the SRS registry reports for EPSG:3395, so changing that
        // projection's definition changes this overlay's extent too.
        result.setBounds(SRS.valueOf("EPSG:3395").getProjectionInfo().getBounds());
        return result;
    }

    private static WMTSCapabilities createWGS84WMTSCapabilities(String title) {
        WMTSCapabilities result = new WMTSCapabilities(title);
        TileMatrixSet tileMatrixSet = TileMatrixSet.getHardcodedTileMatrixSet("WGS84");
        result.getTileMatrixSets().put(tileMatrixSet.getIdentifier(), tileMatrixSet);
        // Unlike the two Mercator helpers, which ask the SRS registry for bounds, this one builds
        // the envelope directly from literal corner values in EPSG:4326.
        result.setBounds(new Envelope(SRS.EPSG4326, -180, -180, 180, 180));
        return result;
    }

    private static WMTSCapabilities createNSGMercatorWMTSCapabilities(String title) {
        WMTSCapabilities result = new WMTSCapabilities(title);
        TileMatrixSet tileMatrixSet = TileMatrixSet.getHardcodedTileMatrixSet("NGAScaledMercator");
        result.getTileMatrixSets().put(tileMatrixSet.getIdentifier(), tileMatrixSet);
        // Bounds are looked up from the projection info for the code EPSG:3859, exactly as written
        // here.
        result.setBounds(SRS.valueOf("EPSG:3859").getProjectionInfo().getBounds());
        return result;
    }
    /**
     * Adds four templates for one layer that differ only in host number, t0 through t3. The first
     * goes in through setGetTileTemplate and the other three through addGetTileTemplate, all under
     * the PNG content type, and each keeps the {QuadTreeId} placeholder rather than column and row
     * placeholders.
     */
    private static WMTSLayer getBingSatelliteLayer() {
        WMTSLayer layer = new WMTSLayer();
        layer.setGetTileTemplate(MimeType.png.getContentType(), "http://ecn.dynamic.t0.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z");
        layer.addGetTileTemplate(MimeType.png.getContentType(), "http://ecn.dynamic.t1.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z");
        layer.addGetTileTemplate(MimeType.png.getContentType(), "http://ecn.dynamic.t2.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z");
        layer.addGetTileTemplate(MimeType.png.getContentType(), "http://ecn.dynamic.t3.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z");
        layer.setIdentifier("BING_SATELLITE");
        // This link string must name the same set that createSimpleMercatorWMTSCapabilities
        // requested, because the layer refers to its tiling only by this name.
        layer.getTileMatrixSetLinks().add("SimpleMercator");
        return layer;
    }

    /**
     * Follows the same four-host pattern as the satellite layer, but uses a different path and
     * query: a literal r before {QuadTreeId}, plus label, style and shading parameters.
     */
    private static WMTSLayer getBingRoadsLayer() {
        WMTSLayer layer = new WMTSLayer();
        layer.setGetTileTemplate(MimeType.png.getContentType(), "http://ecn.t0.tiles.virtualearth.net/tiles/r{QuadTreeId}?g=861&mkt=en-ca&lbl=l1&stl=h&shading=hill&n=z");
        layer.addGetTileTemplate(MimeType.png.getContentType(), "http://ecn.t1.tiles.virtualearth.net/tiles/r{QuadTreeId}?g=861&mkt=en-ca&lbl=l1&stl=h&shading=hill&n=z");
        layer.addGetTileTemplate(MimeType.png.getContentType(), "http://ecn.t2.tiles.virtualearth.net/tiles/r{QuadTreeId}?g=861&mkt=en-ca&lbl=l1&stl=h&shading=hill&n=z");
        layer.addGetTileTemplate(MimeType.png.getContentType(), "http://ecn.t3.tiles.virtualearth.net/tiles/r{QuadTreeId}?g=861&mkt=en-ca&lbl=l1&stl=h&shading=hill&n=z");
        layer.setIdentifier("BING_ROADS");
        layer.getTileMatrixSetLinks().add("SimpleMercator");
        return layer;
    }

    /**
     * Identical to the satellite layer except that its it parameter is A,G,L instead of A.
     */
    private static WMTSLayer getBingHybridLayer() {
        WMTSLayer layer = new WMTSLayer();
        layer.setGetTileTemplate(MimeType.png.getContentType(), "http://ecn.dynamic.t0.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A,G,L&n=z");
        layer.addGetTileTemplate(MimeType.png.getContentType(), "http://ecn.dynamic.t1.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A,G,L&n=z");
        layer.addGetTileTemplate(MimeType.png.getContentType(), "http://ecn.dynamic.t2.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A,G,L&n=z");
        layer.addGetTileTemplate(MimeType.png.getContentType(), "http://ecn.dynamic.t3.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A,G,L&n=z");
        layer.setIdentifier("BING_HYBRID");
        layer.getTileMatrixSetLinks().add("SimpleMercator");
        return layer;
    }

    private static WMTSLayer getOpenStreetMapLayer() {
        WMTSLayer layer = new WMTSLayer();
        // Has just one template, using {TileMatrix}, {TileCol} and {TileRow} placeholders rather
        // than a quad key, so every tile request goes to the same host.
        layer.setGetTileTemplate(MimeType.png.getContentType(), "http://tiles.example/tiles/openstreetmap3857/{TileMatrix}/{TileCol}/{TileRow}.png");
        layer.setIdentifier("OSM");
        layer.getTileMatrixSetLinks().add("SimpleMercator");
        return layer;
    }

    private static WMTSLayer getWorldMercatorMapLayer() {
        WMTSLayer layer = new WMTSLayer();
        // Same template shape as the SimpleMercator layer above, but the path segment ends in 3395
        // to match the WorldMercator matrix set this layer links to.
        layer.setGetTileTemplate(MimeType.png.getContentType(), "http://tiles.example/tiles/openstreetmap3395/{TileMatrix}/{TileCol}/{TileRow}.png");
        layer.setIdentifier("OSMWorld");
        layer.getTileMatrixSetLinks().add("WorldMercator");
        return layer;
    }

    private static WMTSLayer getWGS84MapLayer() {
        WMTSLayer layer = new WMTSLayer();
        layer.setGetTileTemplate(MimeType.png.getContentType(), "http://tiles.example/tiles/openstreetmap4326/{TileMatrix}/{TileCol}/{TileRow}.png");
        layer.setIdentifier("OSMWGS84");
        layer.getTileMatrixSetLinks().add("WGS84");
        return layer;
    }

    private static WMTSLayer getNSGMercatorMapLayer() {
        WMTSLayer layer = new WMTSLayer();
        // The only tiled layer here that registers a JPEG content type and an https template, and
        // it links to the NGAScaledMercator set rather than a set named after itself.
        layer.setGetTileTemplate(MimeType.jpeg.getContentType(), "https://data.mgcp.ws/tiles/naturalvueNGAScaledMercatorshort/{TileMatrix}/{TileCol}/{TileRow}.jpg");
        layer.setIdentifier("NSGMercator");
        layer.getTileMatrixSetLinks().add("NGAScaledMercator");
        return layer;
    }

    @ScriptCallable
    public static BasemapOverlay getMagellanDcw() {

        // The capabilities URL holds the same identifier string given to the constructor, not an
        // address, while GetMap and GetFeatureInfo share one endpoint.
        WMSCapabilities caps = new WMSCapabilities("MAGELLAN_DCW");
        caps.setCapabilitiesUrl("MAGELLAN_DCW");
        caps.setGetMapUrl("http://mapserver.example/mapmanconnector/dcw");
        caps.setGetFeatureInfoUrl("http://mapserver.example/mapmanconnector/dcw");
        caps.setVersion("1.3.0");
        caps.setTitle("Magellan DCW");
        caps.setServerAbstract("Magellan DCW Map Manager Connector");
        // Adds thirty layers, all built by the same helper, and they enter the list in the order
        // written here, which is the only thing distinguishing them apart from their names.
        caps.getLayers().add(createMagellanDcwLayer("3185.73"));
        caps.getLayers().add(createMagellanDcwLayer("3185.100060"));
        caps.getLayers().add(createMagellanDcwLayer("3185.58"));
        caps.getLayers().add(createMagellanDcwLayer("3185.100080"));
        caps.getLayers().add(createMagellanDcwLayer("3185.96"));
        caps.getLayers().add(createMagellanDcwLayer("3185.97"));
        caps.getLayers().add(createMagellanDcwLayer("3185.64"));
        caps.getLayers().add(createMagellanDcwLayer("3185.36"));
        caps.getLayers().add(createMagellanDcwLayer("3185.50"));
        caps.getLayers().add(createMagellanDcwLayer("3185.52"));
        caps.getLayers().add(createMagellanDcwLayer("3185.56"));
        caps.getLayers().add(createMagellanDcwLayer("3185.54"));
        caps.getLayers().add(createMagellanDcwLayer("3185.72"));
        caps.getLayers().add(createMagellanDcwLayer("3185.55"));
        caps.getLayers().add(createMagellanDcwLayer("3185.69"));
        caps.getLayers().add(createMagellanDcwLayer("3185.68"));
        caps.getLayers().add(createMagellanDcwLayer("3185.78"));
        caps.getLayers().add(createMagellanDcwLayer("3185.65"));
        caps.getLayers().add(createMagellanDcwLayer("3185.66"));
        caps.getLayers().add(createMagellanDcwLayer("3185.70"));
        caps.getLayers().add(createMagellanDcwLayer("3185.61"));
        caps.getLayers().add(createMagellanDcwLayer("3185.60"));
        caps.getLayers().add(createMagellanDcwLayer("3185.100061"));
        caps.getLayers().add(createMagellanDcwLayer("3185.63"));
        caps.getLayers().add(createMagellanDcwLayer("3185.62"));
        caps.getLayers().add(createMagellanDcwLayer("3185.79"));
        caps.getLayers().add(createMagellanDcwLayer("3185.75"));
        caps.getLayers().add(createMagellanDcwLayer("3185.51"));
        caps.getLayers().add(createMagellanDcwLayer("3185.71"));
        caps.getLayers().add(createMagellanDcwLayer("3185.49"));
        return new WMSOverlay(caps);
    }

    /**
     * Uses the one name string as name, title and description. The layer is marked neither
     * queryable nor live, has a single style called default, and adds only EPSG:4326 as a
     * supported CRS.
     */
    private static WMSLayer createMagellanDcwLayer(String name) {
        WMSLayer layer = new WMSLayer();
        layer.setName(name);
        layer.setQueryable(false);
        layer.setLive(false);
        layer.setTitle(name);
        layer.setDescription(name);
        layer.setStyles(Arrays.asList("default"));
        layer.addSupportedCrs(SRS.EPSG4326);
        return layer;
    }

    @ScriptCallable
    public static BasemapOverlay getGeogratisCbmt() {

        // Follows the same construction pattern as the overlay above, but has one layer, protocol
        // version 1.1.0 instead of 1.3.0, and GetMap and GetFeatureInfo URLs that end in a
        // question mark.
        WMSCapabilities caps = new WMSCapabilities("GEOGRATIS_CBMT");
        caps.setCapabilitiesUrl("GEOGRATIS_CBMT");
        caps.setGetMapUrl("http://geogratis.gc.ca/maps/CBMT?");
        caps.setGetFeatureInfoUrl("http://geogratis.gc.ca/maps/CBMT?");
        caps.setVersion("1.1.0");
        caps.setTitle("Canada Base Map - Transportation Service");
        caps.setServerAbstract("Canada Base Map - Transportation Service");
        caps.getLayers().add(createGeogratisLayer("CBMT"));
        return new WMSOverlay(caps);
    }

    /**
     * Matches createMagellanDcwLayer field for field, except that the only supported CRS added is
     * EPSG42101 instead of EPSG4326.
     */
    private static WMSLayer createGeogratisLayer(String name) {
        WMSLayer layer = new WMSLayer();
        layer.setName(name);
        layer.setQueryable(false);
        layer.setLive(false);
        layer.setTitle(name);
        layer.setDescription(name);
        layer.setStyles(Arrays.asList("default"));
        layer.addSupportedCrs(SRS.EPSG42101);
        return layer;
    }
}
