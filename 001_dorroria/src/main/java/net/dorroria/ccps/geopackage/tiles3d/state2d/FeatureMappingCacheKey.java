package net.dorroria.ccps.geopackage.tiles3d.state2d;

import java.util.Objects;

/**
 * Cache key of one feature of a 3D tile: the tile id and the feature's batch id in that tile.
 */
public class FeatureMappingCacheKey {

    private Long tileId;
    private Integer batchId;

    public FeatureMappingCacheKey(Long tileId, Integer batchId) {
        this.tileId = tileId;
        this.batchId = batchId;
    }

    public Long getTileId() {
        return tileId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FeatureMappingCacheKey other = (FeatureMappingCacheKey) o;
        return Objects.equals(tileId, other.tileId) && Objects.equals(batchId, other.batchId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tileId, batchId);
    }
}
