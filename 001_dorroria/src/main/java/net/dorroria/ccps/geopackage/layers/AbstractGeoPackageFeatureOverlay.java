/*
 * Base for map overlays that draw a GeoPackage feature layer and remember what they last drew. It
 * keeps the last viewport and view size, so subclasses can skip reloading while viewportChanged is
 * false, and the last drawn feature list per layer key, which detectHit searches.
 * clearCachedFeatures nulls the stored viewport so that the next comparison reports a change.
 * deleteInvisible runs a ParallelMergeAlgorithm over a drawn list and a fresh query result,
 * supplying its ordering and equality tests. The identify queries return empty lists whenever the
 * overlay is not identifiable.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.ParallelMergeAlgorithm;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.generic.GenericFeatureOverlay;

public abstract class AbstractGeoPackageFeatureOverlay extends GenericFeatureOverlay {

    protected String layerName;
    protected MapViewport lastMapViewport;
    protected int lastWidth;
    protected int lastHeight;
    /**
     * Keyed by getFeaturesKey, which is the layer identifier unless a subclass overrides it; this
     * is a plain HashMap with no locking.
     */
    protected Map<Object, List<DisplayableFeature>> lastFeaturesMap = new HashMap<>();

    public AbstractGeoPackageFeatureOverlay(String identifier) {
        super(identifier);
    }

    @ScriptCallable
    public void clearCachedFeatures() {
        // Under the equals contract a non-null viewport never equals null, so viewportChanged
        // returns true on the next check.
        lastMapViewport = null;
    }

    /**
     * True only when features are cached for this layer, the overlay is identifiable, and the
     * four-argument locateFeatures finds at least one feature at the point; that overload is not
     * one of the overrides below, so the identifiable check is made here.
     */
    public boolean detectHit(PointD mapPointD, MapView mapView, AbstractGeoPackageFeatureLayer geoPackageLayer) {
        List<DisplayableFeature> lastFeatures = getLastFeatures(geoPackageLayer);
        if (lastFeatures != null && !lastFeatures.isEmpty()) {
            if (isIdentifiable()) {
                List<DisplayableFeature> tappedFeatures = locateFeatures(lastFeatures, mapPointD, mapView, true);
                if (tappedFeatures != null && tappedFeatures.size() > 0) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
        return false;
    }

    protected List<DisplayableFeature> getLastFeatures(AbstractGeoPackageFeatureLayer geoPackageLayer) {
        return lastFeaturesMap.get(getFeaturesKey(geoPackageLayer));
    }

    protected void setLastFeatures(AbstractGeoPackageFeatureLayer geoPackageLayer, List<DisplayableFeature> lastFeatures) {
        lastFeaturesMap.put(getFeaturesKey(geoPackageLayer), lastFeatures);
    }

    public Object getFeaturesKey(AbstractGeoPackageFeatureLayer geoPackageLayer) {
        return geoPackageLayer.getIdentifier();
    }

    /**
     * A resize with an unchanged viewport still counts as a change, because the stored width and
     * height are compared separately.
     */
    protected boolean viewportChanged(MapViewport mapViewport) {
        return !mapViewport.equals(lastMapViewport) ||
                lastWidth != mapViewport.getMapView().getWidth() ||
                lastHeight != mapViewport.getMapView().getHeight();
    }

    protected void updateViewPort(MapViewport mapViewport) {
        // Stores a separate MapViewportD filled through copy rather than keeping the caller's
        // object.
        lastMapViewport = new MapViewportD(mapViewport.getMapView());
        lastMapViewport.copy(mapViewport);
        lastWidth = mapViewport.getMapView().getWidth();
        lastHeight = mapViewport.getMapView().getHeight();

    }

    @ScriptCallable
    @Override
    public void setEnabled(Boolean enabled) {
        // Does nothing when the state is unchanged; otherwise each view overlay on the displayed
        // map that lists this layer's identifier among its sources drops its cached features.
        if (super.isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (MapPanel.getDisplayedMapPanel() != null) {
                for (Overlay overlay : MapPanel.getDisplayedMapPanel().getOverlays()) {
                    if (overlay instanceof GeoPackageViewOverlay) {
                        if (((GeoPackageViewOverlay) overlay).getSourceOverlays().containsKey(getGeoPackageLayer().getIdentifier())) {
                            ((GeoPackageViewOverlay) overlay).clearCachedFeatures();
                        }
                    }
                }
            }
        }
    }

    public abstract GeoPackageLayer getGeoPackageLayer();

    /**
     * In this base every layer counts as enabled.
     */
    protected boolean isEnabled(AbstractGeoPackageFeatureLayer geoPackageLayer) {
        return true;
    }

    /**
     * A single feature counts as enabled exactly when the whole overlay does.
     */
    public boolean isEnabled(GeoPackageFeature feature) {
        return isEnabled();
    }

    protected void deleteInvisible(List<DisplayableFeature> features, GeoPackageManager.AllFeatureInfo allInfo, boolean keepMatches) {
        // A null query result makes this a no-op.
        if (allInfo != null) {
            ParallelMergeAlgorithm<DisplayableFeature, GeoPackageManager.FeaturePointers> alg =
                    new ParallelMergeAlgorithm<DisplayableFeature, GeoPackageManager.FeaturePointers>(features, allInfo.getFeatures()) {
                        @Override
                        protected long fastCompare(DisplayableFeature t, GeoPackageManager.FeaturePointers v) {
                            if (t == null) {
                                if (v == null) {
                                    return 0L;
                                }
                                return 1L;
                            }
                            if (v == null) {
                                return -1L;
                            }
                            GeoPackageFeature g = (GeoPackageFeature) t;
                            return g.getRawId() - v.getFeature().getRawId();
                        }

                        @Override
                        protected boolean equal(DisplayableFeature t, GeoPackageManager.FeaturePointers v) {
                            // With keepMatches false no pair ever counts as equal, whatever the
                            // ids.
                            if (!keepMatches) {
                                return false;
                            }

                            // A pair is equal only when raw id, geometry id and the style rules
                            // all match; rules are compared by count and membership, so rules 3
                            // and 5 match applied styles 5 and 3, but rules 3 and 5 do not match
                            // applied styles 3 and 3.
                            GeoPackageFeature g = (GeoPackageFeature) t;
                            if (g.getRawId() == null) {
                                if (v.getFeature().getRawId() != null) {
                                    return false;
                                }
                            } else if (!g.getRawId().equals(v.getFeature().getRawId())) {
                                return false;
                            }

                            if (g.getGeometryId() == null) {
                                if (v.getGeometryId() != null) {
                                    return false;
                                }
                            } else if (!g.getGeometryId().equals(v.getGeometryId())) {
                                return false;
                            }

                            if (v.getStyleRuleIds().size() != g.getAppliedStyleIds().size()) {
                                return false;
                            }
                            for (GeoPackageManager.FlaggedLong styleRuleId : v.getStyleRuleIds()) {
                                if (!g.getAppliedStyleIds().contains(styleRuleId.ruleId)) {
                                    return false;
                                }
                            }

                            return true;
                        }
                    };
            alg.execute();
        }
    }

    @Override
    public List<DisplayableFeature> locateFeatures(float x, float y) {
        // Identify queries give a fresh empty list instead of delegating while the overlay is not
        // identifiable.
        if (!isIdentifiable()) {
            return new LinkedList<>();
        }

        return super.locateFeatures(x, y);
    }

    @Override
    public List<DisplayableFeature> locateFeatures(PointD mapPointD, MapView mapView) {
        if (!isIdentifiable()) {
            return new LinkedList<>();
        }

        return super.locateFeatures(mapPointD, mapView);
    }
}
