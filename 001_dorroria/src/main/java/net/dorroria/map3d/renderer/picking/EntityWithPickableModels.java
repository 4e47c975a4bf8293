package net.dorroria.map3d.renderer.picking;

/**
 * IDs for all entities form one contiguous range, handed out in registration order. An entity owns
 * IDs from startValue through startValue + getNumberOfPickables() - 1.
 */
public interface EntityWithPickableModels extends EntityWithPickable {
    /**
     * Returns a count of pickable features in this entity
     *
     * @return Number of pickable features in this entity
     */
    int getNumberOfPickables();

    /**
     * A set of values will be assigned to unique identify the pickable features in their environment.
     * The first pickable feature's value must be startValue. Subsequent IDs will sequentially increase by 1.
     * Example: On a set of spheres, the values may be assigned to a picked color in the renderer's
     * pickable state by assigning an ID to the pick color's red channel. Alternatively, the ID may
     * represent an index into a list.
     *
     * @param startValue Starting ID number
     */
    void setPickStartValue(int startValue);

    /**
     * Returns the starting ID of the pickable ID range.
     *
     * @return Starting ID number
     */
    int getPickStartValue();

    /**
     * Return the pickable feature with the specified ID.
     *
     * @param id ID of the pickable feature
     * @return The feature with the specified ID
     */
    PickedFeature getFeatureWithId(int id);
}
