/*
 * Combines several basemap overlays into one by passing drawing and 3D layer requests to each
 * inner overlay in list order. The supported spatial reference systems are those common to all
 * inner overlays, with the configured default moved to the front when it is among them.
 * isEqualToOverlay checks whether a candidate overlay is already covered by the composite,
 * comparing endpoints normalised by sanitizeEndpoint and then layer names. The inner list is set
 * only in the constructor; afterwards only the default SRS can change.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.context.layers.Layer;
import net.dorroria.map3d.context.layers.TiledMapLayer;

public class CompositeBasemapOverlay extends BasemapOverlay {

    /**
     * Order matters: drawing, 3D layers and the SRS ordering follow it, and getBounds reads only
     * the first entry.
     */
    private List<BasemapOverlay> innerOverlays = new LinkedList<>();
    /**
     * When non-null and supported by every inner overlay, this SRS is listed first by
     * getSupportedSrsList; null leaves the intersection order unchanged.
     */
    private SRS defaultSrs;

    /**
     * A null collection yields an empty composite; entries are copied in iteration order and
     * duplicates are kept.
     */
    public CompositeBasemapOverlay(final Collection<BasemapOverlay> overlays) {
        if (overlays != null) {
            innerOverlays.addAll(overlays);
        }
    }

    public void setDefaultSrs(SRS srs) {
        defaultSrs = srs;
    }

    /**
     * Forwards the same arguments to each inner overlay in turn; only the last overlay's status is
     * returned, and null when the list is empty.
     */
    @Override
    public RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapView, long when, DeferredFeatureResponse deferred, boolean synchronous) {
        RenderStatus ret = null;
        for (BasemapOverlay innerOverlay: innerOverlays) {
            ret = innerOverlay.drawCacheable(canvas, mapView, when, deferred, synchronous);
        }
        return ret;
    }

    @Override
    public RenderStatus drawUncacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferred) {
        RenderStatus ret = null;
        for (BasemapOverlay innerOverlay: innerOverlays) {
            ret = innerOverlay.drawUncacheable(canvas, mapViewInvalidator, when, deferred);
        }
        return ret;
    }

    /**
     * Bounds come from the first inner overlay alone; the extents of the others are not merged in.
     */
    @Override
    public Envelope getBounds() {
        return innerOverlays.get(0).getBounds();
    }

    @Override
    public boolean enableLayerWithId(String basemapId) {
        return false;
    }

    /**
     * Starts from the first overlay's list and narrows it with retainAll, so the result keeps the
     * first overlay's order. Example: first [A, B, C], second [C, A], default C gives the set {A,
     * C}, then the list [C, A]. An empty composite returns an empty list.
     */
    @Override
    @ScriptCallable
    public List<SRS> getSupportedSrsList() {
        final Set<SRS> srsList = new LinkedHashSet<>();
        boolean first = true;
        for (BasemapOverlay innerOverlay: innerOverlays) {
            if (first) {
                srsList.addAll(innerOverlay.getSupportedSrsList());
                first = false;
            } else {
                srsList.retainAll(innerOverlay.getSupportedSrsList());
            }
        }
        List<SRS> ret = new LinkedList<>();
        if (defaultSrs != null) {
            // remove both tests membership and takes the default out of the set, so it is not
            // listed twice after addAll.
            if (srsList.remove(defaultSrs)) {
                ret.add(defaultSrs);
            }
        }
        ret.addAll(srsList);
        return ret;
    }

    /**
     * Returns true only when the candidate's content is already represented: with one inner
     * overlay the two must share a class and match as WMTS or WMS, and with several the candidate
     * must be WMS and covered by inner WMS overlays.
     */
    @ScriptCallable
    public boolean isEqualToOverlay(ManageableOverlay overlay) {
        if (innerOverlays.isEmpty()) {
            return false;
        } else if (innerOverlays.size() == 1) {
            final BasemapOverlay innerOverlay = innerOverlays.get(0);
            // The class check makes the casts below succeed, since the candidate has exactly the
            // inner overlay's class.
            if (!innerOverlay.getClass().equals(overlay.getClass())) {
                return false;
            }
            if (innerOverlay instanceof WMTSOverlay) {
                return wmtsOverlaysEqual((WMTSOverlay)innerOverlay, (WMTSOverlay) overlay);
            }
            if (innerOverlay instanceof WMSOverlay) {
                return wmsOverlaysEqual((WMSOverlay)innerOverlay, (WMSOverlay) overlay);
            }
        } else {
            // With several inner overlays, every one of them must be WMS on the candidate's
            // sanitised endpoint; any other inner overlay rejects the match at once.
            if (overlay instanceof WMSOverlay) {
                final String wmsEndpoint = sanitizeEndpoint(((WMSOverlay)overlay).getServiceEndpoint());
                final Set<String> layerNames = new HashSet<>();
                for (BasemapOverlay innerOverlay: innerOverlays) {
                    if (innerOverlay instanceof WMSOverlay) {
                        final String innerWmsEndpoint = sanitizeEndpoint(innerOverlay.getServiceEndpoint());
                        if (!innerWmsEndpoint.equals(wmsEndpoint)) {
                            return false;
                        } else {
                            layerNames.addAll(((WMSOverlay)innerOverlay).getLayerNames());
                        }
                    } else {
                        return false;
                    }
                }
                // The candidate's layers must be a subset of the union of inner layers. Example:
                // inner layers {roads} and {rivers}, candidate {roads, rivers} gives true, while
                // {roads, towns} gives false.
                for (String layer: ((WMSOverlay)overlay).getLayerNames()) {
                    if (!layerNames.contains(layer)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        // Reached when the single inner overlay is neither WMTS nor WMS.
        return false;
    }

    /**
     * Equal endpoints are enough on their own; otherwise layer names decide, with BING_AERIAL
     * counted as BING_SATELLITE, so layers BING_AERIAL and BING_SATELLITE match even when the
     * endpoints differ.
     */
    private boolean wmtsOverlaysEqual(final WMTSOverlay wmts1, final WMTSOverlay wmts2) {
        String endpoint1 = sanitizeEndpoint(wmts1.getServiceEndpoint());
        String endpoint2 = sanitizeEndpoint(wmts2.getServiceEndpoint());
        if (endpoint1.equals(endpoint2)) {
            return true;
        }
        String layer1 = wmts1.getLayerName();
        String layer2 = wmts2.getLayerName();
        if (layer1.equals("BING_AERIAL")) {
            layer1 = "BING_SATELLITE";
        }
        if (layer2.equals("BING_AERIAL")) {
            layer2 = "BING_SATELLITE";
        }
        if (layer1.equals(layer2)) {
            return true;
        }
        return false;
    }

    /**
     * Equal endpoints match at once; otherwise every layer of wms2 must be one of wms1's layers.
     * So {a, b} against {a} gives true, but {a} against {a, b} gives false.
     */
    private boolean wmsOverlaysEqual(final WMSOverlay wms1, final WMSOverlay wms2) {
        final String endpoint1 = sanitizeEndpoint(wms1.getServiceEndpoint());
        final String endpoint2 = sanitizeEndpoint(wms2.getServiceEndpoint());
        if (endpoint1.equals(endpoint2)) {
            return true;
        }
        Set<String> layers = new HashSet<>();
        layers.addAll(wms1.getLayerNames());
        for (String layer: wms2.getLayerNames()) {
            if (! layers.contains(layer)) {
                return false;
            }
        }
        return true;
    }

    private String sanitizeEndpoint(String endpoint) {
        if (endpoint.contains("?")) {
            endpoint = endpoint.substring(0, endpoint.indexOf('?'));
        }
        if (endpoint.startsWith("http://tiles-a.example/1.0.0/") || endpoint.startsWith("http://tiles-b.example/1.0.0/")) {
            endpoint = "OSM";
        } else if (endpoint.startsWith("http://basemap.example")) {
            endpoint = "MAGELLAN_DCW";
        }
        return endpoint;
    }

    /**
     * Gathers layers only from inner overlays that report 3D support, in list order, skipping any
     * that return null; the result is never null.
     */
    @Override
    public List<Layer> get3DMapLayers(ImageTileProvider provider, TiledMapLayer mapLayer, boolean forceEnable) {
        List<Layer> layers = new ArrayList<>();
        for (final BasemapOverlay innerOverlay: innerOverlays) {
            if (innerOverlay.supports3D()) {
                List<Layer> baseMapLayers = innerOverlay.get3DMapLayers(provider, mapLayer, forceEnable);
                if (baseMapLayers != null) {
                    layers.addAll(baseMapLayers);
                }
            }
        }
        return layers;
    }

    /**
     * A fixed identifier rather than a URL, so a composite is not treated as a real service
     * endpoint.
     */
    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        return "composite_basemap_overlay";
    }

}
