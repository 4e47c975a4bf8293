/*
 * Describes one bounding volume as a flat list of doubles under exactly one of three shapes: a box
 * of 12 values, a geodetic region of 6, or a sphere of 4. fromString parses JSON text and keeps
 * only the first key it finds, checking in the order box, region, sphere, and validates that
 * shape's count. write uses the same precedence and emits only the first non-null list, so setting
 * several lists silently drops the later ones on output. TileSchema.boundingVolumeFromSchema turns
 * these lists into geometry.
 */
package net.dorroria.ccps.geopackage.tiles3d.schema;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A bounding volume can be defined as a box, a region (defined using geodetic
 * coordinates and heights above the WGS84 ellipsoid) or a sphere.
 *
 */
public class BoundingVolumeSchema implements Json.Serializable {
    /**
     * All three start null, and null means that shape is absent. fromString sets at most one of
     * them.
     */
    private List<Double> box = null;
    private List<Double> region = null;
    private List<Double> sphere = null;

    public List<Double> getBox() {
        return box;
    }

    public void setBox(List<Double> box) {
        this.box = box;
    }

    public List<Double> getRegion() {
        return region;
    }

    public void setRegion(List<Double> region) {
        this.region = region;
    }

    public List<Double> getSphere() {
        return sphere;
    }

    public void setSphere(List<Double> sphere) {
        this.sphere = sphere;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(box).append(region).append(sphere).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof BoundingVolumeSchema) == false) {
            return false;
        }
        BoundingVolumeSchema rhs = ((BoundingVolumeSchema) other);
        return new EqualsBuilder().append(box, rhs.box).append(region, rhs.region).append(sphere, rhs.sphere).isEquals();
    }

    /**
     * Load BoundingVolumeSchema from Json String
     * @param string Json String
     * @return instantiated BoundingVolumeSchema from string
     */
    public static BoundingVolumeSchema fromString(String string) {
        // If the reader yields no value, null is returned instead of an empty instance, so callers
        // must check.
        BoundingVolumeSchema ret = null;
        JsonReader reader = new JsonReader();
        JsonValue json = reader.parse(string);
        if (json != null) {
            ret = new BoundingVolumeSchema();
            // Box takes precedence over region, and region over sphere; other keys are ignored. If
            // none is present, an instance with all three lists null is returned, which write
            // leaves empty and boundingVolumeFromSchema rejects.
            if (json.has("box")) {
                double[] d = json.get("box").asDoubleArray();
                // 12 = a 3-value center plus three 3-value half-axis vectors, the grouping
                // TileSchema reads back.
                if (d.length != 12) {
                    throw new IllegalArgumentException("Box must have 12 doubles, found " + d.length);
                }
                // ArrayUtils.toObject boxes the values. Arrays.asList wraps the array in a
                // fixed-size list, so add or remove on it throws UnsupportedOperationException.
                ret.setBox(Arrays.asList(ArrayUtils.toObject(d)));
            } else if (json.has("region")) {
                double[] d = json.get("region").asDoubleArray();
                // Six values, which TileSchema passes unchanged to GeodeticRegion in the same
                // order.
                if (d.length != 6) {
                    throw new IllegalArgumentException("Region must have 6 doubles, found " + d.length);
                }
                ret.setRegion(Arrays.asList(ArrayUtils.toObject(d)));
            } else if (json.has("sphere")) {
                double[] d = json.get("sphere").asDoubleArray();
                // Four values: a 3-value center followed by the radius.
                if (d.length != 4) {
                    throw new IllegalArgumentException("Sphere must have 4 doubles, found " + d.length);
                }
                ret.setSphere(Arrays.asList(ArrayUtils.toObject(d)));
            }
        }
        return ret;
    }

    @Override
    public void write(Json json) {
        List<Double> d;
        if (getBox() != null) {
            json.writeArrayStart("box");
            d = box;
        } else if (getRegion() != null) {
            json.writeArrayStart("region");
            d = region;
        } else if (getSphere() != null) {
            json.writeArrayStart("sphere");
            d = sphere;
        } else {
            // With every list null, nothing is written inside the object.
            return;
        }
        for (Double _d: d) {
            // Each element is written with Double as its known type, so no class tag is added.
            json.writeValue(_d, Double.class);
        }
        json.writeArrayEnd();
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // no deserialization
    }
}
