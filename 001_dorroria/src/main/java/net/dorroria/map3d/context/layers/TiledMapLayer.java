package net.dorroria.map3d.context.layers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.imagery.ImageTile;
import net.dorroria.map3d.context.imagery.ImageTileProvider;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.renderer.ClearState;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.Drawable;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.drawables.OnBeforeDrawListener;
import net.dorroria.map3d.renderer.hlod.QuadTree;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.hlod.tessellation.TileTessellator;
import net.dorroria.map3d.renderer.hlod.tilingsystems.GeographicTilingSystem;
import net.dorroria.map3d.renderer.hlod.tilingsystems.TilingSystem;
import net.dorroria.map3d.renderer.picking.PickRenderer;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;
import net.dorroria.map3d.terrain.TerrainTileTessellator;
import net.dorroria.map3d.util.Constants;

/**
 * A tiled map layer. Contains a QuadTree of tiles with a TileTessellator and ImageTileProvider to generate the tile meshes. Supports drawing on the terrain and clamped to the globe surface.
 *
 */
public class TiledMapLayer extends Layer implements PickRenderer {
    private String name;
    private QuadTree quadTree;
    private RenderState tileRenderState;
    private ShaderProgram[] tileShaders;
    private String[] textureUniforms;
    private MeshDrawable[] meshDrawables;
    private List<Drawable> firstPassMeshDrawables;
    private List<Drawable> secondPassMeshDrawables;
    private DrawState tileDrawState;
    private ClearState clearState;
    private SceneAttributes sceneAttributes;
    private List<Texture> textureList = new LinkedList<Texture>();
    private List<ImageTile> tileList = new LinkedList<ImageTile>();
    private boolean shouldDraw;
    private boolean drapeOverTerrain = false;
    private Vector3d baseColor;
    private float textureAlpha = 1.0f;
    private Float heightEstimation = null;

    /**
     * Constructs a basemap image layer with a default GeographicTilingSystem and a tile pixel size of 255.
     *
     * @param imageTileProvider the ImageTileProvider
     */
    public TiledMapLayer(ImageTileProvider imageTileProvider) {
        this(imageTileProvider, new GeographicTilingSystem(), 255);
    }

    /**
     * Constructs a basemap image layer with the supplied ImageTileProvider, TilingSystem, and tile pixel size
     *
     * @param imageTileProvider the ImageTileProvider
     * @param tilingSystem      the tiling system
     * @param tilePixelSize     the tile pixel size
     */
    public TiledMapLayer(ImageTileProvider imageTileProvider, TilingSystem tilingSystem, int tilePixelSize) {
        // Position comes as two attributes, a_positionHigh and a_positionLow. These names and
        // a_texCoord must match the inputs declared in TiledMap/tile.vert.
        quadTree = new QuadTree(tilingSystem, tilePixelSize, new VertexAttribute[]{new VertexAttribute(1, 3, "a_positionHigh"),
                new VertexAttribute(1, 3, "a_positionLow"),
                new VertexAttribute(16, 2, "a_texCoord")
        });
        quadTree.setImageTileProvider(imageTileProvider);
        sceneAttributes = new SceneAttributes();
        sceneAttributes.setBoundingSpheres(new LinkedList<Sphere>());
        tileRenderState = new RenderState();
        tileRenderState.setDepthMask(true);
        tileRenderState.getDepthTest().setEnabled(true);
        tileRenderState.getCullState().setEnabled(true);
        tileRenderState.getCullState().setCullFace(GL20.GL_BACK);
        tileRenderState.getBlendState().setToAlphaBlend();
        // Both arrays are indexed by how many textures a tile carries, from 0 up to the maximum
        // texture units, so they need one more slot than that maximum.
        tileShaders = new ShaderProgram[Constants.getMaxTextureUnits() + 1];
        textureUniforms = new String[Constants.getMaxTextureUnits() + 1];
        // No drawables exist yet. prepareDrawable fills both passes before each render.
        tileDrawState = new DrawState(tileRenderState, (MeshDrawable[])null);
        baseColor = new Vector3d(0.0, 0.0, 0.0);
        firstPassMeshDrawables = new LinkedList<Drawable>();
        secondPassMeshDrawables = new LinkedList<Drawable>();
        clearState = new ClearState();
        // Clears only depth, back to the far value 1.0. The depth mask is set so the clear can
        // actually write the depth buffer.
        clearState.setMask(GL20.GL_DEPTH_BUFFER_BIT);
        clearState.setDepthMask(true);
        clearState.setDepth(1.0f);
    }

    /**
     * Gets this layer's name
     *
     * @return this layer's name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets this layer's name
     *
     * @param name the name of this layer
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns this layer's ImageTileProvider
     *
     * @return this layer's ImageTileProvider
     */
    public ImageTileProvider getImageTileProvider() {
        // Null-guarded like getTileTessellator, although the constructor always assigns quadTree.
        return quadTree == null ? null : quadTree.getImageTileProvider();
    }

    /**
     * Gets this layer's bounding volume. Always returns the globe's bounding sphere.
     *
     * @return this layer's bounding volume
     */
    @Override
    public BoundingVolume getBoundingVolume() {
        // The layer reports the whole globe, whatever tiles are loaded.
        return Context.getInstance().getGlobe().getBoundingSphere();
    }

    /**
     * Sets whether to drape over terrain
     *
     * @param drapeOverTerrain whether to drape over terrain
     */
    public void setDrapeOverTerrain(boolean drapeOverTerrain) {
        this.drapeOverTerrain = drapeOverTerrain;
        // Switching is idempotent. Enabling wraps the current tessellator only once, and disabling
        // unwraps back to the tessellator that was wrapped. Calling either twice changes nothing.
        TileTessellator tessellator = quadTree.getTileTessellator();
        if (drapeOverTerrain) {
            if (!(tessellator instanceof TerrainTileTessellator)) {
                quadTree.setTileTessellator(new TerrainTileTessellator(tessellator));
            }
        } else {
            if (tessellator instanceof TerrainTileTessellator) {
                quadTree.setTileTessellator(((TerrainTileTessellator)tessellator).getFallbackTessellator());
            }
        }
    }

    /**
     * Sets the TileTessellator used for this layer
     *
     * @param tileTessellator the TileTessellator used for this layer
     */
    public void setTileTessellator(TileTessellator tileTessellator) {
        quadTree.setTileTessellator(tileTessellator);
    }

    /**
     * Gets this layer's TileTessellator
     *
     * @return this layer's TileTessellator, or null if there is no quad tree
     */
    public TileTessellator getTileTessellator() {
        return quadTree == null ? null : quadTree.getTileTessellator();
    }

    /**
     * Sets up this layer's rendering based on the provided SceneState. This is quite involved: ensures the correct number of shaderPrograms are created, ensures each tile has the correct shader uniforms, and places the drawables in the correct order for passing to the renderer.
     *
     * @param sceneState the SceneState
     * @return whether this layer should be rendered
     */
    private boolean prepareDrawable(SceneState sceneState) {
        // Units of -100 pull overlay depth toward the viewer, so overlay tiles pass the depth test
        // against a basemap at the same surface. This code never turns the offset back off.
        if (!isBasemap()) { // if an overlay, enable a polygon offset towards the viewer
            tileRenderState.getPolygonOffset().setEnabled(true);
            tileRenderState.getPolygonOffset().setFactor(0.0f);
            tileRenderState.getPolygonOffset().setUnits(-100.0f);
        }
        Set<QuadTreeTile> tiles = quadTree.getRenderableTiles(sceneState);
        // With no renderable tiles, shouldDraw becomes false and render skips the draw state, even
        // though it still holds last frame's drawables.
        if (tiles.isEmpty()) {
            return false;
        }
        // ensure we have a MeshDrawables array of the correct size
        if (meshDrawables == null || meshDrawables.length != tiles.size()) {
            meshDrawables = new MeshDrawable[tiles.size()];
        }
        // clear the drawables list
        firstPassMeshDrawables.clear();
        secondPassMeshDrawables.clear();
        int i = 0;
        MeshDrawable meshDrawable = null;
        List<Sphere> boundingSpheres = sceneAttributes.getBoundingSpheres();
        boundingSpheres.clear();
        List<Rectangle> texCoordRectList;
        List<Vector4d> texTransAndScaleList;
        for (QuadTreeTile tile : tiles) {
            // add all the tile mesh's bounding spheres to the scene's bounding spheres list
            boundingSpheres.add(tile.getBoundingSphere());
            // gets the tile's mesh
            Mesh mesh = tile.getTileMesh();
            if (mesh != null) {
                textureList.clear();
                texCoordRectList = null;
                texTransAndScaleList = null;
                List<ImageTile> imageTiles = tile.getImageTiles();
                // A tile is textured all-or-nothing. If any of its image tiles is not ready,
                // tileList is emptied and the tile gets a null slot, so partly loaded imagery is
                // never composited.
                if (imageTiles != null && !imageTiles.isEmpty()) {
                    tileList.clear();
                    for (ImageTile imageTile : imageTiles) {
                        if (!imageTile.isReady()) {
                            tileList.clear();
                            break;
                        }
                        tileList.add(imageTile);
                    }
                    for (ImageTile imageTile : tileList) {
                        if (imageTile.isReady()) {
                            Texture texture = imageTile.getTexture();
                            // Image tiles with a null texture are skipped. The rectangle and
                            // translate/scale lists are filled in the same branch, so their index
                            // i always lines up with texture i and with u_tileTexture<i>.
                            if (texture != null) {
                                textureList.add(texture);
                                if (texCoordRectList == null) {
                                    texCoordRectList = new ArrayList<Rectangle>();
                                }
                                texCoordRectList.add(imageTile.getTextureCoordinateRect());
                                if (texTransAndScaleList == null) {
                                    texTransAndScaleList = new ArrayList<Vector4d>();
                                }
                                texTransAndScaleList.add(imageTile.getTextureTranslationAndScale());
                            }
                        }
                    }
                }
                if (textureList.isEmpty()) {
                    // Tiles without textures are not drawn this frame. Every branch still advances
                    // i, so slots stay aligned with tiles.
                    meshDrawables[i++] = null;
                } else {
                    // A reused drawable gets the new mesh and loses its old textures, so no
                    // texture from a previous tile stays bound.
                    if (meshDrawables[i] == null) {
                        meshDrawable = meshDrawables[i++] = new MeshDrawable(mesh);
                    } else {
                        meshDrawable = meshDrawables[i++];
                        meshDrawable.setMesh(mesh);
                        meshDrawable.clearTextures();
                    }
                    int texIdx = 0;
                    for (Texture texture : textureList) {
                        String uniformName = textureUniforms[texIdx];
                        // Uniform names are built once per index and cached. They must match the
                        // u_tileTexture<i> declarations generated in loadShaderProgram.
                        if (uniformName == null) {
                            uniformName = textureUniforms[texIdx] = "u_tileTexture" + texIdx;
                        }
                        meshDrawable.setTexture(uniformName, texture);
                        texIdx++;
                    }
                    // sets the shader
                    ShaderProgram shader = tileShaders[textureList.size()];
                    if (shader == null) {
                        shader = tileShaders[textureList.size()] = loadShaderProgram(textureList.size());
                    }
                    // assign custom ShaderCommands for this tile
                    shader.clearShaderCommands();
                    shader.addShaderCommand(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (shader.hasUniform("u_baseColor")) {
                                shader.setUniform("u_baseColor", baseColor);
                            }
                        }
                    });
                    Float heightExaggeration = mesh.getHeightExaggeration();
                    // This local combines the mesh exaggeration with the layer's estimation and
                    // shadows the field of the same name.
                    Float heightEstimation = getHeightEstimation(heightExaggeration);
                    shader.addShaderCommand(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (shader.hasUniform("cslt_heightExaggeration")) {
                                // A null combined height is sent as 0.0.
                                shader.setUniform("cslt_heightExaggeration", heightEstimation == null ? 0.0 : heightEstimation.floatValue());
                            }
                        }
                    });
                    shader.addShaderCommand(new ShaderCommand() {
                        @Override
                        public void execute(ShaderProgram shader, SceneState sceneState) {
                            if (shader.hasUniform("u_textureAlpha")) {
                                // textureAlpha is read when the command runs, so setAlpha takes
                                // effect on the next draw without re-preparing tiles.
                                shader.setUniform("u_textureAlpha", textureAlpha);
                            }
                        }
                    });
                    meshDrawable.setShaderProgram(shader);
                    // sets this tile's texture rectangles on the shader just before the tile is drawn
                    final ShaderProgram tileShader = shader;
                    final List<Rectangle> texCoordRects = texCoordRectList;
                    final List<Vector4d> texTransAndScales = texTransAndScaleList;
                    meshDrawable.setOnBeforeDrawListener(new OnBeforeDrawListener() {
                        @Override
                        public void beforeDraw() {
                            tileShader.setUniformRects("u_texCoordRectangles", texCoordRects);
                            tileShader.setUniformVec4s("u_texCoordTranslateAndScales", texTransAndScales);
                        }
                    });
                    // Only tiles that are not current and not draped go to the first-pass list.
                    // Current tiles, and every tile when draped, go to the main drawables.
                    if (!tile.isCurrent() && !drapeOverTerrain) {
                        firstPassMeshDrawables.add(meshDrawable);
                    } else {
                        secondPassMeshDrawables.add(meshDrawable);
                    }
                }
            } else {
                meshDrawables[i++] = null;
            }
        }
        // hand the drawables to the draw state
        tileDrawState.setFirstPassDrawables(firstPassMeshDrawables);
        tileDrawState.setDrawables(secondPassMeshDrawables);
        return true;
    }

    /**
     * Combines the two values. Exaggeration 2.0 with estimation 0.5 gives 2.5. A null exaggeration
     * returns the estimation alone, which may also be null. A null estimation returns the
     * exaggeration unchanged.
     */
    private Float getHeightEstimation(Float heightExaggeration) {
        if (heightExaggeration == null) {
            return heightEstimation;
        } else {
            if (heightEstimation != null) {
                heightExaggeration = heightExaggeration + heightEstimation;
            }
            return heightExaggeration;
        }
    }

    /**
     * Loads the ShaderProgram to use for this tile layer
     *
     * @param textureUnits number of texture units to add to the shader
     * @return the new ShaderProgram
     */
    private ShaderProgram loadShaderProgram(final int textureUnits) {
        ShaderProgram sp = ShaderFactory.getShaderProgramFromAssets("TiledMap/tile.vert", "TiledMap/tile.frag", new ShaderFactory.ShaderPreprocessor() {
            @Override
            public String preprocessShader(String shader) {
                // For textureUnits = 2 this declares u_tileTexture0 and u_tileTexture1 plus two
                // vec4 arrays of size 2. It also emits two blendTexture lines, applied in index
                // order so each texture blends over the result of the ones before it.
                StringBuilder texturesSb = new StringBuilder();
                StringBuilder blendSb = new StringBuilder();
                for (int i = 0; i < textureUnits; i++) {
                    texturesSb.append("uniform sampler2D ");
                    texturesSb.append("u_tileTexture");
                    texturesSb.append(i);
                    texturesSb.append(";\n");
                    blendSb.append("fragColor = blendTexture(fragColor, ");
                    blendSb.append("u_tileTexture").append(i);
                    blendSb.append(", v_vertexTexCoord, ").append("u_texCoordRectangles").append("[");
                    blendSb.append(i).append("], ");
                    blendSb.append("u_texCoordTranslateAndScales").append("[");
                    blendSb.append(i).append("]);");
                    blendSb.append("\n");
                }
                // With zero units the arrays are not declared, because GLSL does not allow
                // zero-length arrays. Both placeholders are then replaced with empty text.
                if (textureUnits > 0) {
                    texturesSb.append("uniform vec4 ").append("u_texCoordRectangles").append("[");
                    texturesSb.append(textureUnits).append("];\n");
                    texturesSb.append("uniform vec4 ").append("u_texCoordTranslateAndScales").append("[");
                    texturesSb.append(textureUnits).append("];\n");
                }
                shader = shader.replace("$TEXTURES$", texturesSb.toString());
                shader = shader.replace("$TEXTURE_CALCULATIONS$", blendSb.toString());
                return shader;
            }
        });
        // Only basemap shaders get the depth configuration.
        if (isBasemap()) {
            sp.configureDepthShaderWithFrag();
        }
        return sp;
    }

    /**
     * Prepares the scene for particular a SceneState, returns this layer's SceneAttributes
     *
     * @param sceneState the SceneState
     * @return this layer's SceneAttributes
     */
    @Override
    public SceneAttributes prepareScene(SceneState sceneState) {
        // The result is kept for render, which draws only when this frame produced renderable
        // tiles.
        shouldDraw = prepareDrawable(sceneState);
        return sceneAttributes;
    }

    /**
     * Unused for this layer
     */
    @Override
    public void reinitialize() {
        // not needed for this layer
    }

    /**
     * Renders this layer if it has anything to render. Sets the clearState to the value from sceneState.isClearDepthBuffer(), and sets it to true at the end of the method.
     *
     * @param renderer   the Renderer
     * @param sceneState the SceneState
     */
    @Override
    public void render(Renderer renderer, SceneState sceneState) {
        if (shouldDraw) {
            renderer.draw(tileDrawState, sceneState);
            // The depth clear follows the scene's flag for this layer only. The flag is then reset
            // to true so the next frame starts from the default.
            clearState.setClearDepthBuffer(sceneState.isClearDepthBuffer());
            // Draped layers keep the depth buffer so later draped content still depth-tests
            // against it.
            if (!drapeOverTerrain) {
                renderer.clear(clearState); // clears the depth buffer after non-draped tile layers
            }
            clearState.setClearDepthBuffer(true);
        }
    }

    /**
     * Disposes of the mesh drawables.
     */
    @Override
    public void dispose() {
        // Only drawables in the current array are disposed, and null slots are skipped.
        if (meshDrawables != null) {
            for (MeshDrawable d : meshDrawables) {
                if (d != null) {
                    d.dispose();
                }
            }
        }
    }

    /**
     * Disposes the quad tree's tiles on the render thread.
     */
    public void disposeTiles() {
        if (quadTree != null) {
            // Posting moves the work onto the render thread, where GL resources are released. The
            // method can be called from any thread, but the disposal happens later, not before it
            // returns.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    quadTree.disposeTiles();
                }
            });
        }
    }

    /**
     * Removes all the tiles from the quad tree.
     */
    public void clearTiles() {
        if (quadTree != null) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    quadTree.clearTiles();
                }
            });
        }
    }

    /**
     * Whether this layer is configured as being draped over terrain
     *
     * @return whether this layer is configured as being draped over terrain
     */
    public boolean isDrapeOverTerrain() {
        return drapeOverTerrain;
    }

    /**
     * Sets the alpha value for the textures in this layer
     *
     * @param alpha the alpha value for the textures in this layer
     */
    public void setAlpha(float alpha) {
        this.textureAlpha = alpha;
    }

    /**
     * Sets the alpha value for the textures in this layer as a double
     *
     * @param alpha the alpha value for the textures in this layer
     */
    @Override
    public void setAlpha(double alpha) {
        this.textureAlpha = (float)alpha;
    }

    /**
     * Returns the alpha for this layer
     *
     * @return the alpha for this layer
     */
    @Override
    public double getAlpha() {
        // Returns the stored float widened to double, so a value set through setAlpha(double)
        // comes back at float precision.
        return textureAlpha;
    }

    /**
     * Sets a base height estimation to use for tiles with no height exaggeration, or to add as an offset to the mesh height exaggeration of tiles that have one.
     *
     * @param heightEstimation the base height estimation or offset
     */
    public void setHeightEstimation(Float heightEstimation) {
        this.heightEstimation = heightEstimation;
    }

    /**
     * Clears all the draped meshes and disposes the tiles, on the render thread.
     */
    public void clearDrapedMeshes() {
        if (quadTree != null) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Draped meshes are cleared first, then the tiles are disposed, both in the
                    // same posted task.
                    quadTree.clearDrapedMeshes();
                    quadTree.disposeTiles();
                }
            });
        }
    }

    @Override
    public boolean supportsElevation() {
        return true;
    }

    /**
     * Updates the list of ElevationProviders to use for elevation tessellation.
     *
     * @param elevationProviders new updated list of ElevationProviders
     */
    @Override
    public void updateElevationProviders(List<ElevationProvider> elevationProviders) {
        if (quadTree.getTileTessellator() != null) {
            quadTree.getTileTessellator().updateElevationProviders(elevationProviders);
            // The tiles are disposed so they are rebuilt with the new elevation sources. If there
            // is no tessellator, nothing changes and tiles are kept.
            disposeTiles();
        }
    }

    /**
     * Removes the given ElevationProviders from the ones used for elevation tessellation.
     *
     * @param elevationProviders the list of ElevationProviders to remove
     */
    @Override
    public void removeElevationProviders(List<ElevationProvider> elevationProviders) {
        if (quadTree.getTileTessellator() != null) {
            quadTree.getTileTessellator().removeElevationProviders(elevationProviders);
            // The same rebuild happens after providers are removed.
            disposeTiles();
        }
    }

    /**
     * Gets the QuadTree in this tile layer
     *
     * @return the QuadTree in this tile layer
     */
    public QuadTree getQuadTree() {
        return quadTree;
    }
}
