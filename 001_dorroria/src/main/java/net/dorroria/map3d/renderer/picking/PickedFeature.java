/*
 * Mutable record of one picked feature. The id is fixed at construction, while the attributes,
 * bounding volume and type are filled in afterwards through setters and start empty or null.
 */
package net.dorroria.map3d.renderer.picking;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.renderer.picking.attributes.Attribute;

/**
 * A feature found by picking: its id, its attributes in the order they were set, its bounding
 * volume and the model it belongs to.
 */
public class PickedFeature {
    private final int featureId;
    /**
     * LinkedHashMap keeps first-insertion order; setting an existing name again replaces its value
     * but keeps its position.
     */
    private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
    private BoundingVolume boundingVolume;
    /**
     * Any object is accepted, and it stays null until setFeatureType is called.
     */
    private Object featureType;

    public PickedFeature(int featureId) {
        this.featureId = featureId;
    }

    public int getFeatureId() {
        return featureId;
    }

    public void setAttribute(String name, Attribute attribute) {
        attributes.put(name, attribute);
    }

    public Attribute getAttribute(String name) {
        // Returns null for a name that was never set.
        return attributes.get(name);
    }

    public Set<String> getAttributeNames() {
        // A live view of the map's keys, so removing a name through it removes that attribute.
        return attributes.keySet();
    }

    public BoundingVolume getBoundingVolume() {
        return boundingVolume;
    }

    public void setBoundingVolume(BoundingVolume boundingVolume) {
        this.boundingVolume = boundingVolume;
    }

    public Object getFeatureType() {
        return featureType;
    }

    public void setFeatureType(Object featureType) {
        this.featureType = featureType;
    }
}
