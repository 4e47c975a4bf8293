/*
 * Holds a mesh as an ordered list of primitives. Each primitive binds named attribute accessors,
 * an optional index accessor, a material and two integer codes. The primitive list and each
 * attribute map are created on their first add, so they read null until then.
 */
package net.dorroria.map3d.models.gltf.content;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Mesh extends AbstractContentWithId {

    private List<Primitive> primitives;


    public Mesh(String id) {
        super(id);
    }

    public List<Primitive> getPrimitives() {
        return primitives;
    }

    /**
     * Appends to a LinkedList, keeping primitives in the order they were added.
     */
    void addPrimitive(Primitive primitive) {
        if (primitives == null) {
            primitives = new LinkedList<>();
        }
        primitives.add(primitive);
    }

    public static class Primitive extends AbstractContent {

        private Map<String, Accessor> attributes;
        private Accessor indices;
        private Material material;
        private int mode;
        /**
         * A second int field beside mode; both stay 0 unless set.
         */
        private int primitive;

        public Map<String, Accessor> getAttributes() {
            return attributes;
        }

        /**
         * A repeated attribute key replaces the earlier accessor.
         */
        void addAttribute(String key, Accessor accessor) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.put(key, accessor);
        }

        public Accessor getIndices() {
            return indices;
        }

        void setIndices(Accessor indices) {
            this.indices = indices;
        }

        public Material getMaterial() {
            return material;
        }

        /**
         * Public, unlike most setters here, so code outside this package can replace a primitive's
         * material.
         */
        public void setMaterial(Material material) {
            this.material = material;
        }

        public int getMode() {
            return mode;
        }

        void setMode(int mode) {
            this.mode = mode;
        }

        public int getPrimitive() {
            return primitive;
        }

        public void setPrimitive(int primitive) {
            this.primitive = primitive;
        }
    }

}
