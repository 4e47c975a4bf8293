/*
 * Base class for feature glow effects. Each subclass decides per feature whether to glow and in
 * which colour, gives a glow size, and draws the glow around a rectangle or along a filled path.
 * Subclasses register themselves in one static list.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Path;
import net.dorroria.ccps.graphics.RectF;

public abstract class FeatureGlow {

    private static List<FeatureGlow> featureGlows = null;

    public FeatureGlow() {
    }

    public abstract boolean useGlow(Feature feat);

    public abstract String getGlowColor(Feature feat);

    public abstract int getGlowSize();

    public abstract void drawGlow(Canvas canvas, RectF rectF, Feature feature);

    public abstract void drawGlowPolygon(Canvas canvas, Path pathToFill,
                                         Feature feature);

    protected static void addFeatureGlow(FeatureGlow featureGlow) {
        if (featureGlows == null) {
            featureGlows = new LinkedList<FeatureGlow>();
        }
        featureGlows.add(featureGlow);
    }

    /**
     * Null until the first addFeatureGlow call. After that it is the live shared list, not a copy.
     */
    public static List<FeatureGlow> getFeatureGlows() {
        return featureGlows;
    }

}
