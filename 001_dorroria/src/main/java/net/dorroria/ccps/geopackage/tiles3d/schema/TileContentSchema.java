/*
 * Models a 3D Tiles tile's content, its payload url and an optional bounding volume, for libGDX
 * Json output. equals and hashCode both use url and boundingVolume, so contents with equal fields
 * are equal and hash alike. Serialization goes one way only: write emits the fields, and read
 * leaves the object unchanged.
 */
package net.dorroria.ccps.geopackage.tiles3d.schema;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The "content" of a 3D Tiles tile: the url of its payload and an optional tighter bounding
 * volume.
 */
public class TileContentSchema implements Json.Serializable {

    private String url;
    private BoundingVolumeSchema boundingVolume;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BoundingVolumeSchema getBoundingVolume() {
        return boundingVolume;
    }

    public void setBoundingVolume(BoundingVolumeSchema boundingVolume) {
        this.boundingVolume = boundingVolume;
    }

    @Override
    public int hashCode() {
        // Null fields are accepted, and HashCodeBuilder and EqualsBuilder treat two nulls as
        // equal.
        return new HashCodeBuilder().append(url).append(boundingVolume).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof lets a subclass instance compare equal to a base instance with the same
        // fields.
        if (!(other instanceof TileContentSchema)) {
            return false;
        }
        TileContentSchema rhs = (TileContentSchema) other;
        return new EqualsBuilder().append(url, rhs.url).append(boundingVolume, rhs.boundingVolume).isEquals();
    }

    /**
     * The bounding volume is left out when null.
     */
    @Override
    public void write(Json json) {
        if (boundingVolume != null) {
            // The bounding volume, when present, is written before url. Passing its class as the
            // known type lets Json skip type information for a value of exactly that class.
            json.writeValue("boundingVolume", boundingVolume, BoundingVolumeSchema.class);
        }
        json.writeValue("url", url, String.class);
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // no deserialization
    }
}
