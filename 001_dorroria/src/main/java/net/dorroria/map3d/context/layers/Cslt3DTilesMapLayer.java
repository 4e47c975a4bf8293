/*
 * Renders a tiled 3D model dataset. prepareScene asks the dataset for this frame's renderable
 * tiles, records their bounding spheres in reused scene attributes, and gathers each tile's model
 * draw states into an array. It also offers terrain meshes to the context once each and registers
 * tiles for picking. render then draws that array under the root tile's transform. prepareScene
 * must run before render; when the dataset is not ready, or during depth picking, it returns null
 * and leaves the previous draw states in place. Subclasses can adjust the draw states through two
 * protected hooks.
 */
package net.dorroria.map3d.context.layers;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTileSetProvider;
import net.dorroria.map3d.context.cslt3dtiles.Cslt3DTilesDataset;
import net.dorroria.map3d.context.cslt3dtiles.Tile;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.models.Model;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.Drawable;
import net.dorroria.map3d.renderer.picking.FeaturePickManager;
import net.dorroria.map3d.renderer.picking.PickRenderer;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.terrain.TerrainMeshDrawable;

public class Cslt3DTilesMapLayer extends Layer implements PickRenderer, ModelLayer {

    /**
     * Created once per constructor and reused every frame; its sphere list is cleared rather than
     * replaced.
     */
    private SceneAttributes sceneAttributes;

    protected Cslt3DTilesDataset dataset;

    private float alpha;

    /**
     * Holds one row per renderable tile in the dataset's iteration order. A row is null when the
     * tile has no model or the visibility hook returns null.
     */
    private DrawState[][] drawStates;

    public Cslt3DTilesMapLayer () {

    }

    public Cslt3DTilesMapLayer(String uniqueId, String name, String url) {
        this.dataset = new Cslt3DTilesDataset(uniqueId, name, url);
        this.sceneAttributes = new SceneAttributes();
        sceneAttributes.setBoundingSpheres(new LinkedList<Sphere>());
    }

    public Cslt3DTilesMapLayer(String uniqueId, String name, Cslt3DTileSetProvider tileSetProvider) {
        this.dataset = new Cslt3DTilesDataset(uniqueId, name, tileSetProvider);
        this.sceneAttributes = new SceneAttributes();
        sceneAttributes.setBoundingSpheres(new LinkedList<Sphere>());
    }

    public Cslt3DTilesMapLayer(Cslt3DTilesDataset dataset) {
        this.dataset = dataset;
        this.sceneAttributes = new SceneAttributes();
        sceneAttributes.setBoundingSpheres(new LinkedList<Sphere>());
    }

    public String getDatasetName() {
        return dataset.getName();
    }

    public Cslt3DTilesDataset getDataset(){
        return dataset;
    }

    @Override
    public BoundingVolume getBoundingVolume() {
        return dataset.getBoundingVolume();
    }

    @Override
    public SceneAttributes prepareScene(SceneState sceneState) {

        if(dataset.isReady() && !sceneState.isDepthPicking()){

            List<Sphere> boundingSpheres = sceneAttributes.getBoundingSpheres();
            // Cleared so the list holds only spheres for this frame's tiles.
            boundingSpheres.clear();

            Set<Tile> renderableTiles = dataset.selectRenderableTiles(sceneState);

            // Hook for subclasses, called with the tile set before any draw states are gathered.
            determineDrawableRenderStates(renderableTiles);

            // The dataset's dirty flag becomes a forced frustum update and is then reset, so each
            // change forces exactly one update.
            sceneAttributes.setForceFrustumUpdate(dataset.isDirty());

            dataset.setDirty(false);

            // The array is reallocated only when the tile count changes. Because the loop writes
            // one row per tile, an array of the same size is fully overwritten.
            if (drawStates == null || drawStates.length != renderableTiles.size()) {
                drawStates = new DrawState[renderableTiles.size()][];
            }

            if(renderableTiles != null && !renderableTiles.isEmpty()) {
                int index = 0;
                for (Tile tile : renderableTiles) {

                    // Tiles without a tight volume add no sphere, so the list can be shorter than
                    // the tile count.
                    BoundingVolume tightBoundingVolume = tile.getTightestBoundingVolume();
                    if(tightBoundingVolume != null){
                        boundingSpheres.add(tightBoundingVolume.getBoundingSphere());
                    }

                    Model model = tile.getModel();
                    if(model != null) {
                        DrawState[] drawableRenderStates = model.getDrawStates();
                        drawableRenderStates = getVisibileStates(tile, drawableRenderStates);
                        if(drawableRenderStates != null) {
                            for (DrawState ds : drawableRenderStates) {
                                if (ds.getDrawables() != null) {
                                    for (Drawable drawable : ds.getDrawables()) {
                                        if (drawable instanceof TerrainMeshDrawable) {
                                            TerrainMeshDrawable tmd = (TerrainMeshDrawable) drawable;
                                            // Each terrain drawable is offered once. Example:
                                            // dataset id "city", tile "4" with parent "1" gives
                                            // meshId "city_4" and parentMeshId "city_1"; a tile
                                            // without a parent gets a null parent id.
                                            if (!tmd.hasBeenOffered()) {
                                                String meshId = dataset.getUniqueId() + "_" + tile.getTileId();
                                                String parentMeshId = tile.getParentTileId() == null ? null : dataset.getUniqueId() + "_" + tile.getParentTileId();
                                                Context.getInstance().offerMesh(tmd.getMesh(), tmd.getTransform(), meshId, parentMeshId);
                                                tmd.setHasBeenOffered(true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Stored even when the hook returned null, so the row index still advances
                        // once per tile.
                        drawStates[index++] = drawableRenderStates;
                    }else{
                        drawStates[index++] = null;
                    }

                    // In a picking pass every renderable tile is registered, whether or not it has
                    // a model.
                    if(sceneState.isPicking()){
                        FeaturePickManager.getInstance().addEntity(tile);
                    }
                }
            }

            return sceneAttributes;
        }

        return null;
    }

    @Override
    public void reinitialize() {
        // The dataset is disposed and then reloaded. Clearing drawStates makes render draw nothing
        // until the next successful prepareScene.
        dispose();
        drawStates = null;
        if(dataset != null) {
            dataset.reloadDataset();
        }
    }

    /**
     * Default implementation passes the model's states through unchanged.
     */
    protected DrawState[] getVisibileStates (Tile t, DrawState[] drawStates){
        return drawStates;
    }

    protected void determineDrawableRenderStates(Set<Tile> renderableTiles) {

    }

    @Override
    public void render(Renderer renderer, SceneState sceneState) {

        if(drawStates != null) {
            // A single transform, taken from the tileset's root tile, is set for every draw state
            // in the layer.
            sceneState.set3dTilesModelTransformMatrix(dataset.getTileset().getRootTile().getTransform());
            for (DrawState[] drawableRenderStates : drawStates) {

                if (drawableRenderStates != null && drawableRenderStates.length > 0) {
                    for (DrawState drawState : drawableRenderStates) {
                        if (drawState != null) {
                            renderer.draw(drawState, sceneState);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void dispose() {

        // Only the dataset is released; drawStates is kept until reinitialize clears it.
        if(dataset != null){
            dataset.dispose();
        }
    }

    @Override
    public double getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(double alpha) {
        // Kept as a float locally and passed to the dataset as the original double.
        this.alpha = (float) alpha;
        dataset.setAlpha(alpha);
    }

    public boolean isTerrainDataset () {
        return dataset.isTerrainDataset();
    }
}
