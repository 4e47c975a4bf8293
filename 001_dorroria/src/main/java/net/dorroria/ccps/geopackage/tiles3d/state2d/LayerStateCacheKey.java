/*
 * Key for caching layer states by three strings. Keys are compared field by field, so equal
 * strings give equal keys whichever instances hold them.
 */
package net.dorroria.ccps.geopackage.tiles3d.state2d;

import java.util.Objects;

/**
 * Cache key of a layer state, made of three strings.
 */
public class LayerStateCacheKey {

    private String first;
    private String second;
    private String third;

    public LayerStateCacheKey(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LayerStateCacheKey other = (LayerStateCacheKey) o;
        // Objects.equals allows null fields, and null matches only null. Order counts:
        // ("a","b","c") and ("b","a","c") are different keys.
        return Objects.equals(first, other.first) && Objects.equals(second, other.second) && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys hash alike.
        return Objects.hash(first, second, third);
    }
}
