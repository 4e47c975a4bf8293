/*
 * Top-level tileset description: an asset block, an optional map of per-property minimum and
 * maximum values, a geometric error, and the root tile. getTileset builds a runtime Tileset by
 * copying the URL and its base, the asset's version data and up axis, and the error. It then
 * builds the whole tile tree from root with the identity transform and no inherited refinement.
 * toJSON serializes through write, which emits asset, properties, geometricError and root in that
 * order; read is empty.
 */
package net.dorroria.ccps.geopackage.tiles3d.schema;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dorroria.map3d.context.cslt3dtiles.Property;
import net.dorroria.map3d.context.cslt3dtiles.Tileset;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.models.gltf.GLTFUpAxis;
import net.dorroria.map3d.util.url.URLUtils;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Each tileset.json file contains data represented hierarchically with each
 * tile potentially providing an oriented bounding box for its child tiles
 *
 */
public class TilesetSchema implements Json.Serializable {
    private AssetSchema asset;
    /**
     * Typed as Object, but getTileset casts it to a Map and write casts it to a HashMap, each
     * mapping keys to maps that hold "minimum" and "maximum". Any other type throws
     * ClassCastException.
     */
    private Object properties;
    private Double geometricError;
    private TileSchema root;

    public AssetSchema getAsset() {
        return asset;
    }

    public void setAsset(AssetSchema asset) {
        this.asset = asset;
    }

    public Object getProperties() {
        return properties;
    }

    public void setProperties(Object properties) {
        this.properties = properties;
    }

    public Double getGeometricError() {
        return geometricError;
    }

    public void setGeometricError(Double geometricError) {
        this.geometricError = geometricError;
    }

    public TileSchema getRoot() {
        return root;
    }

    public void setRoot(TileSchema root) {
        this.root = root;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(asset).append(properties).append(geometricError).append(root).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof TilesetSchema) == false) {
            return false;
        }
        TilesetSchema rhs = ((TilesetSchema) other);
        return new EqualsBuilder().append(asset, rhs.asset).append(properties, rhs.properties).append(geometricError, rhs.geometricError).append(root, rhs.root).isEquals();
    }

    /**
     * Get a Tileset from this TilesetSchema by loading all the child tiles and setting fields
     * from schema values
     * @param url url assigned as Tileset.url
     * @param rootTileId tile id to assign to root tile in the Tileset
     * @return new Tileset instance
     */
    public Tileset getTileset(String url, String rootTileId) {
        Tileset ret = new Tileset();

        ret.setUrl(url);
        // Computed before the tree is built because every tile receives this base URL for its
        // content.
        ret.setBaseUrl(URLUtils.getBaseUrl(url));
        ret.setGeometricError(geometricError);
        AssetSchema asset = this.asset;
        if (asset != null) {
            ret.setVersion(this.asset.getVersion());
            ret.setTilesetVersion(this.asset.getTilesetVersion());
            if (asset.getGltfUpAxis() != null) {
                // Converts by name between the nested GltfUpAxis and GLTFUpAxis. When asset or its
                // axis is null, the Tileset keeps whatever up axis it already has.
                ret.setGltfUpAxis(GLTFUpAxis.valueOf(this.asset.getGltfUpAxis().toString()));
            }
        }
        if (this.properties != null) {
            Map<String, Property> retProperties = new HashMap<>();

            @SuppressWarnings("unchecked")
            Map<Object, HashMap<Object, Object>> properties = (Map)this.properties;
            Object key;
            for (Iterator<Object> i = properties.keySet().iterator(); i.hasNext();) {
                key = i.next();
                HashMap<Object, Object> values = properties.get(key);
                // Entries whose value map is null are skipped rather than failing.
                if (values==null) {
                    continue;
                }
                // Casts the minimum and maximum directly to Double, so any other stored type
                // throws ClassCastException; a missing bound becomes null.
                Property retProp = new Property((Double)values.get("minimum"), (Double)values.get("maximum"));
                retProperties.put(String.valueOf(key), retProp);
            }
        }

        // root must be non-null, or this throws NullPointerException. The root is built at depth 0
        // with null refinement, so it has a refinement only if set on its schema, and with the
        // identity as its parent transform.
        ret.setRootTile(root.getTile(0, rootTileId, ret.getBaseUrl(), null, ret.getGltfUpAxis(), Matrix4d.IDENTITY));

        return ret;
    }

    public String toJSON() {
        // OutputType.json produces standard JSON with quoted keys.
        Json json = new Json(JsonWriter.OutputType.json);
        return json.toJson(this);
    }

    @Override
    public void write(Json json) {
        json.writeValue("asset", asset);
        if (this.properties != null) {
            json.writeObjectStart("properties");
            @SuppressWarnings("unchecked")
            HashMap<Object, HashMap<Object, Object>> properties = (HashMap)this.properties;
            for (Iterator<Object> i = properties.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                // Keys are written with String.valueOf, so non-string keys become their string
                // form.
                json.writeObjectStart(String.valueOf(key));
                // A key that maps to null throws NullPointerException here, whereas getTileset
                // skips it.
                json.writeValue("minimum", properties.get(key).get("minimum"));
                json.writeValue("maximum", properties.get(key).get("maximum"));
                json.writeObjectEnd();
            }
            json.writeObjectEnd();
        }
        // Always written, even when null.
        json.writeValue("geometricError", geometricError, Double.class);
        json.writeValue("root", root);
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // no deserialization
    }

}
