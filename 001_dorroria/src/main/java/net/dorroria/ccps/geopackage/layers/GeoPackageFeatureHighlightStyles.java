/*
 * Keeps process-wide static highlight state for features in two collections that share one lock,
 * the monitor of the highlightedFeatures map. A feature added as pending is switched to its
 * highlight style on its next style lookup and then leaves the pending set. Removing a feature or
 * clearing all highlighting always drops it from both collections.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.HashMap;
import java.util.HashSet;

import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

/**This class is used to track Features that have been highlighted.
 *
 */
public class GeoPackageFeatureHighlightStyles {
    private static HashMap<GeoPackageFeature,Style> highlightedFeatures = new HashMap<>();
    private static HashSet<GeoPackageFeature> toBeHighlightedFeatures = new HashSet<>();

    public static void addHighlightedFeatureStyle(GeoPackageFeature feature, Style highlightStyle) {
        synchronized (highlightedFeatures) {
            highlightedFeatures.put(feature, highlightStyle);
        }
    }

    public static void addToBeHighlightedFeature(GeoPackageFeature feature) {
        // Locks the map rather than the set, so every access to either collection goes through the
        // same monitor.
        synchronized (highlightedFeatures) {
            toBeHighlightedFeatures.add(feature);
        }
    }

    public static void removeHighlightedFeatureStyle(GeoPackageFeature feature){
        synchronized (highlightedFeatures) {
            highlightedFeatures.remove(feature);
            toBeHighlightedFeatures.remove(feature);
        }
    }

    /**
     * Returns null when no style was stored for the feature, even if the feature was pending.
     */
    public static Style getHighlightedFeatureStyle(GeoPackageFeature feature){
        synchronized (highlightedFeatures) {
            if(toBeHighlightedFeatures.contains(feature)){
                feature.setUseHighlightStyle(true);
                toBeHighlightedFeatures.remove(feature);
            }
            return highlightedFeatures.get(feature);
        }
    }

    public static boolean isFeatureHighlighted(GeoPackageFeature feature){
        synchronized (highlightedFeatures) {
            // A pending feature counts as highlighted before any style is stored for it.
            return highlightedFeatures.containsKey(feature) || toBeHighlightedFeatures.contains(feature);
        }
    }

    public static void removeAllHighlighting() {
        synchronized (highlightedFeatures) {
            highlightedFeatures.clear();
            toBeHighlightedFeatures.clear();
        }
    }
}
