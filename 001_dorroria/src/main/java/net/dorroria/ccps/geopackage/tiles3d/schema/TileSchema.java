/*
 * Describes one tile and, through its children, a whole subtree. It either converts that subtree
 * into runtime Tile objects or writes it as JSON. getTile walks the tree depth-first: it combines
 * each tile's transform with its parent's, converts bounding volumes using that combined
 * transform, and inherits refinement from the parent when the tile has none. Child ids are built
 * from the parent's id and the child's position. boundingVolumeFromSchema does the shape
 * conversion for tile, viewer-request and content volumes. write mirrors the fields, writing the
 * optional ones only when non-null, and read is empty.
 */
package net.dorroria.ccps.geopackage.tiles3d.schema;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.map3d.context.cslt3dtiles.Tile;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.GeodeticRegion;
import net.dorroria.map3d.core.geometry.OrientedBoundingBox;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.models.gltf.GLTFUpAxis;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Tile object defines bounding volume geometric error and refinement approach
 * and list of each child tile
 *
 */
public class TileSchema implements Json.Serializable {
    /**
     * Uses the same spelling-keyed lookup as AssetSchema.GltfUpAxis, but fromValue uppercases its
     * input first.
     */
    public enum Refine {

        ADD("ADD"),
        REPLACE("REPLACE");
        private final String value;
        private final static Map<String, TileSchema.Refine> CONSTANTS = new HashMap<String, TileSchema.Refine>();

        static {
            for (TileSchema.Refine c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private Refine(String value) {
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
         * Example: "replace" becomes "REPLACE" and resolves to REPLACE, while "refine" throws
         * IllegalArgumentException. A null value throws NullPointerException at toUpperCase before
         * the lookup.
         */
        public static TileSchema.Refine fromValue(String value) {
            TileSchema.Refine ret = null;
            if (CONSTANTS.containsKey(value.toUpperCase())) {
                ret = CONSTANTS.get(value.toUpperCase());
            }
            if (ret == null) {
                throw new IllegalArgumentException(value);
            } else {
                return ret;
            }
        }

    }

    private BoundingVolumeSchema boundingVolume;
    /**
     * Typed as Object, but getTile casts it to BoundingVolumeSchema and write declares that class,
     * so any other type fails with ClassCastException in getTile.
     */
    private Object viewerRequestVolume;
    private Double geometricError;
    private TileSchema.Refine refine;
    /**
     * Defaults to the 4x4 identity as 16 values; getTile rejects any other length.
     */
    private List<Double> transform = new ArrayList<Double>(Arrays.asList(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0));
    private TileContentSchema content;
    /**
     * LinkedHashSet keeps insertion order, which fixes the child ids _0, _1 and so on. Because it
     * is a set, children that are equal under equals collapse into one.
     */
    private Set<TileSchema> children = new LinkedHashSet<TileSchema>();

    public BoundingVolumeSchema getBoundingVolume() {
        return boundingVolume;
    }

    public void setBoundingVolume(BoundingVolumeSchema boundingVolume) {
        this.boundingVolume = boundingVolume;
    }

    public Object getViewerRequestVolume() {
        return viewerRequestVolume;
    }

    public void setViewerRequestVolume(Object viewerRequestVolume) {
        this.viewerRequestVolume = viewerRequestVolume;
    }

    public Double getGeometricError() {
        return geometricError;
    }

    public void setGeometricError(Double geometricError) {
        this.geometricError = geometricError;
    }

    public TileSchema.Refine getRefine() {
        return refine;
    }

    public void setRefine(TileSchema.Refine refine) {
        this.refine = refine;
    }

    public List<Double> getTransform() {
        return transform;
    }

    public void setTransform(List<Double> transform) {
        this.transform = transform;
    }

    public TileContentSchema getContent() {
        return content;
    }

    public void setContent(TileContentSchema content) {
        this.content = content;
    }

    public Set<TileSchema> getChildren() {
        return children;
    }

    public void setChildren(Set<TileSchema> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(boundingVolume).append(viewerRequestVolume).append(geometricError).append(refine).append(transform).append(content).append(children).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof TileSchema) == false) {
            return false;
        }
        TileSchema rhs = ((TileSchema) other);
        return new EqualsBuilder().append(boundingVolume, rhs.boundingVolume).append(viewerRequestVolume, rhs.viewerRequestVolume).append(geometricError, rhs.geometricError).append(refine, rhs.refine).append(transform, rhs.transform).append(content, rhs.content).append(children, rhs.children).isEquals();
    }

    /**
     * Get a Tile from this tile by loading all the child tiles and setting fields
     * from parameter values
     * @param depth depth of the tile in the hierarchy
     * @param tileId tile id to assign to tile
     * @param baseUrl base url of tile when content is loaded
     * @param parentRefine refinement used when this tile has none of its own
     * @param upAxis value for upAxis from Tileset
     * @param parentTransform parent's transform, applied before this tile's transform
     * @return new Tile instance
     */
    public Tile getTile(int depth, String tileId, String baseUrl, Tile.Refinement parentRefine, GLTFUpAxis upAxis, Matrix4d parentTransform) {
        Tile ret = new Tile();
        ret.setDepth(depth);
        ret.setTileId(tileId);
        ret.setBaseUrl(baseUrl);
        ret.setUpAxis(upAxis);

        // When transform is null, this block is skipped and the tile takes its parent's transform
        // below.
        if (transform != null) {
            double[] d = ArrayUtils.toPrimitive(transform.toArray(new Double[transform.size()]));
            if (d.length != 16) {
                throw new IllegalArgumentException("Transform must have 16 doubles, found " + d.length);
            } else {
                ret.setTransform(new Matrix4d(d));
                if (parentTransform != null) {
                    // Applies the parent's already-combined transform to this tile's matrix
                    // through mulLeft, so the matrices build up down the tree. TilesetSchema
                    // starts the root with Matrix4d.IDENTITY.
                    ret.getTransform().mulLeft(parentTransform);
                }
            }
        }

        // Also covers a root whose transform is null, which then gets the parent transform passed
        // in.
        if (ret.getTransform() == null) {
            ret.setTransform(parentTransform);
        }

        // Must run after the transform is final, because boundingVolumeFromSchema reads
        // tile.getTransform(). A null boundingVolume throws NullPointerException there.
        ret.setBoundingVolume(boundingVolumeFromSchema(boundingVolume, ret));
        if (viewerRequestVolume != null) {
            // The cast requires viewerRequestVolume to be a BoundingVolumeSchema.
            ret.setViewerRequestVolume(boundingVolumeFromSchema((BoundingVolumeSchema) viewerRequestVolume, ret));
        }
        ret.setGeometricError(geometricError);
        TileSchema.Refine refine = getRefine();
        if (refine != null) {
            // Maps by uppercase name, so Tile.Refinement needs ADD and REPLACE constants. Without
            // an own value the parent's is used, and the root receives null from TilesetSchema.
            ret.setRefine(Tile.Refinement.valueOf(refine.toString().toUpperCase()));
        } else {
            ret.setRefine(parentRefine);
        }
        TileContentSchema content = this.content;
        if (content != null) {
            if (content.getBoundingVolume() != null) {
                // The content volume is converted with the same combined transform as the tile's
                // own volume.
                ret.setContentBoundingVolume(boundingVolumeFromSchema(content.getBoundingVolume(), ret));
            }

            ret.setUrl(content.getUrl());
            // Runs after baseUrl, set at the start of this method, and url are both on the tile.
            ret.generateFullUrl();
        }
        Set<TileSchema> children = this.children;
        if (children != null) {
            LinkedList<Tile> retChildren = new LinkedList<>();
            int count = 0;
            for (TileSchema childSchema : children) {
                // Post-increment makes the first child _0. For example, if tileId is "0", the
                // third child is "0_2" and its first child is "0_2_0". Children receive this
                // tile's resolved refinement and combined transform, not the raw schema values.
                Tile child = childSchema.getTile(depth + 1, tileId + "_" + count++, baseUrl, ret.getRefine(), upAxis, ret.getTransform());

                // Links each child back to its parent in addition to listing it under the parent.
                child.setParent(ret);
                retChildren.add(child);
            }
            ret.setChildren(retChildren);
        }

        return ret;
    }

    private static BoundingVolume boundingVolumeFromSchema(BoundingVolumeSchema bvs, Tile tile) {
        // Uses the same precedence as BoundingVolumeSchema: box, then region, then sphere. A
        // schema with all three lists null falls through to the final IllegalArgumentException.
        if (bvs.getBox() != null) {
            double[] d = ArrayUtils.toPrimitive(bvs.getBox().toArray(new Double[bvs.getBox().size()]));
            if (d.length != 12) {
                throw new IllegalArgumentException("Box must have 12 doubles, found " + d.length);
            }
            // Indices 0 to 2 are the center; indices 3 to 11 fill val[0..8] in order, three values
            // per half-axis vector.
            Vector3d center = new Vector3d().set(d[0], d[1], d[2]);
            Matrix3d halfAxis = new Matrix3d();
            halfAxis.val[0] = d[3];
            halfAxis.val[1] = d[4];
            halfAxis.val[2] = d[5];
            halfAxis.val[3] = d[6];
            halfAxis.val[4] = d[7];
            halfAxis.val[5] = d[8];
            halfAxis.val[6] = d[9];
            halfAxis.val[7] = d[10];
            halfAxis.val[8] = d[11];
            // The center is multiplied by the full tile transform, but the half axes are
            // multiplied only by the rotation taken out with getRotation.
            if (tile.getTransform() != null) {
                center.mul(tile.getTransform());
                Matrix3d rotation = new Matrix3d();
                tile.getTransform().getRotation(rotation);
                halfAxis.mulLeft(rotation);
            }
            // The three half-axis vectors are read back from val in the same groups of three they
            // were stored in.
            return new OrientedBoundingBox(center, new Vector3d().set(halfAxis.val[0], halfAxis.val[1], halfAxis.val[2]), new Vector3d().set(halfAxis.val[3], halfAxis.val[4], halfAxis.val[5]), new Vector3d().set(halfAxis.val[6], halfAxis.val[7], halfAxis.val[8]));
        } else if (bvs.getRegion() != null) {
            double[] d = ArrayUtils.toPrimitive(bvs.getRegion().toArray(new Double[bvs.getRegion().size()]));
            if (d.length != 6) {
                throw new IllegalArgumentException("Region must have 6 doubles, found " + d.length);
            }
            // Regions are passed through without applying the tile transform.
            return new GeodeticRegion(d[0], d[1], d[2], d[3], d[4], d[5]);
        } else if (bvs.getSphere() != null) {
            double[] d = ArrayUtils.toPrimitive(bvs.getSphere().toArray(new Double[bvs.getSphere().size()]));
            if (d.length != 4) {
                throw new IllegalArgumentException("Sphere must have 4 doubles, found " + d.length);
            }
            Vector3d center = new Vector3d().set(d[0], d[1], d[2]);
            double radius = d[3];
            if (tile.getTransform() != null) {
                center.mul(tile.getTransform());
                Vector3d scale = Vector3d.getPooledInstance();
                tile.getTransform().getScale(scale);
                // Uses the largest scale component so the sphere still encloses the content under
                // non-uniform scale. For example, radius 5 with scale (2, 1, 3) becomes 15.
                radius *= MathUtilsD.max(scale.x, scale.y, scale.z);
                // Returns the pooled vector taken above once its components have been read.
                scale.dispose();
            }
            return new Sphere(center, radius);
        } else {
            throw new IllegalArgumentException("Invalid bounding volume : " + bvs.toString());
        }
    }

    @Override
    public void write(Json json) {
        // Always written, even when null.
        json.writeValue("boundingVolume", boundingVolume, BoundingVolumeSchema.class);
        if (viewerRequestVolume != null) {
            json.writeValue("viewerRequestVolume", viewerRequestVolume, BoundingVolumeSchema.class);
        }
        // Always written, even when null.
        json.writeValue("geometricError", geometricError, Double.class);
        if (refine != null) {
            json.writeValue("refine", refine);
        }
        if (transform != null) {
            // Written even when it is the identity default, as a list of Double values.
            json.writeValue("transform", transform, LinkedList.class, Double.class);
        }
        if (content != null) {
            json.writeValue("content", content);
        }
        // The default empty set still writes "children" as an empty array; only a null set omits
        // it.
        if (children != null) {
            json.writeArrayStart("children");
            for (TileSchema child: children) {
                json.writeValue(child);
            }
            json.writeArrayEnd();
        }
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // no deserialization
    }
}
