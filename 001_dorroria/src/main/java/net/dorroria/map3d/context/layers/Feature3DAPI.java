/*
 * Declares what a feature source must provide to a 3D feature layer: fetch features for a 2D bound
 * and viewport, accept a cancellation handle, cancel, and report a layer identifier. The nested
 * GenericModel table maps a layer identifier to a bundled model file and its sizing and visibility
 * limits. Feature3DLayer reads these limits when it loads a shared model.
 */
package net.dorroria.map3d.context.layers;

import java.util.List;

import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.models.Feature3D;
import net.dorroria.map3d.renderer.scene.Viewport;
import net.dorroria.map3d.resources.Cancellable;

public interface Feature3DAPI {
    List<Feature3D> fetchFeatures(Rectangle _2DBounds, Viewport viewport);

    void setCancellable(Cancellable cancellable);

    void cancel();

    String getLayerIdentifier();

    /**
     * Constructor arguments run layer name, model file, minimum unit size, minimum pixel size,
     * maximum scale, max scale hint, then min scale hint. So FAA keeps features whose scale value
     * falls between 0.0 and 35.0. A null minimum unit size, as for AIS and SHIPS, means no
     * unit-size floor is applied.
     */
    enum GenericModel {
        FAA("FAA", "CivilianPlane.glb", 200.0, 50, 1000.0, 35.0, 0.0),
        PLANES_LIVE("planes_live_asdi", "CivilianPlane.glb", 200.0, 100, 1000.0, 35.0, 0.0),
        PLANES_LIVE_NON_COMMERCIAL("planes_non_commercial", "CivilianPlane.glb", 200.0, 50, 1000.0, 35.0, 0.0),
        PLANES_LIVE_NL("planes_live_asdi_nl", "Helicopter.glb", 100.0, 25, 2000.0, 35.0, 0.0),
        AIS("AIS", "OceanFreighter.glb", null, 100, 1000.0, 35.0, 0.0),
        SHIPS("ships", "OceanFreighter.glb", null, 100, 1000.0, 35.0, 0.0),
        RADAR("RADAR", "RadarDish_textures.glb", 5000.0, 80, 25000.0, 7e6, 0.0),
        CCTV("CCTV", "CCTVCamera.glb", 200.0, 200, 1000.0, 7.0, 0.0),
        DEFAULT("DEFAULT", "textured_box.glb", 1.0, 50, 1.0, 7.0, 0.0);

        private Double maxScaleHint;
        private Double minScaleHint;
        private String layerName;
        private String fileName;
        private Double minimumUnitSize;
        private Integer minimumPixelSize;
        private Double maximumScale;

        GenericModel(final String layerName, final String fileName, final Double minimumUnitSize, final Integer minimumPixelSize, final Double maximumScale, Double maxScaleHint, Double minScaleHint) {
            this.layerName = layerName;
            this.fileName = fileName;
            this.minimumUnitSize = minimumUnitSize;
            this.minimumPixelSize = minimumPixelSize;
            this.maximumScale = maximumScale;
            this.maxScaleHint = maxScaleHint;
            this.minScaleHint = minScaleHint;
        }

        public String getFileName() {
            return fileName;
        }

        public String getLayerName() {
            return layerName;
        }

        /**
         * Compares the given name with each constant's layer name, ignoring case, in declaration
         * order. Returns null when nothing matches, including for a null name.
         */
        public static GenericModel getGenericModel(String layerName) {
            for (GenericModel model : GenericModel.values()) {
                if (model.getLayerName().equalsIgnoreCase(layerName)) {
                    return model;
                }
            }
            return null;
        }

        public Double getMinimumUnitSize() {
            return minimumUnitSize;
        }

        Double getMaximumScale() {
            return maximumScale;
        }

        public Integer getMinimumPixelSize() {
            return minimumPixelSize;
        }

        public Double getMaxScaleHint() {
            return maxScaleHint;
        }

        /**
         * Enum constants are single shared instances, so this change is seen by every later user
         * of the constant.
         */
        public void setMaxScaleHint(Double maxScaleHint) {
            this.maxScaleHint = maxScaleHint;
        }

        public Double getMinScaleHint() {
            return minScaleHint;
        }

        public void setMinScaleHint(Double minScaleHint) {
            this.minScaleHint = minScaleHint;
        }
    }
}
