/*
 * Holds a tileset's asset block: a format version, an optional tileset version, and the axis that
 * glTF content treats as up, which defaults to Y. write emits these fields through libGDX Json and
 * converts the nested GltfUpAxis to the GLTFUpAxis type by constant name. read is empty, so
 * instances are filled only through the setters. equals and hashCode compare the same three
 * fields.
 */
package net.dorroria.ccps.geopackage.tiles3d.schema;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.map3d.models.gltf.GLTFUpAxis;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Schema definition for required element describing tileset metadata
 *
 */
public class AssetSchema implements Json.Serializable {
    /**
     * Each constant carries its JSON spelling, and a static map indexes the constants by that
     * spelling so fromValue can look them up.
     */
    public static enum GltfUpAxis {

        X("X"),
        Y("Y"),
        Z("Z");
        private final String value;
        /**
         * The static block below fills this map once, after the constants and the empty map exist;
         * fromValue depends on it being complete.
         */
        private final static Map<String, AssetSchema.GltfUpAxis> CONSTANTS = new HashMap<String, AssetSchema.GltfUpAxis>();

        static {
            for (AssetSchema.GltfUpAxis c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private GltfUpAxis(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public String value() {
            return value;
        }

        /**
         * The lookup is exact and case-sensitive, so "Y" resolves but "y" throws
         * IllegalArgumentException with the input as its message. Null also misses the map and
         * throws.
         */
        public static AssetSchema.GltfUpAxis fromValue(String value) {
            AssetSchema.GltfUpAxis constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

    private String version;
    /**
     * May stay null; write still emits the key for it and for version.
     */
    private String tilesetVersion;
    /**
     * Initialized with parameter value otherwise no default value is
     * represented in Json output
     */
    private AssetSchema.GltfUpAxis gltfUpAxis = GltfUpAxis.fromValue("Y");

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTilesetVersion() {
        return tilesetVersion;
    }

    public void setTilesetVersion(String tilesetVersion) {
        this.tilesetVersion = tilesetVersion;
    }

    public AssetSchema.GltfUpAxis getGltfUpAxis() {
        return gltfUpAxis;
    }

    public void setGltfUpAxis(AssetSchema.GltfUpAxis gltfUpAxis) {
        this.gltfUpAxis = gltfUpAxis;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal assets hash alike.
        return new HashCodeBuilder().append(version).append(tilesetVersion).append(gltfUpAxis).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof AssetSchema) == false) {
            return false;
        }
        AssetSchema rhs = ((AssetSchema) other);
        return new EqualsBuilder().append(version, rhs.version).append(tilesetVersion, rhs.tilesetVersion).append(gltfUpAxis, rhs.gltfUpAxis).isEquals();
    }

    @Override
    public void write(Json json) {
        json.writeValue("version", getVersion());
        json.writeValue("tilesetVersion", getTilesetVersion());
        // The default Y is always written; only an explicit setGltfUpAxis(null) omits the key.
        if (gltfUpAxis != null) {
            // Converts by name, so GLTFUpAxis.valueOf needs constants named X, Y and Z; a missing
            // name throws IllegalArgumentException.
            json.writeValue("gltfUpAxis", GLTFUpAxis.valueOf(gltfUpAxis.toString()));
        }
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // no deserialization
    }
}
