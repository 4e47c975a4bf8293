package net.dorroria.ccps.geopackage.style.sld;

import java.util.List;

import net.dorroria.ccps.geopackage.style.AbstractVectorStylePackage;
import net.dorroria.ccps.geopackage.style.VectorStyle;

/**
 * A style package read from an SLD/SE document: one list of rules per named layer. The rules'
 * scale limits are scale denominators.
 */
public class SLDStyle extends AbstractVectorStylePackage {

    private static final String STYLE_SUFFIX = " (SLD)";

    public SLDStyle(String name) {
        setName(name);
    }

    public static String getStyleSuffix() {
        return STYLE_SUFFIX;
    }

    /**
     * The largest MaxScaleDenominator of the layer's rules, or null when a rule has none (no
     * limit).
     */
    @Override
    public Double getMaxScaleDenominator(String srcLayer) {
        List<VectorStyle> styles = getLayerStyles(srcLayer);
        if (styles == null || styles.isEmpty()) {
            return null;
        }
        double max = 0;
        for (VectorStyle style : styles) {
            Double maxScale = style instanceof SLDLayerStyle ? ((SLDLayerStyle) style).getMaxScaleDenominator() : null;
            if (maxScale == null) {
                return null;
            }
            max = Math.max(max, maxScale);
        }
        return max;
    }
}
