/*
 * Pairs the deferred-feature response for a tile with the list of features drawn directly onto
 * that tile, as one mutable result. Both values are stored and returned as the references given,
 * with no copying and no null checks.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

public class TileFeatureResponse {
    private DeferredFeatureResponse deferredFeatureResponse;
    private List<DisplayableFeature> tileFeatures;

    public TileFeatureResponse(DeferredFeatureResponse deferredFeatureResponse, List<DisplayableFeature> tileFeatures) {
        this.deferredFeatureResponse = deferredFeatureResponse;
        this.tileFeatures = tileFeatures;
    }

    public DeferredFeatureResponse getDeferredFeatureResponse() {
        return deferredFeatureResponse;
    }

    public void setDeferredFeatureResponse(DeferredFeatureResponse deferredFeatureResponse) {
        this.deferredFeatureResponse = deferredFeatureResponse;
    }

    public List<DisplayableFeature> getTileFeatures() {
        return tileFeatures;
    }

    public void setTileFeatures(List<DisplayableFeature> tileFeatures) {
        this.tileFeatures = tileFeatures;
    }
}
