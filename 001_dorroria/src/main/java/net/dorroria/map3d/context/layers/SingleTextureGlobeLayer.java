/*
 * Draws the whole globe as one textured mesh. The constructor tessellates the context globe on a
 * geographic grid, binds an image file as its texture under a single shader, and wraps it in a
 * draw state with default render settings. prepareScene always returns the same attributes,
 * holding one bounding sphere, and render draws the mesh on every call. dispose frees both the
 * mesh drawable and the texture.
 */
package net.dorroria.map3d.context.layers;

import com.badlogic.gdx.graphics.Texture;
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
import net.dorroria.map3d.renderer.DrawState;
import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.drawables.MeshDrawable;
import net.dorroria.map3d.renderer.renderstate.RenderState;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;

public class SingleTextureGlobeLayer extends Layer {
    private MeshDrawable globeDrawable;
    private DrawState globeDrawState;
    private Texture globeTexture;
    private SceneAttributes sceneAttributes;

    public SingleTextureGlobeLayer(String filename) {
        sceneAttributes = new SceneAttributes();
        List<Sphere> boundingSpheres = new LinkedList<>();
        // A sphere at the origin with the globe's largest radius encloses the whole ellipsoid.
        boundingSpheres.add(new Sphere(Vector3d.Zero, Context.getInstance().getGlobe().getMaxRadius()));
        sceneAttributes.setBoundingSpheres(boundingSpheres);

        // A 64 by 64 grid; each vertex gets two three-component attributes, a_positionHigh and
        // a_positionLow.
        EllipsoidTessellator tessellator = new GeographicGridTessellator(64, 64);
        TessellatedMesh mesh = tessellator.compute(
                Context.getInstance().getGlobe(),
                new VertexAttribute(1, 3, "a_positionHigh"),
                new VertexAttribute(1, 3, "a_positionLow"));

        globeDrawable = new MeshDrawable(mesh.generateMesh());

        RenderState globeRenderState = new RenderState();
        ShaderProgram shader = ShaderFactory.getShaderProgramFromAssets("SingleTextureGlobe/globe.vert", "SingleTextureGlobe/globe.frag");
        // The texture is named "globeTexture" for the shader; dispose must release it along with
        // the mesh.
        globeTexture = new Texture(filename);
        globeDrawable.setTexture("globeTexture", globeTexture);
        globeDrawable.setShaderProgram(shader);

        globeDrawState = new DrawState(globeRenderState, globeDrawable);
    }

    @Override
    public BoundingVolume getBoundingVolume() {
        // The globe supplies this volume itself, separately from the sphere that prepareScene
        // reports.
        return Context.getInstance().getGlobe().getBoundingSphere();
    }

    @Override
    public SceneAttributes prepareScene(SceneState sceneState) {
        return sceneAttributes;
    }

    @Override
    public void reinitialize() {

    }

    @Override
    public void render(Renderer renderer, SceneState sceneState) {
        renderer.draw(globeDrawState, sceneState);
    }

    @Override
    public void dispose() {
        globeDrawable.dispose();
        globeTexture.dispose();
    }
}
