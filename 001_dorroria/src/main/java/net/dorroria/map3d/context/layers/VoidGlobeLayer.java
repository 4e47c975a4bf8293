package net.dorroria.map3d.context.layers;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.tessellation.TessellatedMesh;
import net.dorroria.map3d.core.tessellation.ellipsoids.EllipsoidTessellator;
import net.dorroria.map3d.core.tessellation.ellipsoids.GeographicGridTessellator;
import net.dorroria.map3d.renderer.ClearState;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderCommand;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;

/**
 * A globe layer that draws the entire globe in a single color.
 *
 */
public class VoidGlobeLayer extends Layer {
    private MeshDrawable voidDrawable;
    private DrawState voidDrawState;
    private ClearState depthClearState;
    private SceneAttributes sceneAttributes;
    private Vector3d color = new Vector3d(0.0, 0.0, 0.0);

    /**
     * Constructs the globe layer. Sets up the layer mesh, render state, and SceneAttributes to the globe's bounding sphere.
     */
    public VoidGlobeLayer() {
        sceneAttributes = new SceneAttributes();
        List<Sphere> boundingSpheres = new LinkedList<Sphere>();
        // A fixed sphere centred at the origin with the globe's maximum radius encloses the whole
        // globe. It is built once and never changes.
        boundingSpheres.add(new Sphere(Vector3d.Zero, Context.getInstance().getGlobe().getMaxRadius()));
        sceneAttributes.setBoundingSpheres(boundingSpheres);
        depthClearState = new ClearState();
        // Clears depth only, to the far value 1.0, with writes enabled.
        depthClearState.setMask(GL20.GL_DEPTH_BUFFER_BIT);
        depthClearState.setDepthMask(true);
        depthClearState.setDepth(1.0f);
        // A 64 by 64 geographic grid. The mesh carries positions only, because the globe is drawn
        // in one colour and needs no texture coordinates.
        EllipsoidTessellator tessellator = new GeographicGridTessellator(64, 64);
        TessellatedMesh mesh = tessellator.compute(Context.getInstance().getGlobe(),
                new VertexAttribute(1, 3, "a_positionHigh"),
                new VertexAttribute(1, 3, "a_positionLow"));
        // generate a regular mesh from the TessellatedMesh
        voidDrawable = new MeshDrawable(mesh.generateMesh());
        RenderState voidRenderState = new RenderState();
        voidRenderState.getCullState().setEnabled(true);
        // Front faces are culled, so only the ellipsoid faces turned away from the viewer are
        // drawn.
        voidRenderState.getCullState().setCullFace(GL20.GL_FRONT);
        ShaderProgram shader = ShaderFactory.getShaderProgramFromAssets("Void/void.vert", "Void/void.frag");
        shader.addShaderCommand(new ShaderCommand() {
            @Override
            public void execute(ShaderProgram shader, SceneState sceneState) {
                // The colour is read at each draw, so setColor, or changes to the stored vector,
                // show on the next frame.
                shader.setUniform("u_globeColor", color);
            }
        });
        voidDrawable.setShaderProgram(shader);
        voidDrawState = new DrawState(voidRenderState, voidDrawable);
    }

    /**
     * Always returns the globe's bounding sphere, because the entire globe is always shown.
     *
     * @return the globe's bounding sphere
     */
    @Override
    public BoundingVolume getBoundingVolume() {
        return Context.getInstance().getGlobe().getBoundingSphere();
    }

    /**
     * Returns the SceneAttributes for this layer. The values here should never change.
     *
     * @param sceneState the SceneState
     * @return the SceneAttributes for this layer.
     */
    @Override
    public SceneAttributes prepareScene(SceneState sceneState) {
        return sceneAttributes; // doesn't need to prepare anything
    }

    /**
     * Unused for this layer
     */
    @Override
    public void reinitialize() {
        // nothing to do
    }

    /**
     * Renders this layer. Draws the entire globe in a single color, then clears the depth buffer so other layers can render in front.
     *
     * @param renderer   the renderer
     * @param sceneState the SceneState
     */
    @Override
    public void render(Renderer renderer, SceneState sceneState) {
        renderer.draw(voidDrawState, sceneState);
        renderer.clear(depthClearState); // clears depth so other layers draw over the globe
    }

    /**
     * Disposes of the layer voidDrawable.
     */
    @Override
    public void dispose() {
        // Only the drawable is released here.
        voidDrawable.dispose();
    }

    /**
     * Sets the globe color for this layer
     *
     * @param color the globe color
     */
    public void setColor(Vector3d color) {
        // The vector is stored as given, not copied.
        this.color = color;
    }
}
