/*
 * Draws three coloured line segments from the origin, along x in red, along y in green and along z
 * in blue, each 1.5 times the globe's maximum radius long. The mesh, render state and bounding
 * sphere are all built once in the constructor; prepareScene does nothing and render submits the
 * single draw state.
 */
package net.dorroria.map3d.context.layers;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Mesh;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;

public class AxisLayer extends Layer {

    private MeshDrawable axisDrawable;
    private DrawState axisDrawState;
    private Sphere boundingSphere;

    /**
     * Default Constructor
     */
    public AxisLayer() {

        final RenderState axisRenderState = new RenderState();
        // Lines are drawn 5 units wide through this render state.
        axisRenderState.setLineWidth(5);

        final ShaderProgram axisShader = ShaderFactory.getShaderProgramFromAssets(
                "AxisLayer/axis.vert", "AxisLayer/axis.frag");

        // Each vertex is 7 floats: 3 for position followed by 4 for RGBA colour, matching the two
        // attributes declared here.
        final Mesh axisMesh = new Mesh(true, 6, 6,
                new VertexAttribute(VertexAttributes.Usage.Position, 3, "position"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "color"));

        // GL_LINES pairs consecutive indices into segments: (0,1), (2,3) and (4,5).
        axisMesh.setPrimitiveType(GL20.GL_LINES);

        // For a 6,378,137 radius the length is about 9,567,205.5.
        float axisLength = (float) (Context.getInstance().getGlobe().getMaxRadius() * 1.5);

        // Each axis uses two vertices with the same opaque colour: the origin and the point at
        // axisLength on that axis.
        axisMesh.setVertices(new float[]{
                0, 0, 0, 1, 0, 0, 1,
                axisLength, 0, 0, 1, 0, 0, 1,

                0, 0, 0, 0, 1, 0, 1,
                0, axisLength, 0, 0, 1, 0, 1,

                0, 0, 0, 0, 0, 1, 1,
                0, 0, axisLength, 0, 0, 1, 1});

        axisMesh.setIndices(new short[]{0, 1, 2, 3, 4, 5});

        axisDrawable = new MeshDrawable(axisMesh);

        axisDrawable.setShaderProgram(axisShader);

        axisDrawState = new DrawState(axisRenderState, axisDrawable);

        // Every endpoint is exactly axisLength from the origin, so this sphere encloses all three
        // axes.
        boundingSphere = new Sphere(new Vector3d(), axisLength);
    }

    /**
     * @return the axis's bounding sphere
     */
    @Override
    public BoundingVolume getBoundingVolume() {
        return boundingSphere;
    }

    /**
     * @param sceneState State of the scene
     * @return Unused currently
     */
    @Override
    public SceneAttributes prepareScene(SceneState sceneState) {
        return null;
    }

    @Override
    public void reinitialize() {

    }

    @Override
    public void render(Renderer renderer, SceneState sceneState) {

        renderer.draw(axisDrawState, sceneState);
    }

    @Override
    public void dispose() {

        axisDrawable.dispose();
    }
}
