package net.dorroria.ccps.geopackage.gdx;

import java.util.Objects;

/**
 * Cache key of a terrain tile mesh: skirts flag, layer name and tile.
 */
public class TileMeshCacheKey {

    private boolean skirts;
    private String layerName;
    private String tile;

    public TileMeshCacheKey(boolean skirts, String layerName, String tile) {
        this.skirts = skirts;
        this.layerName = layerName;
        this.tile = tile;
    }

    public String getLayerName() {
        return layerName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TileMeshCacheKey other = (TileMeshCacheKey) o;
        return Objects.equals(skirts, other.skirts) && Objects.equals(layerName, other.layerName) && Objects.equals(tile, other.tile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(skirts, layerName, tile);
    }
}
