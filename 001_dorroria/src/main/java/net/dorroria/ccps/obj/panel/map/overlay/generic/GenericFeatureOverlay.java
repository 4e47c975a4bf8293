/*
 * Keeps an in-memory, insertion-ordered set of features that scripts add, remove and reorder,
 * rather than loading them from a service. Most script-facing changes call invalidateOverlay
 * afterwards; moveFeatureToTop and clearAllFeatures do not. fetchFeatures ignores the viewport and
 * its other arguments and returns a snapshot of every feature. A function id set with
 * setFeatureSelectedFunction is stamped onto each FunctionSelectFeature as it is added.
 */
package net.dorroria.ccps.obj.panel.map.overlay.generic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;

public class GenericFeatureOverlay extends FeaturesOverlay<DisplayableFeature> {

    /**
     * As a LinkedHashSet it ignores duplicates and keeps insertion order; copying it needs a lock
     * on the set itself, which fetchFeatures and setFeatures take.
     */
    private Set<DisplayableFeature> features = Collections.synchronizedSet(new LinkedHashSet<DisplayableFeature>());
    private String featuredSelectedFunctionId;
    private Image icon;

    public GenericFeatureOverlay(String identifier) {
        super(identifier);
    }

    public Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, List<Overlay> overlays) {
        List<DisplayableFeature> list;

        synchronized (features) {
            // Gives null rather than an empty list when there are no features; the copy is taken
            // under the lock so it is consistent.
            list = features.size() > 0 ? new ArrayList<DisplayableFeature>(features) : null;
        }
        return list;
    }

    public boolean clipFeaturesAtMapBounds() {
        return false;
    }

    @ScriptCallable
    public void moveFeatureToTop(DisplayableFeature displayableFeature) {
        // Only a feature already present moves; removing and re-adding it puts it last in
        // iteration order.
        boolean removed = features.remove(displayableFeature);
        if (removed) {
            features.add(displayableFeature);
        }
    }

    @ScriptCallable
    public void addFeature(DisplayableFeature displayableFeature) {
        addFeatures(Arrays.asList(displayableFeature));
    }

    @ScriptCallable
    public void addFeatures(List<DisplayableFeature> displayableFeatures) {
        if (displayableFeatures != null) {
            // The function id reaches only features added after it is set; features already in the
            // set keep their previous setting.
            if (featuredSelectedFunctionId != null) {
                for (DisplayableFeature displayableFeature : displayableFeatures) {
                    if (displayableFeature instanceof FunctionSelectFeature) {
                        ((FunctionSelectFeature) displayableFeature).setFeatureSelectedFunction(featuredSelectedFunctionId);
                    }
                }
            }

            features.addAll(displayableFeatures);
        }
        // Runs even when the list is null.
        invalidateOverlay();
    }

    @ScriptCallable
    public void removeFeature(DisplayableFeature displayableFeature) {
        features.remove(displayableFeature);
        invalidateOverlay();
    }

    @ScriptCallable
    public void removeFeatures(List<DisplayableFeature> displayableFeatures) {
        features.removeAll(displayableFeatures);
        invalidateOverlay();
    }

    @ScriptCallable
    public void removeAllFeatures() {
        features.clear();
        invalidateOverlay();
    }

    public void clearAllFeatures() {
        // Empties the set without calling invalidateOverlay, unlike removeAllFeatures.
        features.clear();
    }

    public List<DisplayableFeature> getFeatures() {
        // Returns a separate list, so changing it does not change the overlay.
        return new LinkedList<>(features);
    }

    @ScriptCallable
    public void setFeatureSelectedFunction(String featuredSelectedFunctionId) {
        this.featuredSelectedFunctionId = featuredSelectedFunctionId;
    }

    @Override
    @ScriptCallable
    public Image getIcon() {
        // Falls back to the inherited icon until setIcon or setIconResource supplies one.
        return icon != null ? icon : super.getIcon();
    }

    @ScriptCallable
    public void setIconResource(String resource) {
        icon = new Image(new Resource(resource));
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    protected void setFeatures(Collection<DisplayableFeature> _features) {
        synchronized (features) {
            // Clears and refills under one lock, so fetchFeatures never sees a half-replaced set.
            features.clear();
            features.addAll(_features);
        }
        invalidateOverlay();
    }

    @ScriptCallable
    public boolean isIdentifiable() {
        return true;
    }

    @Override
    public boolean checkViewEnvelopeIntersect() {
        return true;
    }

    public List<SRS> getSupportedSrsList() {
        return null;
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        return "generic_feature_overlay";
    }
}
