package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Bitmap;

/**
 * Pairs a rendered tile bitmap with the features found while rendering it.
 */
public class BitmapWithFeatures {
    private Bitmap bitmap;
    private TileFeatureResponse tileFeatureResponse;

    /**
     * Constructor
     *
     * @param bitmap
     * @param tileFeatureResponse
     */
    public BitmapWithFeatures(Bitmap bitmap, TileFeatureResponse tileFeatureResponse) {
        this.bitmap = bitmap;
        this.tileFeatureResponse = tileFeatureResponse;
    }

    /**
     * @return generated bitmap containing image of the rendered raster tile
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @param bitmap generated bitmap containing image of the rendered raster tile
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @return deffered features belonging to the tile that was rendered
     */
    public DeferredFeatureResponse getDefferedFeatures() {
        // Both feature getters need a non-null tileFeatureResponse; the constructor and setter
        // accept null without a check.
        return tileFeatureResponse.getDeferredFeatureResponse();
    }

    public List<DisplayableFeature> getTileFeatures() {
        return tileFeatureResponse.getTileFeatures();
    }

    public TileFeatureResponse getTileFeatureResponse() {
        return tileFeatureResponse;
    }

    public void setTileFeatureResponse(TileFeatureResponse tileFeatureResponse) {
        this.tileFeatureResponse = tileFeatureResponse;
    }
}
