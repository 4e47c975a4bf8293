/*
 * Keeps one shared registry of pickable entities and resolves picks against it. Model entities get
 * contiguous integer ID ranges from prepare, in insertion order. getFeature(int) maps an ID back
 * to its entity and a local index, so prepare must have run since the last add or remove. Sprite
 * entities are instead asked in turn to resolve window coordinates.
 */
package net.dorroria.map3d.renderer.picking;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.dorroria.map3d.context.cslt3dtiles.Tile;
import net.dorroria.map3d.models.Model;
import net.dorroria.map3d.models.cmpt.CompositeTile;

public class FeaturePickManager {
    private static final FeaturePickManager instance = new FeaturePickManager();

    /**
     * Insertion-ordered sets: the order fixes both the ID ranges and which sprite entity answers
     * first. Duplicates are ignored.
     */
    private Set<EntityWithPickableModels> entitySet;
    private Set<EntityWithPickableSprites> spriteSet;

    /**
     * Set when a model entity is actually added or removed, so that prepare renumbers the ranges.
     */
    private boolean isDirty;

    public static FeaturePickManager getInstance() {
        return instance;
    }

    private FeaturePickManager() {
        entitySet = new LinkedHashSet<>();
        spriteSet = new LinkedHashSet<>();
        isDirty = true;
    }

    void prepare() {
        if (isDirty == false) return;
        // IDs start at 1: entities with 3, 5 and 2 pickables get start values 1, 4 and 9.
        int count = 1;
        for (EntityWithPickableModels entity : entitySet) {
            int num = entity.getNumberOfPickables();
            entity.setPickStartValue(count);
            count += num;
        }
    }

    public void addEntity(EntityWithPickable pickable) {
        if (pickable instanceof EntityWithPickableSprites) {
            spriteSet.add((EntityWithPickableSprites)pickable);
        }

        if (pickable instanceof EntityWithPickableModels) {
            EntityWithPickableModels entity = (EntityWithPickableModels) pickable;
            // For a tile holding a composite model, the inner models that are pickable are
            // registered instead of the tile itself. When it has no inner tiles, nothing is added.
            if (entity instanceof Tile) {
                if (((Tile)entity).getModel() instanceof CompositeTile) {
                    CompositeTile ct = (CompositeTile) ((Tile)entity).getModel();
                    if(ct.getInnerTiles() != null) {
                        for(Model model : ct.getInnerTiles()) {
                            if(model instanceof EntityWithPickableModels) {
                                EntityWithPickableModels pModel = (EntityWithPickableModels) model;
                                // add returns false for an entity already present, so re-adding
                                // leaves the flag unchanged.
                                isDirty |= entitySet.add(pModel);
                            }
                        }
                    }
                    // TODO we may only want to add the composite without the inner tiles
                } else {
                    isDirty |= entitySet.add(entity);
                }
            } else {
                isDirty |= entitySet.add(entity);
            }
        }
    }

    /**
     * Mirrors addEntity, removing the inner pickable models of a composite tile rather than the
     * tile itself.
     */
    public void removeEntity(EntityWithPickableModels pickable) {
        if (pickable instanceof EntityWithPickableSprites) {
            spriteSet.remove((EntityWithPickableSprites) pickable);
        }
        if (pickable instanceof EntityWithPickableModels) {
            EntityWithPickableModels entity = pickable;
            if (entity instanceof Tile) {
                if (((Tile)entity).getModel() instanceof CompositeTile) {
                    CompositeTile ct = (CompositeTile) ((Tile)entity).getModel();
                    if(ct.getInnerTiles() != null) {
                        for(Model model : ct.getInnerTiles()) {
                            if(model instanceof EntityWithPickableModels) {
                                EntityWithPickableModels pModel = (EntityWithPickableModels) model;
                                isDirty |= entitySet.remove(pModel);
                            }
                        }
                    }
                    // TODO do we want to remove the composite (which door we add?)
                } else {
                    isDirty |= entitySet.remove(entity);
                }
            } else {
                isDirty |= entitySet.remove(entity);
            }
        }
    }

    PickedFeature getFeature(int id) {
        EntityWithPickableModels entity = getEntityForId(id);
        if (entity == null) return null;
        // The entity's own ID is relative to its start value: with starts 1, 4 and 9, ID 6 asks
        // the second entity for feature 2.
        return entity.getFeatureWithId(id - entity.getPickStartValue());
    }

    private EntityWithPickableModels getEntityForId(int id) {
        if (entitySet.isEmpty()) return null;

        Iterator<EntityWithPickableModels> it = entitySet.iterator();
        EntityWithPickableModels entity = it.next();

        // Walks forward until the next start value exceeds id, keeping the last entity whose range
        // begins at or below it. This relies on prepare having assigned increasing starts in
        // iteration order.
        while (it.hasNext()) {
            EntityWithPickableModels nextEntity = it.next();
            if (id < nextEntity.getPickStartValue()) break;
            entity = nextEntity;
        }
        return entity;
    }

    public PickedFeature getFeature(int winX, int winY) {
        if(spriteSet.isEmpty()) return null;
        PickedFeature feature = null;
        // The first sprite entity, in insertion order, that returns a feature wins. The result is
        // null if none do.
        for(EntityWithPickableSprites sprites : spriteSet) {
            feature = sprites.getFeatureWithPixelCoordinates(winX, winY);
            if(feature != null) break;
        }
        return feature;
    }
}
