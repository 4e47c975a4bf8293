/*
 * Shows SensorThings Things as map features, fetched through a SensorThingsClient for the visible
 * area. setClient must come first: it stores the client and loads the service definition, and
 * fetchFeatures only requests data when that definition lists Things. A refetch converts the
 * viewport to an EPSG:4326 geometry, asks the client for Things, completes those without a
 * location on a private thread pool and replaces the cached set. The stored viewport and map size
 * let an unchanged view return the cache, while the 3D path fetches without using it.
 */
package net.dorroria.ccps.ogc.sensorthings.overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature3DOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.ogc.sensorthings.Thing;
import net.dorroria.ccps.ogc.sensorthings.manager.SensorThingsClient;
import net.dorroria.ccps.ogc.sensorthings.manager.SensorThingsException;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.renderer.scene.Viewport;
import net.dorroria.map3d.resources.Cancellable;

public class SensorThingsOverlay extends FeaturesOverlay<DisplayableFeature> implements Feature3DOverlay {
    private static final Logger LOG = LoggerFactory.getLogger();
    private SensorThingsClient client;
    private Map<String, String> definition;
    /**
     * Result of the last refetch, replaced on each one, so a failed or cancelled fetch leaves it
     * empty rather than keeping older features.
     */
    private Collection<DisplayableFeature> cachedFeatures = new HashSet<>();
    int lastWidth = -1;
    int lastHeight = -1;
    private MapViewport lastMapViewport;
    private CCPSThreadPoolExecutor threadPool;
    public Cancellable cancel3D;

    public SensorThingsOverlay(String identifier) {
        super(identifier);
        initThreadPool();
    }

    private void initThreadPool() {
        // One pool per overlay, named by its identifier; the unbounded queue holds location
        // lookups waiting for a free thread.
        threadPool = new CCPSThreadPoolExecutor(getIdentifier(), 50, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    @Override
    @ScriptCallable
    public String getLayerName() {
        return getIdentifier();
    }

    @Override
    public Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean shouldClip,
            boolean needAllFeatures, List<Overlay> visibleDataOverlays) {
        final long startTime = System.currentTimeMillis();
        // A request is made only when Things are advertised, clipping is asked for and the view or
        // map size differs from the last refetch; every other case returns the cache as it stands.
        if (definition != null && definition.containsKey("Things") && shouldClip && viewportChanged(mapViewport)) {
            // Returning here leaves the cache and stored viewport untouched, so the next call
            // still sees the view as changed.
            if (CancelledOp.isCancelled()) {
                System.out.println("Cancelling Request");
                return null;
            } else {
                List<String> layerNames = new ArrayList<>();

                Geometry filter = Converter.convert(mapViewport.getNativeEnvelope(), SRS.EPSG4326);

                Collection<GeoPackageFeature> newFeatures = getFeatures(filter);

                cachedFeatures.clear();
                if (newFeatures != null) {
                    cachedFeatures.addAll(newFeatures);
                }

                // The viewport is recorded even when the fetch failed, so the same view is not
                // requested again until it changes.
                updateViewPort(mapViewport);

                System.out.println("Retrieve Features : " + (System.currentTimeMillis() - startTime));

            }
        } else {
            if (needAllFeatures) {
                return cachedFeatures;
            }
        }
        return cachedFeatures;
    }

    /**
     * Returns Things inside the filter as features, or null when the request fails, a task fails
     * or times out, or the operation is cancelled; anything already collected is then dropped.
     */
    private Collection<GeoPackageFeature> getFeatures(Geometry filter) {
        List<Future<Thing>> futures = new ArrayList<>();
        try {
            Map<Integer, Thing> things = client.getThings(1000, "Locations", filter);

            Collection<GeoPackageFeature> newFeatures = new HashSet<>();
            if (CancelledOp.isCancelled()) {
                return null;
            }
            for (Map.Entry<Integer, Thing> entry : things.entrySet()) {
                Thing thing = entry.getValue();
                thing.setStyle(GeoPackageManager.DEFAULT_STYLE);

                // Things without a location are completed on the thread pool
                if (thing.getLatestLocation() == null) {
                    // ThingCallable fills the latest location and data streams; Things that
                    // already have a location are used as they are, with no data streams fetched
                    // here.
                    futures.add(threadPool.submit(new ThingCallable(thing, client)));
                } else {
                    newFeatures.add(thing);
                }
                if (CancelledOp.isCancelled()) {
                    return null;
                }
            }
            // Futures are awaited one after another with 160 seconds each, so the total wait grows
            // with the number of Things lacking a location.
            for (Future<Thing> thread : futures) {
                Thing result = thread.get(160, TimeUnit.SECONDS);
                if (result != null) {
                    newFeatures.add(result);
                }
            }
            return newFeatures;

        } catch (SensorThingsException | InterruptedException | ExecutionException | TimeoutException e) {
            LOG.error(SensorThingsOverlay.class, "Unable to retrieve sensor things features.", e);
            return null;
        }
    }

    /**
     * The first call always reports a change, because lastMapViewport starts null and equals(null)
     * is false by the equals contract; afterwards a different viewport or map view width or height
     * counts.
     */
    protected boolean viewportChanged(MapViewport mapViewport) {
        return !mapViewport.equals(lastMapViewport) || lastWidth != mapViewport.getMapView().getWidth()
                || lastHeight != mapViewport.getMapView().getHeight();
    }

    protected void updateViewPort(MapViewport mapViewport) {
        // A new MapViewportD for the same map view receives a copy of the given viewport, instead
        // of keeping a reference to the caller's object.
        lastMapViewport = new MapViewportD(mapViewport.getMapView());
        lastMapViewport.copy(mapViewport);
        lastWidth = mapViewport.getMapView().getWidth();
        lastHeight = mapViewport.getMapView().getHeight();
    }

    private void populateDefinition() throws SensorThingsException {
        // The definition is loaded once, so a later client change keeps the old one, while a
        // failed load leaves it null and the next setClient tries again.
        if (definition == null) {
            definition = client.getServiceDefinition();
        }
    }


    @Override
    public boolean clipFeaturesAtMapBounds() {
        return false;
    }

    @Override
    public boolean checkViewEnvelopeIntersect() {
        return false;
    }


    @Override
    @ScriptCallable
    public Image getIcon() {
        return new Image(new Resource("sensor_observation.png"));
    }

    @Override
    public Collection<SRS> getSupportedSrsList() {
        return SRS.srsMap.values();
    }


    public SensorThingsClient getClient() {
        return client;
    }

    /**
     * Must precede fetch3DFeatures, whose getFeatures call uses the client directly; if the
     * definition cannot be loaded the error is only logged and fetchFeatures keeps serving the
     * empty cache.
     */
    public void setClient(SensorThingsClient client) {
        this.client = client;
        try {
            populateDefinition();
        } catch (SensorThingsException e) {
            LOG.error(SensorThingsOverlay.class, "Unable to populate service definition.", e);
        }
    }


    @Override
    public List<DisplayableFeature> fetch3DFeatures(Rectangle bbox, Viewport viewport) {
        List<DisplayableFeature> features3D = new ArrayList<>();
        // Fetches from the service on every call, without the viewport check or the 2D cache; no
        // cancellable, a cancelled one or a failed fetch gives an empty list.
        if (cancel3D != null && !cancel3D.isCancelled()) {
            Collection<GeoPackageFeature> features = getFeatures(getViewEnvelope(bbox));
            if (features != null) {
                features3D.addAll(features);
            }
        }
        return features3D;
    }

    @Override
    public boolean supports3D() {
        return true;
    }

    @Override
    public Cancellable getCancellable() {
        return cancel3D;
    }

    @Override
    public void setCancellable(Cancellable cancellable) {
        cancel3D = cancellable;
    }

    @Override
    public String getLayerIdentifier() {
        return getIdentifier();
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        return "sensor_things_overlay";
    }

}
